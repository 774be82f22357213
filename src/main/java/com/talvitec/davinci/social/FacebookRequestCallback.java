package com.talvitec.davinci.social;

// Handed in by the engine; told the result text, or the error message when success is false.
public interface FacebookRequestCallback {
    /**
     * On success the result is JSON text; otherwise it is the error message.
     */
    void onResult(boolean success, String result);
}
