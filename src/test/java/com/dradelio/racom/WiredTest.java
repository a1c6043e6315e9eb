/*
 * Tests RacomImpl's wired operations over a TCP connection to a bridge from
 * BridgeTcpTest.bridgeOne that serves two WiredDevice entries: a dimmer at room 5 channel 1 and a
 * dmx at room 6 channel 2. The connection is made once, and tests that disconnect the primary
 * device reconnect through BridgeTcpTest.reconnect in a finally block, so the next test still has
 * a connection. Each test checks the devices' recorded state (memory, restart counts, firmware) or
 * the statuses and lists RacomImpl returns.
 */
package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.action.CAN_AK_WITH_ROOMCHAN;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.ControlDeviceException;
import com.dradelio.raapi.DeviceStatus;
import com.dradelio.raapi.DeviceStatusType;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.RAPacketRoomBlock;
import com.dradelio.standin.BridgeStandIn;
import com.dradelio.standin.WiredDevice;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.api.progress.ProgressHandle;

class WiredTest {

    static BridgeStandIn bridge;
    static RacomImpl racom;
    /**
     * The test expects this dimmer to report version 1.2.3 and unique id 0x1234 when found or
     * checked online.
     */
    static WiredDevice dimmer = new WiredDevice(5, 1, 1, 1, new byte[]{1, 2, 3}, 0x1234);
    /**
     * The test expects the dmx to be reported first by findNewDevices, with device type 3 and
     * unique id 0x2222.
     */
    static WiredDevice dmx = new WiredDevice(6, 2, 3, 1, new byte[]{2, 0, 1}, 0x2222);

    @BeforeAll
    static void connect() throws Exception {
        bridge = BridgeTcpTest.bridgeOne(dimmer, dmx);
        racom = (RacomImpl) RacomInterfaceLocator.getInstance();
        racom.setProgressMonitor(ProgressHandle.createHandle("wired"));
        BridgeTcpTest.reconnect(bridge, true);
    }

    @AfterAll
    static void disconnect() {
        racom.disconnect(racom.getPrimaryDevice());
        bridge.stop();
    }

    @Test
    void findsEachNewWiredDeviceOnce() throws Exception {
        List found = racom.findNewDevices(new AtomicBoolean());
        // Both devices are expected, the dmx first and then the dimmer.
        assertEquals(2, found.size());
        CAN_AK_WITH_ROOMCHAN first = (CAN_AK_WITH_ROOMCHAN) found.get(0);
        assertEquals(List.of(6, 2, 0x2222, 3), List.of(first.getRoom(), first.getChannel(), first.getUniqueId(), first.getAk().getDevType()));
        CAN_AK_WITH_ROOMCHAN second = (CAN_AK_WITH_ROOMCHAN) found.get(1);
        assertEquals(List.of(5, 1, 0x1234), List.of(second.getRoom(), second.getChannel(), second.getUniqueId()));

        // With the abort flag already set, the search is expected to return null.
        assertNull(racom.findNewDevices(new AtomicBoolean(true)));
        racom.getPrimaryDevice().disconnect();
        try {
            // With the primary device disconnected, the search is expected to throw
            // ControlDeviceException with "Not Connected".
            assertEquals("Not Connected", assertThrows(ControlDeviceException.class, () -> racom.findNewDevices(new AtomicBoolean())).getMessage());
        } finally {
            BridgeTcpTest.reconnect(bridge, true);
        }
    }

