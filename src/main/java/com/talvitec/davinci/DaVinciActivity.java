/*
 * Builds the DaVinci hub for this Activity, registers the services with it, and passes each
 * lifecycle callback on to it. Services are added in a fixed order. That order is also the order
 * in which they get lifecycle calls and the order getService searches. For start, resume,
 * new-intent, result and focus calls, the superclass runs first. For onPause and onDestroy, the
 * services are told before the superclass runs.
 */
package com.talvitec.davinci;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvitec.davinci.audio.AudioService;
import com.talvitec.davinci.deepLink.DeepLinkAPI;
import com.talvitec.davinci.discovery.DiscoveryHelper;
import com.talvitec.davinci.fabric.FabricAPI;
import com.talvitec.davinci.notifications.NotificationsAPI;
import com.talvitec.davinci.payments.PaymentsAPI;
import com.talvitec.davinci.sigma.Sigma;
import com.talvitec.davinci.social.FacebookAPI;
import com.talvitec.davinci.v10.V10Adapter;

/**
 * The start: creates DaVinci and every service, and forwards its lifecycle to DaVinci.
 */
public class DaVinciActivity extends Activity {
    private DaVinci daVinci;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        daVinci = new DaVinci(this);
        daVinci.addService(new AudioService(daVinci));
        daVinci.addService(new DeepLinkAPI(daVinci));
        daVinci.addService(new FabricAPI(daVinci));
        daVinci.addService(new FacebookAPI(daVinci));
        daVinci.addService(new NotificationsAPI(daVinci));
        daVinci.addService(new PaymentsAPI(this, daVinci));
        // Kept in a local because the V10Adapter is built with the same instance.
        Sigma sigma = new Sigma(daVinci);
        daVinci.addService(sigma);
        daVinci.addService(new V10Adapter(daVinci, sigma));
        DiscoveryHelper discovery = new DiscoveryHelper(daVinci);
        // Runs before the helper is added, and so before any service's onCreate.
        discovery.initializeNsd();
        daVinci.addService(discovery);
        // Comes after every addService, so each service gets onCreate and waitOnServices is
        // released only once all of them are in.
        daVinci.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        daVinci.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        daVinci.onResume();
    }

    @Override
    protected void onPause() {
        // Services are told before the superclass, the reverse of the order used for onStart and
        // onResume.
        daVinci.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        daVinci.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        daVinci.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        daVinci.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        daVinci.onWindowFocusChanged(hasFocus);
    }
}
