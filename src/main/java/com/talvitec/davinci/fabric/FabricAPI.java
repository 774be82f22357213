/*
 * Exposes Crashlytics logging, custom keys and user identity to the app: every public method
 * passes its arguments unchanged to the Crashlytics static call of the same name. The constructor
 * stores the DaVinci host and its main activity, then calls the native init hook.
 */
package com.talvitec.davinci.fabric;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;

public class FabricAPI extends ActivityService {
  private static final String TAG = "FabricAPI";
  private final DaVinci daVinci;
  private final Activity activity;

  public FabricAPI(DaVinci davinci) {
    this.daVinci = davinci;
    this.activity = davinci.getMainActivity();

    // The native hook runs last, after both fields have been assigned.
    nativeFabricInit();
  }

  public void log(int priority, String tag, String msg) {
    Crashlytics.log(priority, tag, msg);
  }

  public void setString(String key, String value) {
    Crashlytics.setString(key, value);
  }

  public void setBool(String key, boolean value) {
    Crashlytics.setBool(key, value);
  }

  public void setInt(String key, int value) {
    Crashlytics.setInt(key, value);
  }

  public void setDouble(String key, double value) {
    Crashlytics.setDouble(key, value);
  }

  public void setFloat(String key, float value) {
    Crashlytics.setFloat(key, value);
  }

  public void setUserIdentifier(String identifier) {
    Crashlytics.setUserIdentifier(identifier);
  }

  public void setUserName(String userName) {
    Crashlytics.setUserName(userName);
  }

  public void setUserEmail(String email) {
    Crashlytics.setUserEmail(email);
  }

  /**
   * Implemented in native code and called once for each FabricAPI that is constructed.
   */
  private static native void nativeFabricInit();
}