    @Test
    void checksAWiredDeviceAgainstItsAnswers() throws Exception {
        TestDevice device = new TestDevice("RCI_4L", Ability.WIRED).at(5, 1);
        DeviceStatus online = racom.getDeviceOnline(device);
        assertEquals("Online: Version 1.2.3", online.getStatusMessage());
        assertEquals(DeviceStatusType.ONLINE, online.getStatus());
        // The online check is expected to store the version it read in the device's ack.
        assertArrayEquals(new byte[]{1, 2, 3}, device.ack.getVersion());

        assertEquals("Not Found", racom.getDeviceOnline(new TestDevice("RCI_4L", Ability.WIRED).at(9, 9)).getStatusMessage());
        // An RCI_7M placed where the RCI_4L dimmer answers gives CONFLICT, and the message names
        // the type actually found there.
        DeviceStatus conflict = racom.getDeviceOnline(new TestDevice("RCI_7M", Ability.WIRED).at(5, 1));
        assertEquals(DeviceStatusType.CONFLICT, conflict.getStatus());
        assertEquals("RCI_4L", conflict.getStatusMessage());

        // a check refused for want of a room leaves the bus free for the next one
        assertEquals("Comms Error", racom.getDeviceOnline(new TestDevice("RCI_4L", Ability.WIRED)).getStatusMessage());
        DeviceStatus[] next = new DeviceStatus[1];
        // The check runs on another thread; finishing in under a second shows that the earlier
        // refused check did not keep the bus locked.
        long took = NfcTest.millisOnAnotherThread(() -> next[0] = racom.getDeviceOnline(device));
        assertEquals(DeviceStatusType.ONLINE, next[0].getStatus());
        assertTrue(took < 1000, took + " ms");

        // A second device at room 5 channel 1 with a different unique id makes two answers; it is
        // removed in finally so other tests still see only two devices.
        WiredDevice twin = new WiredDevice(5, 1, 1, 1, new byte[]{1, 2, 3}, 0x4321);
        bridge.wiredDevices.add(twin);
        try {
            assertEquals("Found Multiple: 2", racom.getDeviceOnline(device).getStatusMessage());
        } finally {
            bridge.wiredDevices.remove(twin);
        }
    }

    @Test
    void writesAndReadsWiredMemory() throws Exception {
        TestDevice device = new TestDevice("RCI_4L", Ability.WIRED).at(5, 1);
        // The dimmer keeps a memory per source, indexed by getSourceId, so each pass writes and
        // reads a different memory.
        for (EEPROMSource source : new EEPROMSource[]{EEPROMSource.Internal, EEPROMSource.External}) {
            EEPROMloc loc = new EEPROMloc(0x10, "Block", RAPacketRoomBlock.class, 2);
            loc.setSource(source);
            // 32 bytes fill 0x10 up to 0x30; a different second argument per source gives each
            // pass different data.
            byte[] data = BridgeMemoryTest.random(32, source.ordinal());
            device.setData(loc, data);
            // This command leaves the bridge's current room and channel at 9/9, the values its
            // tcan relay passes to every wired device, so the upload has to select room 5 channel
            // 1 itself.
            racom.sendCommand(9, 9, 1);
            racom.uploadDevice(device, loc, TransferOption.WIRED, new AtomicBoolean());
            assertArrayEquals(data, Arrays.copyOfRange(dimmer.memory[source.getSourceId()], 0x10, 0x30));

            TestDevice readBack = new TestDevice("RCI_4L", Ability.WIRED).at(5, 1);
            racom.downloadDevice(readBack, loc, TransferOption.WIRED, new AtomicBoolean());
            // The read goes to a new TestDevice, so matching data came back from the dimmer and
            // not from the uploaded copy.
            assertArrayEquals(data, readBack.data.get(loc));
        }
    }

