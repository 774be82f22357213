/*
 * Stand-in for the Facebook SDK (sign-in and the Graph API), whose service can't be reached: see
 * GraphRequest and LoginManager for what it answers.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static volatile boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads no app ID here, while the SDK reads it from the manifest.
     */
    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
    }
}
