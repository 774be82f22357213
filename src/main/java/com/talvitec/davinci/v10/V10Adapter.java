/*
 * Starts the native V10 engine once app services are ready, then lets Sigma initialize. onCreate
 * submits an executor task that waits on daVinci's services, measures the default display and
 * passes the asset manager, width, height and files-directory path to onCreateNative.
 * Sigma.onV10Init is called only after that native call returns, so Sigma's native setup always
 * follows V10's.
 */
package com.talvitec.davinci.v10;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.GLRenderListener;
import com.talvitec.davinci.sigma.Sigma;

public class V10Adapter extends ActivityService implements GLRenderListener {

    private static final String TAG = "V10Adapter";

    private final DaVinci daVinci;
    private final Activity mainActivity;
    private final Sigma sigma;

    public V10Adapter(DaVinci daVinci, Sigma sigma) {
        this.daVinci = daVinci;
        mainActivity = daVinci.getMainActivity();
        this.sigma = sigma;
    }

    @Override
    public void onPreRender() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        daVinci.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                //create V10 native
                daVinci.waitOnServices();
                Point p = new Point();
                // getSize fills p with the display's width and height in pixels.
                mainActivity.getWindowManager().getDefaultDisplay().getSize(p);
                onCreateNative(mainActivity.getAssets(), p.x, p.y, mainActivity.getFilesDir().getAbsolutePath());
                Log.d(TAG, "CREATE V10 NATIVE DONE\n");

                // With a null Sigma, V10 starts on its own.
                if(sigma != null) sigma.onV10Init();
            }
        });
    }

    private native void onCreateNative(AssetManager assetManager, int width, int height, String writablePath);
}
