package com.talvitec.davinci.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvitec.davinci.DaVinciActivity;

/**
 * Receives the push service's messages: the running NotificationsAPI forwards them, and with no
 * running app the message is only shown.
 */
public class NotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A non-null instance means the app is running, so the engine gets the message.
        NotificationsAPI api = NotificationsAPI.getInstance();
        if (api != null) {
            api.sendNotification(context, intent.getExtras());
        } else {
            // The extras are null when the broadcast carries none.
            NotificationsAPI.displayNotification(context, DaVinciActivity.class, intent.getExtras());
        }
    }
}
