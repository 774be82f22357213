package com.talvitec.davinci.discovery;

// Handed in by the engine with startDiscovery.
public interface ServiceFoundCallback {
    /**
     * May be called more than once for the same name.
     */
    void onServiceFound(String serviceName);
    void onServiceLost(String serviceName);
    // 0 for a normal stop, else the NSD error code.
    void onDiscoveryStopped(int errorCode);
}
