/*
 * Stand-in for the push service's client (Google Cloud Messaging), which is not served: only the
 * calls that GcmAPI makes. The registration id is derived from the app's package and the sender
 * id; an empty sender id fails.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object each call, where the library keeps one shared instance.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = context.getPackageName() + "/" + senderId;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    // The stand-in keeps no registrations, so there is nothing to drop.
    public void unregister() throws IOException {
    }
}
