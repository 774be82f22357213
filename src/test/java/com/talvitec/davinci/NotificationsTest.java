/*
 * Tests drive the notification service of a started app through registration with the manifest's
 * sender id, incoming pushes and a relaunch from a shown notification. A push is a broadcast with
 * the GCM receive action. The tests expect it to reach the engine as a JSON payload whenever the
 * service instance exists. They expect it to post a system notification only when the window lacks
 * focus and the push isn't silent, or when no instance exists.
 */
package com.talvitec.davinci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.talvitec.davinci.notifications.NotificationsAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class NotificationsTest extends AppTest {

    @Test
    public void registersForTheManifestsSenderId() {
        start();
        NotificationsAPI notifications = DaVinci.getService(NotificationsAPI.class);
        List<String> results = register(notifications);
        assertEquals(1, results.size());
        // The prefix "true " is five characters, so for a result "true abc" substring(5) gives
        // "abc", which must equal the stored registration id.
        assertTrue(results.get(0), results.get(0).startsWith("true "));
        assertEquals(results.get(0).substring(5), notifications.getRegistrationId());
        notifications.unregister();
        // Unregistering is expected to leave an empty string rather than null.
        assertEquals("", notifications.getRegistrationId());
        // The resume check found no push host app on this device.
        assertEquals("push service unavailable: 1", ShadowLog.getLogsForTag("GcmAPI").get(0).msg);
    }

    @Test
    public void anEmptySenderIdFails() throws Exception {
        // The manifest meta-data is rewritten before start() so that the app reads an empty sender
        // id.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.talvitec.davinci").applicationInfo.metaData
                .putString("com.talvitec.davinci.notifications.SenderId", "");
        start();
        NotificationsAPI notifications = DaVinci.getService(NotificationsAPI.class);
        // An empty sender id must give exactly one failed callback, with INVALID_SENDER as its
        // result, and store no id.
        assertEquals(List.of("false INVALID_SENDER"), register(notifications));
        assertEquals("", notifications.getRegistrationId());
    }

    @Test
    public void aPushReachesTheEngineAndShowsWithoutFocus() throws Exception {
        start();
        push(false);
        assertEquals(1, engine("sendNativeNotification").size());
        assertPayload(engine("sendNativeNotification").get(0));
        // While the window has focus the push goes only to the engine and nothing is posted.
        assertTrue(notifications().isEmpty());

        controller.windowFocusChanged(false);
        push(false);
        assertEquals(2, engine("sendNativeNotification").size());
        assertPayload(engine("sendNativeNotification").get(1));
        Notification shown = notifications().get(0);
        assertEquals("Hi", shadowOf(shown).getContentTitle());
        assertEquals("Come back", shadowOf(shown).getContentText());
        assertEquals(Uri.parse("content://sounds/1"), shown.sound);
        // The notification's tap intent, kept by its PendingIntent, targets DaVinciActivity; it is
        // reused below to relaunch the app.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DaVinciActivity.class.getName(), tap.getComponent().getClassName());

        // Launched from that notification, the app holds it as pending.
        start(tap);
        NotificationsAPI launched = DaVinci.getService(NotificationsAPI.class);
        assertTrue(launched.isPendingNotification());
        assertPayload(launched.getPendingNotification());
    }

    @Test
    public void silentPushesShowNothingAndWithoutTheAppThePushStillShows() {
        start();
        NotificationsAPI notifications = DaVinci.getService(NotificationsAPI.class);
        assertFalse(notifications.isPendingNotification());
        assertNull(notifications.getPendingNotification());
        controller.windowFocusChanged(false);
        push(true);
        assertEquals(1, engine("sendNativeNotification").size());
        // The silent push still reached the engine, but nothing is posted even though the window
        // has no focus.
        assertTrue(notifications().isEmpty());

        // Clearing the static instance stands for an app with no running service: the push must
        // not reach the engine, so the count stays at one, yet it is still shown.
        ReflectionHelpers.setStaticField(NotificationsAPI.class, "instance", null);
        push(false);
        assertEquals(1, engine("sendNativeNotification").size());
        assertEquals("Hi", shadowOf(notifications().get(0)).getContentTitle());
    }

    private static void assertPayload(String json) throws Exception {
        JSONObject payload = new JSONObject(json);
        // Exactly three keys are expected: the title, body and sound extras and nothing else.
        assertEquals(3, payload.length());
        assertEquals("Hi", payload.getString("title"));
        assertEquals("Come back", payload.getString("body"));
        assertEquals("content://sounds/1", payload.getString("sound"));
    }

    private List<String> register(NotificationsAPI notifications) {
        List<String> results = new ArrayList<>();
        notifications.register((success, result) -> results.add(success + " " + result));
        settle();
        return results;
    }

    private void push(boolean silent) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hi")
                .putExtra("body", "Come back").putExtra("sound", "content://sounds/1");
        if (silent) {
            push.putExtra("silent", "true");
        }
        // Broadcast delivery is queued on the main looper; idling it runs the receiver before the
        // caller asserts.
        activity.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }
}
