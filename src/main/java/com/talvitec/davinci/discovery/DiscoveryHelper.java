/*
 * Discovers and resolves DNS-SD services on the local network through Android's NsdManager and
 * reports the results to caller-supplied callbacks. Call initializeNsd once to build the two
 * listeners, then call startDiscovery and, later, resolveService. The discovery listener keeps a
 * list of found services, deduplicated by name, and resolveService looks up names in that list.
 * Each event is delivered on the looper of the thread that started the request, or through
 * DaVinci.post when that thread had no looper.
 */
package com.talvitec.davinci.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvitec.davinci.DaVinci;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DiscoveryHelper {
    public static final String TAG = "DiscoveryHelper";

    /**
     * The type passed to startDiscovery, without the trailing dot that NSD adds to the types of
     * found services.
     */
    private String mServiceType;
    DaVinci mDavinci;
    NsdManager mNsdManager;
    NsdManager.DiscoveryListener mDiscoveryListener;
    NsdManager.ResolveListener mResolveListener;

    /**
     * Captured from the thread that last called startDiscovery or resolveService. It is null when
     * that thread has no looper, and callbacks then go through DaVinci.post.
     */
    Looper mDiscoveryLooper = null;
    Looper mResolvingLooper = null;

    private ServiceFoundCallback mServiceFoundCallback = null;
    /**
     * Set by startDiscovery and resolveService; while null, events are only logged.
     */
    private ServiceResolvedCallback mServiceResolvedCallback = null;

    /**
     * Touched from NSD callback threads and from resolveService; iterators walk a snapshot.
     */
    List<NsdServiceInfo> mServiceList = new CopyOnWriteArrayList<NsdServiceInfo>();

    /**
     * Only fetches NsdManager from the main activity; nothing starts until initializeNsd and
     * startDiscovery are called.
     */
    public DiscoveryHelper(DaVinci da) {
        mDavinci = da;
        mNsdManager = (NsdManager) da.getMainActivity().getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Must run before startDiscovery or resolveService, because both pass these listeners to
     * NsdManager and they are null until this is called.
     */
    public void initializeNsd() {
        // Initialize listeners
        initializeResolveListener();
        initializeDiscoveryListener();
    }

    public void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started" + regType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service discovery success" + service);
                // Drop earlier entries with the same service name, then add the new one
                for (Iterator<NsdServiceInfo> iter = mServiceList.listIterator(); iter.hasNext(); ) {
                    NsdServiceInfo itrService = iter.next();
                    if (TextUtils.equals(itrService.getServiceName(), service.getServiceName())) {
                        Log.d(TAG, "Duplicate Service Found" + service.getServiceName());
                        mServiceList.remove(itrService);
                    }
                }

                // Every found service is stored, even one of another type, so that resolveService
                // can find it by name.
                mServiceList.add(service);

                // NSD reports the type with a trailing dot. After startDiscovery("_http._tcp"), a
                // match arrives as _http._tcp., which equals mServiceType plus a dot. Other types
                // get no callback.
                if (!service.getServiceType().equals(mServiceType + ".")) {
                    Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
                } else if (mServiceFoundCallback != null) {
                    final String serviceName = service.getServiceName();
                    // Copying the callback to a final local makes the posted task use the callback
                    // current at this event, even if startDiscovery replaces it first.
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    if (mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onServiceFound(serviceName);
                            }
                        });
                    } else {
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onServiceFound(serviceName);
                            }
                        });
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.e(TAG, "Service Lost" + service);

                // Removes every entry with the lost name. Lost events reach the callback without
                // the type check applied to found ones.
                for (Iterator<NsdServiceInfo> iter = mServiceList.listIterator(); iter.hasNext(); ) {
                    NsdServiceInfo itrService = iter.next();
                    if (TextUtils.equals(itrService.getServiceName(), service.getServiceName())) {
                        mServiceList.remove(itrService);
                    }
                }

                if (mServiceFoundCallback != null) {
                    final String serviceName = service.getServiceName();
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    if (mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onServiceLost(serviceName);
                            }
                        });
                    } else {
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onServiceLost(serviceName);
                            }
                        });
                    }

                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
                // A normal stop is reported as code 0, which lets callers tell it apart from the
                // NSD error codes that the two failure handlers send through the same method.
                if (mServiceFoundCallback != null) {
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    if (mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onDiscoveryStopped(0);
                            }
                        });
                    } else {
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onDiscoveryStopped(0);
                            }
                        });
                    }
                }
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Start Discovery failed: Error code:" + errorCode);
                if (mServiceFoundCallback != null) {
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    if (mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onDiscoveryStopped(errorCode);
                            }
                        });
                    } else {
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onDiscoveryStopped(errorCode);
                            }
                        });
                    }
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Stop Discovery failed: Error code:" + errorCode);
                if (mServiceFoundCallback != null) {
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    if (mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onDiscoveryStopped(errorCode);
                            }
                        });
                    } else {
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onDiscoveryStopped(errorCode);
                            }
                        });
                    }
                }
            }
        };
    }

    public void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed" + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(TAG, "Resolve Succeeded. " + serviceInfo);

                if (mServiceResolvedCallback != null) {
                    final String serviceName = serviceInfo.getServiceName();
                    // The host is reported as the numeric text form of the resolved InetAddress.
                    final String ipAddr = serviceInfo.getHost().getHostAddress();
                    final int port = serviceInfo.getPort();
                    final ServiceResolvedCallback callback = mServiceResolvedCallback;
                    if (mResolvingLooper == null) {
                        mDavinci.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onServiceResolved(serviceName, ipAddr, port);
                            }
                        });
                    } else {
                        Handler handler = new Handler(mResolvingLooper);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onServiceResolved(serviceName, ipAddr, port);
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Clears old results and stores the callback, type and looper before starting, so that
     * listener events arriving afterwards see the new values.
     */
    public void startDiscovery(String serviceType, ServiceFoundCallback callback) {
        Log.i(TAG, "Discovery started: " + serviceType);
        mServiceList.clear();
        mServiceFoundCallback = callback;
        mDiscoveryLooper = Looper.myLooper();
        mServiceType = serviceType;
        mNsdManager.discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    /**
     * NSD answers through onDiscoveryStopped or onStopDiscoveryFailed, and both report to the
     * found callback.
     */
    public void stopDiscovery() {
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }

    /**
     * Resolves only the first stored service whose name matches exactly. If none matches, no
     * request is made and the callback is never called. Each call replaces the stored callback and
     * looper, so the result of an earlier pending resolve goes to the newest callback.
     */
    public void resolveService(String serviceToResolve, ServiceResolvedCallback callback) {
        Log.i(TAG, "Discovery resolveService: " + serviceToResolve);

        mServiceResolvedCallback = callback;
        mResolvingLooper = Looper.myLooper();

        for (Iterator<NsdServiceInfo> iter = mServiceList.listIterator(); iter.hasNext(); ) {
            NsdServiceInfo itrService = iter.next();
            if (itrService.getServiceName().equals(serviceToResolve)) {
                mNsdManager.resolveService(itrService, mResolveListener);
                break;
            }
        }
    }
}
