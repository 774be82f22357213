package com.talvitec.davinci.social;

// Native code receives the ordinal.
public enum FacebookSessionState {
    /**
     * Order matters: LOGGED_OUT is 0 and LOGGED_IN is 1, and reordering changes what native code
     * sees.
     */
    LOGGED_OUT,
    LOGGED_IN
}
