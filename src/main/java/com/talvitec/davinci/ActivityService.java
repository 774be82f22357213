package com.talvitec.davinci;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the services that DaVinci forwards the main Activity's lifecycle to; each call does
 * nothing unless a service overrides it.
 */
public abstract class ActivityService {
    /**
     * Every call is a no-op here, so a service overrides only the lifecycle steps it needs.
     */
    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onNewIntent(Intent intent) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onWindowFocusChanged(boolean hasFocus) {}
}
