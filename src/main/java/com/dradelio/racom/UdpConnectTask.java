/*
 * A Callable that points the UDP device shared through TCPControlDeviceImpl.udpDevice at the TCP
 * device's address and returns whether that device is usable.
 */
package com.dradelio.racom;

import java.util.concurrent.Callable;

final class UdpConnectTask implements Callable {
    private TCPControlDeviceImpl tcpDevice;
    
    private boolean requireConnected;
    
    UdpConnectTask(TCPControlDeviceImpl outer, TCPControlDeviceImpl tcpDevice, boolean requireConnected) {
        this.tcpDevice = tcpDevice;
        this.requireConnected = requireConnected;
    }
    
    private Boolean connectUdp() {
        // A shared device that is still valid is reused and only retargeted; it needs a live link
        // only when requireConnected is set.
        if (TCPControlDeviceImpl.udpDevice != null && TCPControlDeviceImpl.udpDevice.isValid()) {
            TCPControlDeviceImpl.udpDevice.setAddress(tcpDevice.getAddress());
            if (requireConnected)
                return TCPControlDeviceImpl.udpDevice.checkConnected();
            else
                return true;
        } else {
            // Otherwise a device is created if none exists, connected, given 250 ms and then
            // checked; if the check fails it is disconnected and the shared field is cleared, so
            // the next call starts fresh.
            if (TCPControlDeviceImpl.udpDevice == null)
                TCPControlDeviceImpl.udpDevice = new UDPDevice();
            TCPControlDeviceImpl.udpDevice.setAddress(tcpDevice.getAddress());
            TCPControlDeviceImpl.udpDevice.connect();
            try { Thread.sleep(250L); } catch (InterruptedException ex) {}
            if (requireConnected && !TCPControlDeviceImpl.udpDevice.checkConnected()) {
                TCPControlDeviceImpl.udpDevice.disconnect();
                TCPControlDeviceImpl.udpDevice = null;
                return false;
            }
        }
        return true;
    }
     
    @Override
    public final Object call() throws Exception {
        return connectUdp();
    }
}
