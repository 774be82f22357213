package com.talvitec.davinci.notifications;

import android.os.Bundle;

/**
 * The parts of a pushed message that a system notification shows; the push service delivers each
 * as a string.
 */
public class NotificationPayload {
    private String title;
    private String body;
    private String sound;
    private boolean silent;

    public static NotificationPayload parse(Bundle data) {
        NotificationPayload payload = new NotificationPayload();
        // Missing strings become empty, never null.
        payload.title = data.getString("title", "");
        payload.body = data.getString("body", "");
        payload.sound = data.getString("sound", "");
        // Only "true", in any case, makes it silent. A missing or other value gives false.
        payload.silent = Boolean.parseBoolean(data.getString("silent"));
        return payload;
    }

    public boolean isSilent() {
        return silent;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public boolean isSound() {
        // An empty or missing sound means none.
        return !sound.isEmpty();
    }

    public String getSound() {
        return sound;
    }
}
