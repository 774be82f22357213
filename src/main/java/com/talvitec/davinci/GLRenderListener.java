package com.talvitec.davinci;

/**
 * Told by the engine's renderer before each frame is drawn.
 */
public interface GLRenderListener {
    /**
     * Runs before every frame, so its cost is added to each frame.
     */
    void onPreRender();
}
