/*
 * Wraps push-message registration for one sender id. register submits the blocking call to
 * DaVinci's executor. On success or IOException it posts the outcome to the main looper for the
 * callback. The id is kept in a volatile field, so getRegistrationId reads the latest value from
 * any thread. unregister runs on the caller's thread and clears the id only when it succeeds.
 */
package com.talvitec.davinci.notifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talvitec.davinci.DaVinci;

import java.io.IOException;

/**
 * Registers with the push service for the app's sender id; the registration id is kept until
 * unregister.
 */
public class GcmAPI {
    private static final String TAG = "GcmAPI";

    private final DaVinci daVinci;
    private final String senderId;
    private final Context context;
    /**
     * Empty until a register succeeds, and empty again after unregister; volatile because the
     * executor thread writes it.
     */
    private volatile String registrationId = "";

    public GcmAPI(DaVinci daVinci, String senderId) {
        this.daVinci = daVinci;
        this.senderId = senderId;
        this.context = daVinci.getMainActivity().getApplicationContext();
    }

    // Registration blocks, so it runs on the executor; the result is posted to the engine.
    public void register(final NotificationRegisterCallback callback) {
        daVinci.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String id = GoogleCloudMessaging.getInstance(context).register(senderId);
                    // Stored before reporting, so the callback can read the same id from
                    // getRegistrationId.
                    registrationId = id;
                    report(callback, true, id);
                } catch (IOException e) {
                    Log.e(TAG, "register failed", e);
                    // On failure the callback gets the exception's message, which may be null.
                    report(callback, false, e.getMessage());
                }
            }
        });
    }

    public void unregister() {
        try {
            GoogleCloudMessaging.getInstance(context).unregister();
            // Cleared only when unregister returns without error; after an IOException the old id
            // stays.
            registrationId = "";
        } catch (IOException e) {
            Log.e(TAG, "unregister failed", e);
        }
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public boolean isPlayServiceAvailable() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Zero is the success code of the availability check; any other code is logged and gives
        // false.
        if (result != 0) {
            Log.e(TAG, "push service unavailable: " + result);
        }
        return result == 0;
    }

    private void report(final NotificationRegisterCallback callback, final boolean success, final String result) {
        // Posted so the callback runs on the main looper's thread, not on the executor.
        daVinci.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(success, result);
            }
        });
    }
}