    @Test
    void restartsEachParentOnceAndTheBridgeByText() throws Exception {
        TestDevice parent = new TestDevice("RCI_4L", Ability.WIRED).at(5, 1);
        TestDevice child1 = new TestDevice("RCI_4L", Ability.WIRED).at(5, 1);
        TestDevice child2 = new TestDevice("RCI_4L", Ability.WIRED).at(5, 1);
        child1.parent = parent;
        child2.parent = parent;
        TestDevice bridgeDevice = new TestDevice("BRIDGE", Ability.CONTROL_DEVICE_TRANSFER).at(0, 0);
        int before = dimmer.restarts;
        // Both children share one parent, and the test expects the dimmer restarted once, the dmx
        // not at all, and the bridge once through its "reset 170" text command, the only reset it
        // accepts.
        racom.restartDevice(List.<RoomChannel>of(child1, child2, bridgeDevice));
        assertEquals(before + 1, dimmer.restarts);
        assertEquals(0, dmx.restarts);
        assertEquals(1, bridge.restarts);

        racom.getPrimaryDevice().disconnect();
        try {
            // With no connection, a restart is expected to throw IOException.
            assertThrows(java.io.IOException.class, () -> racom.restartDevice(List.<RoomChannel>of(parent)));
        } finally {
            BridgeTcpTest.reconnect(bridge, true);
        }
    }

    @Test
    void upgradesAWiredDeviceOverCan(@TempDir Path dir) throws Exception {
        // 60 × 16 + 4 = 964 bytes, which does not fill the device's 1024-byte firmware.
        byte[] image = BridgeMemoryTest.random(60 * 16 + 4, 7);
        File file = dir.resolve("rci.hex").toFile();
        Files.write(file.toPath(), BridgeMemoryTest.firmware(image));
        TCPControlDeviceImpl tcp = (TCPControlDeviceImpl) racom.getPrimaryDevice();
        tcp.upgradeDevice(new TestDevice("RCI_4L", Ability.WIRED).at(5, 1), file, new AtomicBoolean());

        // The expected firmware is the 964 image bytes followed by 60 bytes of 0xFF, 1024 in all.
        byte[] padded = Arrays.copyOf(image, 1024);
        Arrays.fill(padded, image.length, 1024, (byte) 0xFF);
        assertArrayEquals(padded, dimmer.firmware);
        // Only the device at room 5 channel 1 receives the image; the dmx's firmware stays null.
        assertNull(dmx.firmware);

        // after a bootloader, a firmware that runs on into segment 1: its segment-0 part is sent
        List<String> lines = new ArrayList<>();
        // 0x200 bytes at addresses 0..0x1FF, in 32 data records of 16 bytes.
        for (int a = 0; a < 0x200; a += 16) {
            lines.add(hex(0, a, BridgeMemoryTest.random(16, a)));
        }
        byte[] high = BridgeMemoryTest.random(1024, 8);
        // 1024 bytes at 0xFC00..0xFFFF, 64 records, the last part of segment 0.
        for (int a = 0; a < 1024; a += 16) {
            lines.add(hex(0, 0xFC00 + a, Arrays.copyOfRange(high, a, a + 16)));
        }
        for (int segment = 1; segment <= 2; segment++) {
            // An Intel HEX type 04 record sets the upper 16 address bits, so the 16 bytes that
            // follow at offset 0 belong to segment 1 and then segment 2.
            lines.add(hex(4, 0, new byte[]{0, (byte) segment}));
            lines.add(hex(0, 0, BridgeMemoryTest.random(16, segment)));
        }
        // The Intel HEX end-of-file record.
        lines.add(":00000001FF");
        Files.write(file.toPath(), lines);
        // Preemptive, so an upgrade that stalls fails after 60 s instead of hanging the build.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(60),
                () -> tcp.upgradeDevice(new TestDevice("RCI_4L", Ability.WIRED).at(5, 1), file, new AtomicBoolean()));
        // Only the 1024 bytes at 0xFC00 are expected on the dimmer: the part from address 0 and
        // the segment 1 and 2 records are not in dimmer.firmware.
        assertArrayEquals(high, dimmer.firmware);
    }

    /**
     * Builds one HEX line: a colon, then the record's bytes as hex text from
     * BridgeMemoryTest.record.
     */
    static String hex(int type, int address, byte[] data) {
        return ":" + com.dradelio.util.Raw.ByteArrayTohexString(BridgeMemoryTest.record(type, address, data));
    }
}
