package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.action.RAction;
import com.dradelio.action.RActionAk;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.standin.BridgeStandIn;
import com.dradelio.standin.WiredDevice;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

class BridgeTcpTest {

    static BridgeStandIn bridge;
    static RacomImpl racom;

    /** The bridge stand-in the tests discover as "Bridge One", started with these wired devices. */
    static BridgeStandIn bridgeOne(WiredDevice... devices) throws java.io.IOException {
        // A null fourth argument goes with Bridge One not being password protected, while Bridge
        // Two, given 1234, reports protected in the discovery test.
        BridgeStandIn one = new BridgeStandIn(InetAddress.getByName("127.0.0.2"), "Bridge One", "00-1A-2B-3C-4D-5E", null);
        one.wiredDevices.addAll(List.of(devices));
        one.start();
        return one;
    }

    @BeforeAll
    static void startBridge() throws Exception {
        // The wired device whose unique id 0x1234 the feedback test expects to see again.
        bridge = bridgeOne(new WiredDevice(5, 1, 1, 1, new byte[]{1, 2, 3}, 0x1234));
        racom = (RacomImpl) RacomInterfaceLocator.getInstance();
    }

    @AfterAll
    static void stopBridge() {
        racom.disconnect(racom.getPrimaryDevice());
        bridge.stop();
    }

    static TCPControlDeviceImpl find(List devices, String name) {
        // Matches by name among TCP devices only. It gives null when the search missed the bridge,
        // so the caller fails on first use.
        return (TCPControlDeviceImpl) devices.stream()
                .filter(d -> d instanceof TCPControlDeviceImpl && name.equals(((TCPControlDeviceImpl) d).getDeviceName()))
                .findFirst().orElse(null);
    }

    /** Connects the module to the bridge afresh, with the bridge's UDP side answering or not. */
    static TCPControlDeviceImpl reconnect(BridgeStandIn bridge, boolean udp) {
        RacomImpl racom = (RacomImpl) RacomInterfaceLocator.getInstance();
        racom.disconnect(racom.getPrimaryDevice());
        // UDP answers during the search, then is switched as asked just before connect, so the
        // connection itself runs with UDP on or off.
        bridge.setUdpEnabled(true);
        TCPControlDeviceImpl tcp = find(racom.findControlDevices(), "Bridge One");
        bridge.setUdpEnabled(udp);
        assertTrue(racom.connect(tcp));
        return tcp;
    }

    static TCPControlDeviceImpl connected() {
        // Keeps an existing connection, so tests using this helper continue from whatever room and
        // channel state the bridge already has.
        TCPControlDeviceImpl tcp = find(racom.findControlDevices(), "Bridge One");
        if (!tcp.isConnected()) {
            assertTrue(racom.connect(tcp));
        }
        return tcp;
    }

    @Test
    void discoversBridgesByBroadcastAndCustomAddress() throws Exception {
        BridgeStandIn other = new BridgeStandIn(InetAddress.getByName("127.0.0.5"), "Bridge Two", "0A-0B-0C-0D-0E-0F", 1234);
        other.start();
        RacomImpl.CUSTOM_BRIDGES.add(InetAddress.getByName("127.0.0.5"));
        // A plain socket to Bridge Two marks it as in use by this host; the pause gives the bridge
        // time to register it.
        try (Socket user = new Socket("127.0.0.5", BridgeStandIn.PORT)) {
            Thread.sleep(200);
            List devices = racom.findControlDevices();
            TCPControlDeviceImpl one = find(devices, "Bridge One");
            assertEquals("Bridge", one.getDeviceType());
            assertEquals("00-1A-2B-3C-4D-5E", one.getMacAddress());
            assertFalse(one.isPasswordProtected());

            TCPControlDeviceImpl two = find(devices, "Bridge Two");
            assertTrue(two.isPasswordProtected());
            String host = InetAddress.getByName("127.0.0.1").getHostName();
            // The user's host name is resolved in the background, so it is polled for up to 50 ×
            // 100 ms.
            for (int i = 0; i < 50 && !host.equals(two.getInUseBy()); i++) {
                Thread.sleep(100);
            }
            assertEquals(host, two.getInUseBy());

            two.setDeviceName("renamed");
            // The check reloads the name from the bridge and drops the local rename.
            racom.checkControlDevice(two);
            assertEquals("Bridge Two", two.getDeviceName());
            // checks and searches leave no socket open
            long open = openFiles();
            for (int i = 0; i < 5; i++) {
                racom.checkControlDevice(two);
            }
            // Five checks must leave fewer than five extra descriptors open. openFiles counts
            // entries in /proc/self/fd, which exists only on Linux.
            assertTrue(openFiles() < open + 5);
            open = openFiles();
            for (int i = 0; i < 3; i++) {
                racom.findControlDevices();
            }
            assertTrue(openFiles() < open + 3);

            user.close();
            Thread.sleep(200);
            // With the user gone, a fresh search reports no one using Bridge Two.
            assertNull(find(racom.findControlDevices(), "Bridge Two").getInUseBy());
        } finally {
            // Removing the custom address keeps later searches in other tests from reaching Bridge
            // Two.
            RacomImpl.CUSTOM_BRIDGES.clear();
            other.stop();
        }
    }

