/*
 * One test starts the app and checks that each listed service can be looked up and that the engine
 * received each native init call. It also checks for the onCreateNative call carrying the assets,
 * display size and files directory, immediately followed by the one without arguments.
 */
package com.talvitec.davinci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.talvitec.davinci.audio.AudioService;
import com.talvitec.davinci.deepLink.DeepLinkAPI;
import com.talvitec.davinci.discovery.DiscoveryHelper;
import com.talvitec.davinci.fabric.FabricAPI;
import com.talvitec.davinci.notifications.NotificationsAPI;
import com.talvitec.davinci.payments.PaymentsAPI;
import com.talvitec.davinci.sigma.Sigma;
import com.talvitec.davinci.social.FacebookAPI;
import com.talvitec.davinci.v10.V10Adapter;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startCreatesEveryServiceAndReachesTheEngine() {
        start();

        for (Class<?> type : new Class<?>[] {AudioService.class, DeepLinkAPI.class, DiscoveryHelper.class,
                FabricAPI.class, FacebookAPI.class, NotificationsAPI.class, PaymentsAPI.class, Sigma.class,
                V10Adapter.class}) {
            // The class's simple name is the failure message, naming the missing service.
            assertNotNull(type.getSimpleName(), DaVinci.getService(type));
        }
        Point size = new Point();
        // The display size is read from the activity so the expected text can be built; a 480 by
        // 800 display gives "onCreateNative(assets, 480, 800, <files dir>)".
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        List<String> calls = engine();
        for (String init : new String[] {"nativeAudioInitRenderer()", "nativeAudioInitSample()",
                "nativeAudioInitChannel()", "nativeAudioInitVibration()", "nativeDeepLinkInit()",
                "nativeFabricInit()", "nativeFacebookInit()", "nativeNotificationsInit()", "nativePaymentInit()"}) {
            assertTrue(init, calls.contains(init));
        }
        int v10 = calls.indexOf("onCreateNative(assets, " + size.x + ", " + size.y + ", "
                + activity.getFilesDir().getAbsolutePath() + ")");
        assertTrue(calls.toString(), v10 >= 0);
        // Requiring index v10 + 1 demands the argument-less call directly after, not merely
        // somewhere later.
        assertEquals(v10 + 1, calls.indexOf("onCreateNative()"));
    }
}
