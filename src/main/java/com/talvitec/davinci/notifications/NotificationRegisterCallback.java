package com.talvitec.davinci.notifications;

// Handed in by the engine; told the registration id, or the error when success is false.
public interface NotificationRegisterCallback {
    /**
     * GcmAPI posts this call to the engine's thread.
     */
    void onResult(boolean success, String result);
}
