/*
 * Stand-in for the Facebook SDK (sign-in and the Graph API), whose service can't be reached: see
 * GraphRequest and LoginManager for what it answers.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

// Hands an activity result to the handler registered for its request code.
public class CallbackManager {
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
