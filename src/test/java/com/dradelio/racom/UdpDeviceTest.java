package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.structures.RAPacketHolidayBlock;
import com.dradelio.raapi.structures.RAPacketInfoBlock;
import com.dradelio.raapi.structures.RAPacketRoomBlock;
import com.dradelio.raapi.structures.RAPacketSceneCache;
import com.dradelio.standin.BridgeStandIn;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UdpDeviceTest {

    static BridgeStandIn bridge;
    static UDPDevice udp;

    @BeforeAll
    static void start() throws Exception {
        // The bridge binds TCP and UDP port 9761 on this address, and its password of 1234 is what
        // savesLevelsAndVerifiesThePassword accepts.
        bridge = new BridgeStandIn(InetAddress.getByName("127.0.0.2"), "Bridge One", "00-1A-2B-3C-4D-5E", 1234);
        bridge.start();
        udp = new UDPDevice();
        udp.setAddress(InetAddress.getByName("127.0.0.2"));
        udp.connect();
    }

    @AfterAll
    static void stop() {
        // The device disconnects before the bridge closes its sockets.
        udp.disconnect();
        bridge.stop();
    }

    /** The bridge's status report of the command just sent, as the module's receive path shows it. */
    static String status(DatagramSocket feedback) throws IOException {
        // 64 bytes is enough for the bridge's report: packet('S', ...) is 2 + 5 + the data length,
        // for example 9 bytes for a scene with its two data bytes.
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        feedback.receive(p);
        // handleUDPMessage writes to the static ioUDP, so the test swaps in a Window to capture
        // the text, and the finally block restores the old one even if handling throws.
        com.dradelio.raapi.RaInputOutput saved = UDPDevice.ioUDP;
        TestHost.Window window = new TestHost.Window();
        UDPDevice.ioUDP = window;
        try {
            UDPDevice.handleUDPMessage(p);
        } finally {
            UDPDevice.ioUDP = saved;
        }
        // Only the text before the first comma is compared, so anything the handler prints after
        // it is ignored.
        return window.toString().split(",")[0];
    }

    @Test
    void sendsCommandFramesAndTheBridgeReportsThem() throws Exception {
        try (DatagramSocket feedback = new DatagramSocket(new InetSocketAddress("127.0.0.1", BridgeStandIn.PORT))) {
            // A lost report makes receive throw after 2 s instead of blocking the test forever.
            feedback.setSoTimeout(2000);
            assertTrue(udp.sendScene(5, 2, 1));
            assertEquals("Room 5 Channel 2 - Scene 1", status(feedback));
            // Room 300 is 0x12C, more than one byte: the bridge's command() takes the top two bits
            // from byte 2 (in[2] & 0x03 gives 1) and the low byte 0x2C from byte 3. Level 255 is
            // expected as 100%.
            assertTrue(udp.sendLevel(300, 2, 255));
            assertEquals("Room 300 Channel 2 - 100%", status(feedback));
            assertTrue(udp.sendCommand(5, 2, 15));
            assertEquals("Room 5 Channel 2 - Stop", status(feedback));
            // Subcommand 52 with data 64 is the level path, and 64 of 255 is expected as 25%.
            assertTrue(udp.sendSubCommand(5, 2, 52, 0, 64));
            assertEquals("Room 5 Channel 2 - 25%", status(feedback));
            assertTrue(udp.sendCommand(5, 2, 49, new byte[]{0, 3}, 0));
            assertEquals("Room 5 Channel 2 - Scene 3", status(feedback));
        }
        // With UDP switched off, the bridge reads datagrams but answers none, so no "AOK" comes
        // back and the test expects this IOException message.
        bridge.setUdpEnabled(false);
        try {
            assertEquals("UDP Failed to recieve AOK", assertThrows(IOException.class, () -> udp.sendScene(5, 2, 1)).getMessage());
        } finally {
            bridge.setUdpEnabled(true);
        }
    }

    @Test
    void writesWirelessMemoryByteByByteUntilAborted() throws Exception {
        // For command 11 the bridge stores data[0] at address data[1], so three bytes at address
        // 10 land at 10..12; checking 9..13 also shows that the neighbours stay 0.
        assertTrue(udp.uploadWirelessEEProm(7, 3, 10, new byte[]{1, 2, 3}, new AtomicBoolean()));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 0}, java.util.Arrays.copyOfRange(bridge.wirelessMemory(7, 3), 9, 14));
        // With the abort flag already set, the call is expected to throw and address 20 to stay
        // unwritten.
        assertThrows(IOException.class, () -> udp.uploadWirelessEEProm(7, 3, 20, new byte[]{9}, new AtomicBoolean(true)));
        assertEquals(0, bridge.wirelessMemory(7, 3)[20]);
    }

    @Test
    void readsTheBridgeDatabaseAndRejectsAWrongRecordCount() {
        // The bridge sends three 'X' room records with tag 1, and record i is filled from 10 + i,
        // so the first data byte is expected to be 10.
        List rooms = udp.getBridgeData(UDPDevice.REQ_ROOM);
        assertEquals(3, rooms.size());
        assertTrue(rooms.get(0) instanceof RAPacketRoomBlock);
        assertEquals(10, ((RAPacketRoomBlock) rooms.get(0)).getData()[0]);
        assertEquals(3, udp.getBridgeData(UDPDevice.REQ_SCENE).size());
        assertTrue(udp.getBridgeData(UDPDevice.REQ_SCENECACHE).get(0) instanceof RAPacketSceneCache);
        assertTrue(udp.getBridgeData(UDPDevice.REQ_DBVER).get(0) instanceof RAPacketInfoBlock);
        assertTrue(udp.getBridgeData(UDPDevice.REQ_HOLIDAY).get(0) instanceof RAPacketHolidayBlock);

        // When lossy, the bridge drops the first record but its closing EOF record still gives a
        // count of 3, and the test expects null for this mismatch.
        bridge.lossy = true;
        try {
            assertNull(udp.getBridgeData(UDPDevice.REQ_CHANNEL));
        } finally {
            bridge.lossy = false;
        }
    }

    @Test
    void readsMemoryOverSeveralRequestsAndRefusesAShortRead() throws Exception {
        // The bridge answers in 1024-byte 'Z' packets: 26000 = 25 × 1024 + 400 gives 26 packets,
        // then the closing Z 0xFF.
        assertArrayEquals(bridge.read(0, 0, 26000), udp.readCommsDeviceEEProm(0, EEPROMSource.Internal, 26000, new AtomicBoolean()));
        // the read leaves the sending lock free for another thread
        long took = NfcTest.millisOnAnotherThread(udp::checkConnected);
        assertTrue(took < 1000, took + " ms");

        // 2000 bytes come as 1024 + 976; lossy drops the first packet, so the read comes up short
        // and an IOException is expected.
        bridge.lossy = true;
        try {
            assertThrows(IOException.class, () -> udp.readCommsDeviceEEProm(0, EEPROMSource.Internal, 2000, new AtomicBoolean()));
        } finally {
            bridge.lossy = false;
        }
    }

    @Test
    void savesLevelsAndVerifiesThePassword() throws Exception {
        // The bridge answers every 'U' datagram with "AOK", whatever the levels are.
        assertTrue(udp.saveLevels(5, 2, new int[16]));
        // The bridge reads bytes 1–2 of a 'P' datagram as a big-endian number and answers "POK"
        // only when it equals 1234; for 4321 it sends nothing, so the password is rejected and the
        // auth flag stays off.
        assertFalse(udp.verifyPassword(4321));
        assertFalse(udp.isPasswordAuthed());
        assertTrue(udp.verifyPassword(1234));
        assertTrue(udp.isPasswordAuthed());
    }
}
