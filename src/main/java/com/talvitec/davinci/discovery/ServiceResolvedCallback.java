package com.talvitec.davinci.discovery;

// Handed in by the engine with resolveService.
public interface ServiceResolvedCallback {
    /**
     * ip is the host address as text, such as 127.0.0.1.
     */
    void onServiceResolved(String serviceName, String ip, int port);
}
