package com.talvitec.davinci;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as its host would: the start activity is launched, and what reaches the engine is
 * read from the native stand-in's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<DaVinciActivity> controller;
    protected DaVinciActivity activity;

    protected void start(Intent intent) {
        // setup runs create, start and resume. Focus is then given, as on a device.
        controller = Robolectric.buildActivity(DaVinciActivity.class, intent).setup().windowFocusChanged(true);
        activity = controller.get();
        settle();
    }

    protected void start() {
        start(null);
    }

    // Lets the services' background work and what they post to the engine's thread finish.
    protected void settle() {
        // Read by reflection because the activity keeps DaVinci in a private field.
        DaVinci daVinci = ReflectionHelpers.getField(activity, "daVinci");
        try {
            // Three rounds cover executor work that posts to the main thread, whose tasks may
            // submit more executor work.
            for (int i = 0; i < 3; i++) {
                // An empty task on the single-thread executor finishes only after everything
                // queued before it.
                daVinci.getExecutorService().submit(() -> {}).get(10, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static List<String> engine() {
        List<String> calls = new ArrayList<>();
        // Every engine call is logged under this tag as name(arguments).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DaVinciNative")) {
            calls.add(item.msg);
        }
        return calls;
    }

    // The arguments of each engine call of that name.
    protected static List<String> engine(String name) {
        // With name "f", "f(a,b)" gives "a,b". Calls whose names only begin with name are left
        // out.
        return engine().stream().filter(call -> call.startsWith(name + "("))
                .map(call -> call.substring(name.length() + 1, call.length() - 1)).toList();
    }
}
