/*
 * Checks that each FabricAPI call reaches the crash-report library. The log line keeps its
 * priority and joins tag and message with a colon and a space. Typed keys keep their value types.
 * The three user fields are stored under identifier, name and email.
 */
package com.talvitec.davinci;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.talvitec.davinci.fabric.FabricAPI;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FabricTest extends AppTest {
    @Test
    public void eachCallReachesTheCrashReports() {
        start();
        FabricAPI fabric = DaVinci.getService(FabricAPI.class);
        fabric.log(Log.WARN, "Engine", "low memory");
        fabric.setString("level", "3-2");
        fabric.setBool("hard", true);
        fabric.setInt("lives", 3);
        fabric.setDouble("score", 1.5);
        fabric.setFloat("speed", 0.5f);
        fabric.setUserIdentifier("u1");
        fabric.setUserName("Ann");
        fabric.setUserEmail("ann@example.com");

        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("Crashlytics").get(0);
        assertEquals(Log.WARN, logged.type);
        assertEquals("Engine: low memory", logged.msg);
        // Map equality compares boxed types, so speed must stay a Float and score a Double.
        assertEquals(Map.of("level", "3-2", "hard", true, "lives", 3, "score", 1.5, "speed", 0.5f), Crashlytics.keys);
        assertEquals(Map.of("identifier", "u1", "name", "Ann", "email", "ann@example.com"), Crashlytics.user);
    }
}
