/*
 * Hands initialization to native code: V10Adapter calls onV10Init only after its own native setup
 * finishes, and onV10Init then calls the native onCreateNative.
 */
package com.talvitec.davinci.sigma;

import android.app.Activity;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;

public class Sigma extends ActivityService {

    private static final String TAG = "Sigma";

    private final DaVinci daVinci;
    private final Activity mainActivity;

    public Sigma(DaVinci daVinci) {
        this.daVinci = daVinci;
        mainActivity = daVinci.getMainActivity();
    }

    public void onV10Init() {
        onCreateNative();
    }

    private native void onCreateNative();
}
