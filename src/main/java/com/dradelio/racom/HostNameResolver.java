package com.dradelio.racom;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the host name of the IP that uses a bridge and shows it as the bridge's user.
 */
final class HostNameResolver implements Runnable {

    private final TCPControlDeviceImpl device;
    private final String ip;

    HostNameResolver(TCPControlDeviceImpl device, String ip) {
        this.device = device;
        this.ip = ip;
    }

    @Override
    public void run() {
        try {
            // getHostName returns the IP text when reverse lookup finds no name, so inUseBy can
            // end up as the IP.
            device.inUseBy = InetAddress.getByName(ip).getHostName();
        } catch (UnknownHostException ex) {
            // the IP stays shown
        }
    }
}
