/*
 * Checks that the racom module is wired into its host. The locator and the default Lookup must
 * hand out the same RacomImpl, and the Lookup must also hold a RacomTransferImpl. Device discovery
 * over the RaHid manager must yield one RAMPI and one NfcWand for two attached HID devices, and
 * must mark a detached one unavailable. The ConsoleHost example, run as a separate JVM, must print
 * the device it found. The discovery test changes the shared RaHid manager, so it detaches its
 * devices in a finally block.
 */
package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.RacomInterface;
import com.dradelio.raapi.RacomTransfer;
import com.dradelio.rahid.HidDevice;
import com.dradelio.rahid.RaHid;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

class ModuleLoadTest {

    @Test
    void hostFindsTheModuleThroughTheDefaultLookup() {
        RacomInterface racom = RacomInterfaceLocator.getInstance();
        assertTrue(racom instanceof RacomImpl);
        // The same object, not an equal copy, must come back, so the locator and the Lookup share
        // one registered implementation.
        assertSame(racom, Lookup.getDefault().lookup(RacomInterface.class));
        assertTrue(Lookup.getDefault().lookup(RacomTransfer.class) instanceof RacomTransferImpl);
    }

    @Test
    void findsEachAttachedUsbDeviceOnceAndMarksADetachedOneUnavailable() {
        HidDevice rampi = new HidDevice(0x04D8, 0xF30D, "RAMPI");
        HidDevice wand = new HidDevice(0x0483, 0xD0D0, "STM32 Mass Storage");
        RaHid.getManager().attach(rampi);
        RaHid.getManager().attach(wand);
        try {
            RacomImpl racom = new RacomImpl();
            // The first scan's result is dropped; counting two after a second scan shows that
            // scanning again does not add the same attached devices a second time.
            racom.findControlDevices();
            List devices = racom.findControlDevices();
            assertEquals(2, devices.stream().filter(d -> d instanceof RAMPI || d instanceof NfcWand).count());
            ControlDevice r = (ControlDevice) devices.stream().filter(d -> d instanceof RAMPI).findFirst().get();
            ControlDevice w = (ControlDevice) devices.stream().filter(d -> d instanceof NfcWand).findFirst().get();
            assertEquals("RAMPI", r.getDeviceName());
            // The HID product string is "STM32 Mass Storage" but the name is "RA-NFC", so the name
            // comes from the control device class and not from the HID description.
            assertEquals("RA-NFC", w.getDeviceName());
            assertEquals("USB", ((ControlDeviceImpl) w).getDeviceType());
            assertTrue(r.isAvailable() && w.isAvailable());

            // The objects from the earlier scan are kept and checked again, so a rescan must
            // update the availability of devices already handed out.
            RaHid.getManager().detach(wand);
            racom.findControlDevices();
            assertTrue(r.isAvailable());
            assertFalse(w.isAvailable());
        } finally {
            // Both devices are detached even when an assertion fails part way, so later tests
            // start with an empty manager.
            RaHid.getManager().detach(rampi);
            RaHid.getManager().detach(wand);
        }
    }

    @Test
    void exampleListsTheFoundDevices() throws Exception {
        // A child JVM runs the example with this test's own classpath; the properties make RaHid
        // attach a device named RAUSB and point racom's broadcast and link-local addresses at a
        // loopback address.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Drahid.attach=RAUSB",
                "-Dracom.broadcast.address=127.0.0.2", "-Dracom.linklocal.address=127.0.0.2",
                "com.dradelio.example.ConsoleHost").redirectErrorStream(true).start();
        // Closing the child's standard input means any read of it in ConsoleHost meets end of
        // stream.
        p.getOutputStream().close();
        // Standard error was merged into this stream, and the whole output is read before waitFor,
        // so the child cannot stall on a full pipe.
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).lines().collect(Collectors.joining("\n"));
        assertEquals(0, p.waitFor());
        // The whole output is the failure message, so a failing run shows what ConsoleHost
        // printed.
        assertTrue(out.contains("\n  RA-USB (USBDevice)\n"), out);
    }
}
