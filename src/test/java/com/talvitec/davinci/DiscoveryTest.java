/*
 * Tests DiscoveryHelper against a shadowed NsdManager. Each test starts discovery with its own
 * callbacks and then drives, by hand, the platform listener the helper registered. Every callback
 * appends to events, so each test checks the whole ordered list. idle runs the queued main-looper
 * work before events are read.
 */
package com.talvitec.davinci;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.talvitec.davinci.discovery.DiscoveryHelper;
import com.talvitec.davinci.discovery.ServiceFoundCallback;
import com.talvitec.davinci.discovery.ServiceResolvedCallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNsdManager;

public class DiscoveryTest extends AppTest {
    /**
     * Discovery is started with this type, while the platform reports the types of found services
     * with a trailing dot.
     */
    private static final String TYPE = "_davinci._tcp";

    private final List<String> events = new ArrayList<>();
    private final ServiceFoundCallback found = new ServiceFoundCallback() {
        public void onServiceFound(String name) { events.add("found " + name); }
        public void onServiceLost(String name) { events.add("lost " + name); }
        public void onDiscoveryStopped(int code) { events.add("stopped " + code); }
    };
    /**
     * Records a resolved service as name at ip:port.
     */
    private final ServiceResolvedCallback resolved = (name, ip, port) -> events.add(name + " at " + ip + ":" + port);
    private DiscoveryHelper discovery;
    private ShadowNsdManager nsd;

    @Before
    public void startDiscovery() {
        start();
        discovery = DaVinci.getService(DiscoveryHelper.class);
        nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
    }

    @Test
    public void foundLostAndStoppedServicesReachTheCallback() {
        discovery.startDiscovery(TYPE, found);
        NsdManager.DiscoveryListener network = nsd.getDiscoveryListeners(TYPE).get(0);
        // The same name found twice is reported twice, and a service of another type is dropped.
        network.onServiceFound(service("board", TYPE + "."));
        network.onServiceFound(service("board", TYPE + "."));
        network.onServiceFound(service("printer", "_ipp._tcp."));
        network.onServiceLost(service("board", TYPE + "."));
        // A normal stop reaches the callback as code 0.
        discovery.stopDiscovery();
        idle();
        assertEquals(List.of("found board", "found board", "lost board", "stopped 0"), events);
    }

    @Test
    public void resolvingGivesNameIpAndPortForKnownNamesOnly() throws Exception {
        discovery.startDiscovery(TYPE, found);
        NsdManager.DiscoveryListener network = nsd.getDiscoveryListeners(TYPE).get(0);
        NsdServiceInfo board = service("board", TYPE + ".");
        network.onServiceFound(board);
        network.onServiceFound(service("printer", "_ipp._tcp."));
        idle();
        events.clear();

        // A name that was never found resolves nothing, so only the board's answer is recorded.
        discovery.resolveService("nobody", resolved);
        discovery.resolveService("board", resolved);
        NsdServiceInfo answer = service("board", TYPE + ".");
        answer.setHost(InetAddress.getLoopbackAddress());
        answer.setPort(4242);
        // Drives the helper's resolve listener for the board with a loopback host and port 4242.
        nsd.getResolveListeners(board).get(0).onServiceResolved(answer);
        idle();
        assertEquals(List.of("board at 127.0.0.1:4242"), events);

        // Once the board is lost, resolving it registers no new listener.
        int listeners = nsd.getResolveListeners(board).size();
        network.onServiceLost(service("board", TYPE + "."));
        discovery.resolveService("board", resolved);
        assertEquals(listeners, nsd.getResolveListeners(board).size());
    }

    @Test
    public void aCallerWithoutLooperIsToldThroughTheEngineThreadAndAFailedStartOrStopGivesItsCode() throws Exception {
        // startDiscovery is called from a thread with no looper, and its events still arrive once
        // the main looper idles.
        Thread caller = new Thread(() -> discovery.startDiscovery(TYPE, found));
        caller.start();
        caller.join();
        NsdManager.DiscoveryListener network = nsd.getDiscoveryListeners(TYPE).get(0);
        network.onServiceFound(service("board", TYPE + "."));
        // The platform drops a listener before it reports that its start or stop failed.
        ShadowNsdManager.reset();
        // A start failure reaches the callback as a stop with the failure code; discovery is
        // started again before the stop failure, whose code is reported the same way.
        network.onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_MAX_LIMIT);
        discovery.startDiscovery(TYPE, found);
        ShadowNsdManager.reset();
        network.onStopDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        idle();
        assertEquals(List.of("found board", "stopped " + NsdManager.FAILURE_MAX_LIMIT,
                "stopped " + NsdManager.FAILURE_INTERNAL_ERROR), events);
    }

    /**
     * Builds a service entry with only a name and a type set.
     */
    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
