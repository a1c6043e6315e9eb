/*
 * Stand-in for a Sonos player's SSDP side (a device, not available here): answers every M-SEARCH
 * it receives on its address, UDP 1900, with "HTTP/1.1 200 OK", ST, USN and a LOCATION of its own
 * address. Start: java -cp target/classes com.dradelio.standin.SsdpResponder [address]
 */
package com.dradelio.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SsdpResponder {

    private static final String ST = "urn:schemas-upnp-org:service:AVTransport:1";
    private final DatagramSocket socket;

    public SsdpResponder(InetAddress address) throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        // Only M-SEARCH sent straight here arrives; a UPnP device also joins group
        // 239.255.255.250.
        socket.bind(new InetSocketAddress(address, 1900));
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        new SsdpResponder(InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.3"));
        System.out.println("SSDP responder on " + (args.length > 0 ? args[0] : "127.0.0.3") + ":1900");
        Thread.currentThread().join();
    }

    public String location() {
        return "http://" + socket.getLocalAddress().getHostAddress() + ":1400/xml/device_description.xml";
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                // Answers any ST at once; UPnP checks ST and waits up to MX.
                if (new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1).startsWith("M-SEARCH")) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nST: " + ST
                            + "\r\nUSN: uuid:standin-" + socket.getLocalAddress().getHostAddress() + "::" + ST
                            + "\r\nLOCATION: " + location() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException ex) {
                // closed, or a reply that could not go out
            }
        }
    }
}
