/*
 * Holds the app's one Activity, the services added to it, and the threads that engine calls use.
 * The Activity adds its services and then calls onCreate. onCreate forwards to each
 * ActivityService in the order added and then releases waitOnServices. Later lifecycle calls go
 * the same way. Objects that are not ActivityService can still be found through getService but get
 * no lifecycle calls. Background work goes to a single-thread executor, and post queues work on
 * the main looper, so posted tasks run one after another on the main thread.
 */
package com.talvitec.davinci;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Joins the main Activity, its services and the native engine: the Activity's lifecycle is passed
 * to every service, and the engine reaches a service through getService.
 */
public class DaVinci {
    private static final String TAG = "DaVinci";

    static {
        // Loaded once, when the class is initialized, before the first instance is built.
        System.loadLibrary("davinci");
    }

    /**
     * Set by the constructor, so getService searches whichever DaVinci was built last.
     */
    private static DaVinci instance;

    private final Activity mainActivity;
    /**
     * A single worker thread, so submitted tasks run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Handler engineHandler = new Handler(Looper.getMainLooper());
    /**
     * Count of one: onCreate opens it once, and every await after that returns at once.
     */
    private final CountDownLatch servicesReady = new CountDownLatch(1);
    /**
     * Kept in add order, which is both the order of lifecycle calls and the order getService
     * searches; any object type is accepted.
     */
    private final List<Object> services = new ArrayList<>();
    /**
     * Holds the last value passed to onWindowFocusChanged, and is false until the first call.
     */
    private boolean windowFocus = false;

    public DaVinci(Activity mainActivity) {
        this.mainActivity = mainActivity;
        instance = this;
    }

    // The engine's way to the running app's services.
    public static <T> T getService(Class<T> type) {
        // Returns the first service in add order that is an instance of type, so a subclass or
        // interface match counts. If two services share a supertype, asking for that supertype
        // gives the one added first. Returns null when nothing matches.
        for (Object service : instance.services) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public void addService(Object service) {
        services.add(service);
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * Reads the app's manifest meta-data through the package manager, and returns null if the
     * package lookup fails.
     */
    public Bundle getMetaData() {
        try {
            return mainActivity.getPackageManager().getApplicationInfo(
                    mainActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
            return null;
        }
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    // Runs on the engine's thread.
    public void post(Runnable runnable) {
        engineHandler.post(runnable);
    }

    // Blocks until every service has been created and has had onCreate.
    public void waitOnServices() {
        try {
            servicesReady.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it, then returns without the
            // services being ready.
            Thread.currentThread().interrupt();
        }
    }

    public boolean hasWindowFocus() {
        return windowFocus;
    }

    public void onCreate(Bundle savedInstanceState) {
        each(service -> service.onCreate(savedInstanceState));
        // Counted down only after every service's onCreate has returned, so a released waiter
        // never sees a partly created set.
        servicesReady.countDown();
    }

    public void onStart() {
        each(ActivityService::onStart);
    }

    public void onResume() {
        each(ActivityService::onResume);
    }

    public void onPause() {
        each(ActivityService::onPause);
    }

    public void onDestroy() {
        each(ActivityService::onDestroy);
    }

    public void onNewIntent(Intent intent) {
        each(service -> service.onNewIntent(intent));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        each(service -> service.onActivityResult(requestCode, resultCode, data));
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Stored before forwarding, so a service that reads hasWindowFocus inside its callback
        // sees the new value.
        windowFocus = hasFocus;
        each(service -> service.onWindowFocusChanged(hasFocus));
    }

    private void each(Consumer<ActivityService> call) {
        // Walks the services in add order and skips any that are not an ActivityService.
        for (Object service : services) {
            if (service instanceof ActivityService) {
                call.accept((ActivityService) service);
            }
        }
    }
}
