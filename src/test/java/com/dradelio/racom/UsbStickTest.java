/*
 * Drives USBDevice through RacomImpl with a UsbStickStandIn attached to the RaHid manager. The
 * stick is attached once and its USBDevice is picked from findControlDevices, and before each test
 * the device is reconnected if an earlier test left it disconnected. The stick's log of received
 * text lines is cleared each time, so every test checks only its own lines. TestHost.house is
 * static and shared, so tests that set it put it back to null.
 */
package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.RAPacketInfoBlock;
import com.dradelio.rahid.RaHid;
import com.dradelio.standin.UsbStickStandIn;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.netbeans.api.progress.ProgressHandle;

class UsbStickTest {

    /**
     * Created at class load so that attach() can put it on the bus before any device lookup.
     */
    static UsbStickStandIn stick = new UsbStickStandIn();
    static RacomImpl racom;
    static USBDevice usb;

    @BeforeAll
    static void attach() {
        // The stick has to be on the bus before findControlDevices, or no USBDevice is found and
        // get() throws NoSuchElementException.
        RaHid.getManager().attach(stick);
        racom = (RacomImpl) RacomInterfaceLocator.getInstance();
        racom.setProgressMonitor(ProgressHandle.createHandle("usb"));
        usb = (USBDevice) racom.findControlDevices().stream().filter(d -> d instanceof USBDevice).findFirst().get();
    }

    @AfterAll
    static void detach() {
        // The house is cleared so other test classes do not find this one still open.
        TestHost.house = null;
        racom.disconnect(usb);
        RaHid.getManager().detach(stick);
    }

    @BeforeEach
    void connect() {
        // connectSwitchesTheStickOnAndDisconnectOff ends with the device disconnected, so the next
        // test reconnects here.
        if (!usb.isConnected()) {
            assertTrue(racom.connect(usb));
        }
        stick.text.received.clear();
    }

    @Test
    void connectSwitchesTheStickOnAndDisconnectOff() {
        assertTrue(stick.on);
        assertSame(usb, racom.getPrimaryDevice());
        racom.disconnect(usb);
        assertFalse(stick.on);
        assertFalse(HidConnector.isOpen());

        // with the stick unplugged no device can be connected: a command and a read fail
        RaHid.getManager().detach(stick);
        try {
            assertFalse(racom.sendCommand(5, 2, 4));
            TestDevice device = new TestDevice("BRIDGE", Ability.CONTROL_DEVICE_TRANSFER);
            EEPROMloc loc = new EEPROMloc(0, "Info", RAPacketInfoBlock.class, 1);
            assertThrows(TransferFailException.class, () -> racom.downloadDevice(device, loc, TransferOption.CONTROL, new AtomicBoolean()));
            assertNull(device.imported);
        } finally {
            // The stick is reattached in finally so that later tests can connect again.
            RaHid.getManager().attach(stick);
        }
    }

    @Test
    void sendsCommandsAndNeedsEchoAndOk() {
        // Room 700 is 2 × 256 + 188, and the expected line "ro 188,2" gives the low byte first,
        // then the high byte.
        assertTrue(racom.sendCommand(700, 3, 4));
        assertTrue(racom.sendScene(700, 3, 2));
        assertTrue(racom.sendLevel(700, 3, 128, null));
        // One room and one channel line come first, then one line per command, in the order the
        // calls were made.
        assertEquals(List.of("ro 188,2", "ch 3", "co 4", "sc 2", "lev 128"), stick.text.received);
    }

    @Test
    void sendsTheHouseAndForgetsARefusedOne() {
        TestHost.house = TestHost.house(7, 0);
        usb.checkHouseId();
        // The second check with an unchanged house is expected to send nothing, so only one "ho 7"
        // appears.
        usb.checkHouseId();
        assertEquals(List.of("ho 7"), stick.text.received);
        assertEquals(7, ((ControlDeviceImpl) usb).currentHouse);
        // For house 300 the test expects currentHouse to be cleared, as for a house that was
        // refused.
        TestHost.house = TestHost.house(300, 0);
        usb.checkHouseId();
        assertNull(((ControlDeviceImpl) usb).currentHouse);
        TestHost.house = null;
    }

    @Test
    void typedTextGoesToTheStick() throws Exception {
        new OutWindowTextCallback(null).userEnteredText("st");
        // The test polls until the line arrives instead of checking received right away.
        NfcTest.waitFor(() -> stick.text.received.contains("st"));
    }

    @Test
    void writesWirelessMemoryAddressThenData() throws Exception {
        EEPROMloc loc = new EEPROMloc(20, "Info", RAPacketInfoBlock.class, 1);
        TestDevice device = new TestDevice("DIMMER", Ability.WIRELESS).at(5, 2);
        byte[] data = {1, 2, 3, 4, 5, 6};
        device.setData(loc, data);
        racom.uploadDevice(device, loc, TransferOption.WIRELESS, new AtomicBoolean());
        assertArrayEquals(data, Arrays.copyOfRange(stick.text.wirelessMemory(5, 2), 20, 26));
        // Each data line follows its address line; only the first and last pairs (addresses 20 and
        // 25) are checked.
        assertTrue(stick.text.received.containsAll(List.of("ADD: 20", "DA: 1", "ADD: 25", "DA: 6")));
        // a block running past the memory's last address, 255, fails instead of wrapping to 0
        EEPROMloc end = new EEPROMloc(253, "End", RAPacketInfoBlock.class, 1);
        device.setData(end, data);
        assertThrows(TransferFailException.class, () -> racom.uploadDevice(device, end, TransferOption.WIRELESS, new AtomicBoolean()));
        // Address 0 still holds 0, so nothing from the failed block wrapped around.
        assertEquals(0, stick.text.wirelessMemory(5, 2)[0]);
    }
}
