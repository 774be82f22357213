/*
 * Stand-in for the crash-report client (Crashlytics), which is not served: each call is logged
 * and its keys and user fields are kept, as a report would carry them.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static final Map<String, Object> keys = new HashMap<>();
    public static final Map<String, String> user = new HashMap<>();

    public static void log(int priority, String tag, String msg) {
        // Here the given tag only prefixes the text; the real client logs under that tag and keeps
        // the line for the next crash report.
        Log.println(priority, TAG, tag + ": " + msg);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setDouble(String key, double value) {
        setKey(key, value);
    }

    public static void setFloat(String key, float value) {
        setKey(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        setUser("identifier", identifier);
    }

    public static void setUserName(String userName) {
        setUser("name", userName);
    }

    public static void setUserEmail(String email) {
        setUser("email", email);
    }

    private static void setKey(String key, Object value) {
        keys.put(key, value);
        Log.i(TAG, "key " + key + " = " + value);
    }

    private static void setUser(String field, String value) {
        user.put(field, value);
        Log.i(TAG, "user " + field + " = " + value);
    }
}