    static long openFiles() throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Path.of("/proc/self/fd"))) {
            return fds.count();
        }
    }

    @Test
    void connectsAsTheOnePrimaryDeviceAndDisconnects() throws Exception {
        TCPControlDeviceImpl tcp = connected();
        assertSame(tcp, racom.getPrimaryDevice());
        // Connecting makes tcp the primary device and sends UDP T to the bridge. The lookup then
        // holds that device and nothing else.
        assertTrue(bridge.received.contains("UDP T"));
        Lookup lookup = (Lookup) racom.getLookupAsObject();
        assertEquals(List.of(tcp), List.copyOf(lookup.lookupAll(Object.class)));

        racom.disconnect(tcp);
        assertFalse(tcp.isConnected());
        // After disconnect, racom has no primary device at all.
        assertNull(racom.getPrimaryDevice());
    }

    @Test
    void reconnectsWhenTheBridgeDropsTheConnection() throws Exception {
        TCPControlDeviceImpl tcp = connected();
        for (int round = 0; round < 2; round++) {
            try (java.net.DatagramSocket other = new java.net.DatagramSocket()) {
                byte[] drop = {'T', 'D', 'F'};
                // A TDF datagram sent from another socket to the bridge's port makes the bridge
                // drop the connection.
                other.send(new java.net.DatagramPacket(drop, 3, InetAddress.getByName("127.0.0.2"), BridgeStandIn.PORT));
            }
            // The test waits for the drop and then for the automatic reconnect, twice over, and a
            // st line proves the new link carries text.
            NfcTest.waitFor(() -> !tcp.isConnected());
            NfcTest.waitFor(tcp::isConnected);
            bridge.received.clear();
            assertTrue(tcp.sendString("st", true));
            assertEquals(List.of("st"), bridge.received);
        }
    }

    @Test
    void sendsCommandsAsTextLinesAndNeedsEchoAndOk() throws Exception {
        connected();
        bridge.received.clear();
        // Room 700 goes out as low byte then high byte: 700 = 2 × 256 + 188, hence ro 188,2.
        assertTrue(racom.sendCommand(700, 3, 4));
        assertTrue(racom.sendScene(700, 3, 0));
        assertTrue(racom.sendScene(700, 4, 2));
        assertTrue(racom.sendLevel(700, 4, 128, null));
        assertTrue(racom.sendLevel(700, 4, 99, 3));
        // Room and channel lines appear only when they change, and scene 0 is sent as off. A level
        // without a second value is lev, while one with 3 becomes SUBC 52,3,99.
        assertEquals(List.of("ro 188,2", "ch 3", "co 4", "off", "ch 4", "sc 2", "lev 128", "SUBC 52,3,99"), bridge.received);
        // a channel the bridge refused is sent again next time
        bridge.refused = "ch";
        try {
            assertFalse(racom.sendCommand(700, 9, 1));
        } finally {
            bridge.refused = null;
        }
        bridge.received.clear();
        assertTrue(racom.sendCommand(700, 9, 1));
        assertEquals(List.of("ch 9", "co 1"), bridge.received);

        // Room 1, channel 1, command 16 is refused with IllegalArgumentException.
        ControlDeviceCommandsAssert.refused(() -> racom.getConnectedCommandsDevice().sendCommand(1, 1, 16));
        // The bridge's answer to an unknown line surfaces as an IOException with the message
        // Invalid Command. The lambda passes that message on in an IllegalStateException.
        IllegalStateException invalid = assertThrows(IllegalStateException.class, () -> {
            try {
                ((StringDeviceImpl) racom.getConnectedCommandsDevice()).sendString("bogus");
            } catch (java.io.IOException ex) {
                throw new IllegalStateException(ex.getMessage());
            }
        });
        assertEquals("Invalid Command", invalid.getMessage());
    }

    @Test
    void typedTextGoesToTheConnectedBridge() throws Exception {
        // While disconnected, typed text is reported in the I/O log window. That window is swapped
        // in for ioLog and restored in finally, so other tests log as before.
        TestHost.Window window = new TestHost.Window();
        com.dradelio.raapi.RaInputOutput saved = StringDeviceImpl.ioLog;
        try {
            racom.disconnect(racom.getPrimaryDevice());
            StringDeviceImpl.ioLog = window;
            OutWindowTextCallback typed = new OutWindowTextCallback(null);
            typed.userEnteredText("ro 9");
            assertTrue(window.toString().contains("Not connected to appropiate device."));

            StringDeviceImpl.ioLog = saved;
            connected();
            bridge.received.clear();
            // Once connected, the same callback forwards the text. It arrives asynchronously, so
            // the test waits for it.
            typed.userEnteredText("ro 9");
            NfcTest.waitFor(() -> !bridge.received.isEmpty());
            assertEquals(List.of("ro 9"), bridge.received);
        } finally {
            StringDeviceImpl.ioLog = saved;
        }
    }

    @Test
    void statusLineSetsRoomAndChannelAndVersionComesFromTheBanner() throws Exception {
        TCPControlDeviceImpl tcp = connected();
        tcp.sendString("ro 12", true);
        tcp.sendString("ch 7", true);
        tcp.sendString("st", true);
        bridge.received.clear();
        // After ro 12, ch 7 and st were sent by hand, the device already holds room 12 and channel
        // 7, so the command needs only co 1.
        assertTrue(racom.sendCommand(12, 7, 1));
        assertEquals(List.of("co 1"), bridge.received);

        // The version 2.4.1 and the type WTC come from the bridge's banner, and racom reports the
        // same version for its communication device.
        assertArrayEquals(new byte[]{2, 4, 1}, tcp.getCommsVersion());
        assertEquals("WTC", tcp.getType().getType());
        assertArrayEquals(new byte[]{2, 4, 1}, racom.getCommDeviceVersion());
    }

    @Test
    void wiredFeedbackLineBecomesAnActionInTheLookup() throws Exception {
        connected();
        Lookup lookup = (Lookup) racom.getLookupAsObject();
        // A message to wired device 5/1 makes the bridge send a feedback line, which shows up in
        // the lookup as an action. The test polls for it for up to 50 × 50 ms.
        assertTrue(racom.getConnectedWiredDevice().sendMessage(5, 1, new byte[]{0x12}));
        RAction action = null;
        for (int i = 0; i < 50 && action == null; i++) {
            Thread.sleep(50);
            action = lookup.lookup(RAction.class);
        }
        assertTrue(action instanceof RActionAk);
        // Its unique id and device type match the wired device set up in startBridge.
        assertEquals(0x1234, action.getRcvUniqueId());
        assertEquals(1, ((RActionAk) action).getDevType());
    }

    interface ControlDeviceCommandsAssert {
        /**
         * Like Runnable, but allowed to throw checked exceptions, so refused can wrap calls that
         * declare IOException.
         */
        void run() throws Exception;

        static void refused(ControlDeviceCommandsAssert call) {
            assertThrows(IllegalArgumentException.class, call::run);
        }
    }
}
