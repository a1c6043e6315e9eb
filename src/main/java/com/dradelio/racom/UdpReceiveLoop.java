/*
 * Receives datagrams forever on the shared UDPDevice.connectSocket and hands each one to
 * UDPDevice.handleUDPMessage, logging any error and carrying on.
 */
package com.dradelio.racom;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

final class UdpReceiveLoop implements Runnable {

    public UdpReceiveLoop() {
    }

    @Override
    public final void run() {
        int MAXBUFFERSIZE = 1550;
        byte[] buffer = new byte[MAXBUFFERSIZE];
        DatagramPacket datagram = new DatagramPacket(buffer, MAXBUFFERSIZE);
        DatagramSocket s;
        while (true) {
            try {
                // The socket is read again on each pass, so a replaced or reopened socket is
                // picked up.
                s = UDPDevice.connectSocket;
                if (s != null && !s.isClosed()) {
                    s.receive(datagram);
                    UDPDevice.handleUDPMessage(datagram);
                    // The new packet restores the full 1550-byte length, because receive shrinks
                    // the length to the last datagram's size. The buffer itself is shared, so the
                    // next receive overwrites its contents.
                    datagram = new DatagramPacket(buffer, MAXBUFFERSIZE);
                }
            } catch (SocketTimeoutException ex) {
                // ignored, keep listening
            } catch (SocketException ss) {
                UDPDevice.ioUDP.getErr().println(ss);
            } catch (Exception ex) {
                UDPDevice.ioUDP.getErr().println(ex);
            }
        }
    }
}
