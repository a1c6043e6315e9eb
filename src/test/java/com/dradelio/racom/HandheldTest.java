/*
 * Drives the handheld path, where an RAHHDevice's serial line reaches a BridgeStandIn through its
 * text protocol. The tests share the shared RacomImpl and the bridge line. connected insists on
 * exactly one handheld and reuses its connection. Tests clear line.received before checking the
 * lines a step sent.
 */
package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.BridgeWebAppConfig;
import com.dradelio.raapi.structures.RAPacketInfoBlock;
import com.dradelio.standin.BridgeStandIn;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.netbeans.api.progress.ProgressHandle;

/** The handheld's serial line (the stand-in FTDI driver) forwards to the bridge stand-in's text protocol. */
class HandheldTest {

    static BridgeStandIn line;
    static RacomImpl racom;

    @BeforeAll
    static void start() throws Exception {
        line = BridgeTcpTest.bridgeOne();
        racom = (RacomImpl) RacomInterfaceLocator.getInstance();
        // One progress monitor is set for every transfer in this class.
        racom.setProgressMonitor(ProgressHandle.createHandle("handheld"));
    }

    @AfterAll
    static void stop() {
        racom.disconnect(racom.getPrimaryDevice());
        line.stop();
    }

    static RAHHDevice connected() {
        // Exactly one handheld must be listed, so repeated searches must not add it twice.
        List handhelds = (List) racom.findControlDevices().stream().filter(d -> d instanceof RAHHDevice).collect(Collectors.toList());
        assertEquals(1, handhelds.size());
        RAHHDevice rahh = (RAHHDevice) handhelds.get(0);
        if (!rahh.isConnected()) {
            assertTrue(racom.connect(rahh));
        }
        return rahh;
    }

    @Test
    void findsTheHandheldOnceTypedFromItsSerialNumber() {
        // Searching before connected() makes two searches in a row, and the second must still list
        // one handheld.
        racom.findControlDevices();
        RAHHDevice rahh = connected();
        assertEquals("RAH-SMART", rahh.getDeviceType());
        assertEquals("RA Handheld", rahh.getDeviceName());
        assertTrue(rahh.isAvailable());
    }

    /** The C library, to set the stand-in driver's adapter count (RAHH_DEVICES) for this process. */
    interface LibC extends com.sun.jna.Library {
        /**
         * Loads the C library through JNA, so setenv changes this process's environment, where the
         * serial driver reads RAHH_DEVICES.
         */
        LibC INSTANCE = com.sun.jna.Native.load("c", LibC.class);

        int setenv(String name, String value, int overwrite);
    }

    @Test
    void findsEachOfTwoAdaptersOnceAndOpensTheChosenOne() throws Exception {
        BridgeStandIn second = new BridgeStandIn(InetAddress.getByName("127.0.0.3"), "Bridge Three", "00-1A-2B-3C-4D-5F", null);
        second.start();
        // Two adapters are set up for a separate RacomImpl, which leaves the shared instance and
        // its connection untouched.
        LibC.INSTANCE.setenv("RAHH_DEVICES", "2", 1);
        RacomImpl own = new RacomImpl();
        try {
            own.findControlDevices();
            // Two searches still give two handhelds, one per adapter.
            List handhelds = (List) own.findControlDevices().stream().filter(d -> d instanceof RAHHDevice).collect(Collectors.toList());
            assertEquals(2, handhelds.size());
            assertTrue(own.connect((RAHHDevice) handhelds.get(1)));
            line.received.clear();
            // Connecting the second adapter sends commands to Bridge Three only, and the first
            // line stays silent.
            assertTrue(own.sendCommand(5, 2, 4));
            assertEquals(List.of("ro 5", "ch 2", "co 4"), second.received);
            assertEquals(List.of(), line.received);
        } finally {
            own.disconnect(own.getPrimaryDevice());
            // The count goes back to one adapter, so later searches in this class find a single
            // handheld.
            LibC.INSTANCE.setenv("RAHH_DEVICES", "1", 1);
            second.stop();
        }
    }

    @Test
    void sendsCommandsAndTypedTextThenDisconnects() throws Exception {
        RAHHDevice rahh = connected();
        line.received.clear();
        assertTrue(racom.sendCommand(5, 2, 4));
        // Typed text follows the command lines but arrives asynchronously, so the test waits for
        // it.
        new OutWindowTextCallback(null).userEnteredText("st");
        NfcTest.waitFor(() -> line.received.contains("st"));
        assertEquals(List.of("ro 5", "ch 2", "co 4", "st"), line.received);
        racom.disconnect(rahh);
        assertFalse(rahh.isConnected());
    }

    @Test
    void writesAndReadsMemoryWithShortAddressing() throws Exception {
        connected();
        line.received.clear();
        // Two config blocks at 0x1F0, 256 bytes in all.
        EEPROMloc loc = new EEPROMloc(0x1F0, "Config", BridgeWebAppConfig.class, 2);
        TestDevice device = new TestDevice("BRIDGE", Ability.CONTROL_DEVICE_TRANSFER);
        byte[] data = BridgeMemoryTest.random(256, 11);
        device.setData(loc, data);
        racom.uploadDevice(device, loc, TransferOption.CONTROL, new AtomicBoolean());
        assertArrayEquals(data, line.read(0, 0x1F0, 256));
        // Short addressing: EADD carries the high byte and ADD the low byte, so 0x1F0 is EADD 1
        // and ADD 240. EADD 2 follows once the address passes 0x200.
        assertTrue(line.received.containsAll(List.of("EADD 1", "ADD 240", "BWRI 55", "EADD 2")));

        TestDevice readBack = new TestDevice("BRIDGE", Ability.CONTROL_DEVICE_TRANSFER);
        racom.downloadDevice(readBack, loc, TransferOption.CONTROL, new AtomicBoolean());
        assertArrayEquals(data, readBack.data.get(loc));
        // The download reads with bre.
        assertTrue(line.received.contains("bre"));
        // bre answers a whole block; a length that does not fill the last one takes what it wants
        EEPROMloc info = new EEPROMloc(0x2E8, "Info", RAPacketInfoBlock.class, 50);
        // 50 records of the 6-byte RAPacketInfoBlock make 300 bytes from 0x2E8, which are compared
        // with the bridge memory read directly.
        assertArrayEquals(line.read(0, 0x2E8, 300), racom.downloadData(readBack, info, TransferOption.CONTROL, new AtomicBoolean()));
    }
}
