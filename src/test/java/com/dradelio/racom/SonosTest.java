/*
 * Tests SSDP discovery of players. search sends one M-SEARCH datagram to port 1900 at each given
 * address from a single socket. It then hands that socket to DeviceUpgrader.receiveReplies, whose
 * results are SonosDeviceImpl objects. Two SsdpResponder objects on separate loopback addresses
 * must each give one player with the responder's location, and a stopped responder gives none.
 */
package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.standin.SsdpResponder;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import org.junit.jupiter.api.Test;

class SonosTest {

    static List search(DatagramSocket socket, String... to) throws Exception {
        byte[] search = "M-SEARCH * HTTP/1.1\r\nMAN: \"ssdp:discover\"\r\n".getBytes();
        for (String address : to) {
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(address), 1900));
        }
        return DeviceUpgrader.receiveReplies(socket);
    }

    @Test
    void findsOnePlayerPerResponderWithItsLocation() throws Exception {
        SsdpResponder one = new SsdpResponder(InetAddress.getByName("127.0.0.3"));
        SsdpResponder two = new SsdpResponder(InetAddress.getByName("127.0.0.4"));
        try (DatagramSocket socket = new DatagramSocket()) {
            // With this timeout, a receive that gets no datagram throws after half a second
            // instead of blocking.
            socket.setSoTimeout(500);
            List found = search(socket, "127.0.0.3", "127.0.0.4");
            assertEquals(2, found.size());
            for (Object o : found) {
                SonosDeviceImpl player = (SonosDeviceImpl) o;
                // Players are matched to responders by their address, since the reply order is not
                // fixed.
                SsdpResponder responder = player.getAddress().getHostAddress().equals("127.0.0.3") ? one : two;
                assertEquals(responder.location(), player.getLocation());
            }
            one.stop();
            assertTrue(search(socket, "127.0.0.3").isEmpty());
        } finally {
            // Both responders are stopped even if an assertion fails; the first one was already
            // stopped above.
            one.stop();
            two.stop();
        }
    }
}
