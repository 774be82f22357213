/*
 * Takes push payloads that arrive as Bundles, turns them into JSON and passes them to native code,
 * and also shows a system notification when the app window lacks focus. The constructor stores
 * itself as the static instance, builds a GcmAPI from the sender id in manifest metadata, and runs
 * the native init hook; register, unregister and getRegistrationId all delegate to that GcmAPI.
 * When a tapped notification launches the activity, onCreate takes the Bundle stored in the launch
 * intent and keeps it as JSON, which native code can read through isPendingNotification and
 * getPendingNotification.
 */
package com.talvitec.davinci.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.R;
import com.talvitec.davinci.util.JSONUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles push notifications received through Google Cloud Messaging and forwards them to the
 * native application.
 */
public class NotificationsAPI extends ActivityService {
  /**
   * Intent extra key that displayNotification writes the payload under and that onCreate looks for
   * at launch.
   */
  public static final String PendingNotification = "pendingNotification";
  private static final String TAG = "NotificationAPI";
  private static final String SenderIdKey = "com.talvitec.davinci.notifications.SenderId";
  private static AtomicInteger notificationIds = new AtomicInteger(0);
  /**
   * Assigned by the constructor, so the most recently built instance wins; getInstance returns
   * null until one exists.
   */
  private static NotificationsAPI instance = null;
  private final DaVinci daVinci;
  private final GcmAPI cloudMessaging;
  private final NotificationManager notificationManager;
  /**
   * Activity class that is relaunched when a notification shown by sendNotification(Context,
   * Bundle) is tapped.
   */
  private final Class<?> mainClass;
  /**
   * Null means the app was not launched from a notification; otherwise holds the JSON text of that
   * notification's payload.
   */
  private String pendingNotification;

  public NotificationsAPI(DaVinci davinci) {
    instance = this;
    this.daVinci = davinci;
    this.pendingNotification = null;

    Activity activity = davinci.getMainActivity();
    Bundle metaData = davinci.getMetaData();
    // When metadata is missing or lacks the key, the empty sender id is passed on to GcmAPI.
    String senderId = "";
    if (metaData != null && metaData.containsKey(SenderIdKey)) {
      senderId = metaData.getString(SenderIdKey);
    }
    this.cloudMessaging = new GcmAPI(davinci, senderId);

    this.notificationManager =
        (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

    this.mainClass = activity.getClass();

    nativeNotificationsInit();
  }

  public void register(NotificationRegisterCallback callback) {
    this.cloudMessaging.register(callback);
  }

  public void unregister() {
    this.cloudMessaging.unregister();
  }

  public boolean isPendingNotification() {
    return this.pendingNotification != null;
  }

  public String getPendingNotification() {
    return this.pendingNotification;
  }

  /**
   * Native code receives the payload in both branches; only the system notification depends on
   * whether the window has focus.
   */
  public void sendNotification(Context context, Bundle data) {
    if (daVinci.hasWindowFocus()) {
      sendNotification(data);
    } else {
      // Without window focus, also show a system notification alongside the native message.
      sendNotification(data);
      NotificationsAPI.displayNotification(context, this.mainClass, data);
    }
  }

  public void sendNotification(final Bundle data) {
    // The Bundle is converted and sent inside the posted Runnable, so the work happens wherever
    // DaVinci runs posted tasks rather than on the caller's thread.
    this.daVinci.post(
        new Runnable() {
          @Override
          public void run() {
            try {
              sendNativeNotification(JSONUtil.jsonFromBundle(data).toString());
            } catch (JSONException e) {
              // A conversion failure still reaches native code, as a JSON object that carries only
              // an error field.
              sendNotificationError("Failed to convert Bundle to JSON: " + e.getMessage());
            }
          }
        });
  }

  /**
   * Wraps the message as an object with one "error" key, so native code receives JSON text on both
   * success and failure.
   */
  public void sendNotificationError(String error) {
    try {
      JSONObject json = new JSONObject();
      json.put("error", error);
      sendNativeNotification(json.toString());
    } catch (JSONException e) {
      // this should never happen
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    Intent in = this.daVinci.getMainActivity().getIntent();
    Bundle pending = in.getExtras();

    if (pending != null && pending.containsKey(PendingNotification)) {
      // The DaVinci app was launched by opening the notification
      Bundle bundle = pending.getBundle("pendingNotification");
      Log.d(TAG, "Pending notification found: " + bundle);
      // Both catch branches reset the field to null, so a payload that cannot be converted reads
      // as no pending notification instead of ending onCreate with an exception.
      try {
        this.pendingNotification = JSONUtil.jsonFromBundle(bundle).toString();
      } catch (JSONException e) {
        Log.e(TAG, "Error parsing JSON from Bundle", e);
        this.pendingNotification = null;
      } catch (Exception e) {
        Log.e(TAG, "Error parsing JSON from Bundle", e);
        this.pendingNotification = null;
      }
      Log.d(TAG, "Pending Notification Parsed: " + this.pendingNotification);
    }
  }

  @Override
  public void onResume() {
    // The boolean result is ignored; the check runs again on every resume.
    this.cloudMessaging.isPlayServiceAvailable();
  }

  public String getRegistrationId() {
    return this.cloudMessaging.getRegistrationId();
  }

  public static NotificationsAPI getInstance() {
    return instance;
  }

  public static boolean displayNotification(
      Context context, Class<?> activityClass, Bundle bundle) {
    // A silent payload returns true without showing anything. A sound is passed only when the
    // payload asks for one; otherwise the empty string makes the overload skip setSound.
    NotificationPayload payload = NotificationPayload.parse(bundle);

    if (payload.isSilent()) {
      return true;
    } else {
      return NotificationsAPI.displayNotification(
          context,
          activityClass,
          R.drawable.icon,
          payload.getTitle(),
          payload.getBody(),
          payload.isSound() ? payload.getSound() : "",
          bundle);
    }
  }

  public static boolean displayNotification(
      Context context,
      Class<?> mainClass,
      int iconResId,
      String title,
      String body,
      String sound,
      Bundle payload) {
    // Define what activity to launch when the notification is tapped on
    Intent in = new Intent(context, mainClass);
    // The whole payload Bundle goes into the intent, so onCreate can recover it after a tap
    // relaunches mainClass.
    in.putExtra(PendingNotification, payload);

    // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent,
    // and its extras are replaced by the latest payload.
    PendingIntent notificationIntent =
        PendingIntent.getActivity(
            context/* Context in which this intent should be started*/,
            0,
            in,
            PendingIntent.FLAG_UPDATE_CURRENT);

    // Build the notification in preparation to be shown
    NotificationCompat.Builder builder = // set the content and the action of the notification
        new NotificationCompat.Builder(context)
            .setSmallIcon(iconResId)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(notificationIntent);

    // A null or empty sound leaves the builder without a custom sound.
    if (sound != null && !sound.equals("")) {
      Uri soundUri = Uri.parse(sound);
      builder.setSound(soundUri);
    }

    NotificationManager mNotificationManager =
        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (mNotificationManager != null) {
      // Because the id is always 0, a new notification replaces one that is still showing instead
      // of stacking beside it.
      mNotificationManager.notify(
          0, builder.build()); // Trigger a notification with the specified id and show it
      return true;
    }

    // Returns false only when the notification service lookup gives null.
    return false;
  }

  private static native void nativeNotificationsInit();

  private static native void sendNativeNotification(String json);
}
