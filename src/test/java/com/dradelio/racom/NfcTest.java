/*
 * Exercises NFC tag access through two readers, RAMPI and NfcWand, which racom finds once for the
 * whole class after RampiStandIn and NfcWandStandIn are attached to the RaHid manager. Both
 * readers see the same NfcTag. Tests write its memory array directly and compare reads and writes
 * against it, and its bytes at 0x20 are reset before each test. The static racom, its primary
 * device and the nfc uid kept by RacomTransferBase carry over between tests, so tests disconnect
 * the primary or call connect, which waits until the reader reports the tag's UID. Both readers
 * log to a fresh TestHost.Window, whose text the tests search.
 */
package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.nfc.NFCVInventory;
import com.dradelio.nfc.NFCVLostDevice;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.RAPacketInfoBlock;
import com.dradelio.raapi.structures.RAPacketRoomBlock;
import com.dradelio.rahid.RaHid;
import com.dradelio.standin.NfcTag;
import com.dradelio.standin.NfcWandStandIn;
import com.dradelio.standin.RampiStandIn;
import com.dradelio.util.Raw;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.Lookup;

class NfcTest {

    /**
     * This is the hex form of the eight bytes given to the NfcTag below, which is how a reader
     * reports that tag.
     */
    static final String UID = "E004010203040506";
    static RampiStandIn rampiStandIn = new RampiStandIn();
    static NfcWandStandIn wandStandIn = new NfcWandStandIn();
    static RacomImpl racom;
    static RAMPI rampi;
    static NfcWand wand;
    NfcTag tag = new NfcTag(new byte[]{(byte) 0xE0, 4, 1, 2, 3, 4, 5, 6});
    TestHost.Window window = new TestHost.Window();

    @BeforeAll
    static void attach() {
        RaHid.getManager().attach(rampiStandIn);
        RaHid.getManager().attach(wandStandIn);
        racom = (RacomImpl) RacomInterfaceLocator.getInstance();
        racom.setProgressMonitor(null);
        List devices = racom.findControlDevices();
        rampi = (RAMPI) devices.stream().filter(d -> d instanceof RAMPI).findFirst().get();
        wand = (NfcWand) devices.stream().filter(d -> d instanceof NfcWand).findFirst().get();
    }

    @AfterAll
    static void detach() {
        // This disconnects whichever reader ended up primary, since tests switch between the RAMPI
        // and the wand.
        racom.disconnect(racom.getPrimaryDevice());
        RaHid.getManager().detach(rampiStandIn);
        RaHid.getManager().detach(wandStandIn);
    }

    @BeforeEach
    void tagInField() {
        // Tests overwrite bytes 0x20, 0x21 and 0x27 of this block, so all eight are restored
        // before each test. The tag is also put back in both readers' fields, because some tests
        // take it away.
        System.arraycopy(new byte[]{1, 1, 1, 0, 5, 1, 0, 5}, 0, tag.memory, 0x20, 8);
        rampiStandIn.nfc.tag = tag;
        wandStandIn.nfc.tag = tag;
        // ioLog is static on RAMPI but set per object on the wand.
        RAMPI.ioLog = window;
        wand.ioLog = window;
    }

    /**
     * Polls at most 60 times, 50 ms apart (about three seconds), then asserts once more, so a
     * condition still false at the end fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the call on a thread of its own and returns the milliseconds it took. */
    static long millisOnAnotherThread(java.util.concurrent.Callable<?> call) throws Exception {
        java.util.concurrent.FutureTask<?> task = new java.util.concurrent.FutureTask<>(call);
        long start = System.currentTimeMillis();
        new Thread(task).start();
        task.get();
        return System.currentTimeMillis() - start;
    }

    /**
     * A reader still connected from an earlier test is reused. In both cases the method waits
     * until the reader reports UID, so callers can address the tag at once.
     */
    static ControlDeviceNfc connect(ControlDeviceNfc reader) throws Exception {
        if (!reader.isConnected()) {
            assertTrue(racom.connect(reader));
        }
        waitFor(() -> UID.equals(reader.getCurrentUid()));
        return reader;
    }

    static int count(String text, String part) {
        // With limit -1, split keeps trailing empty pieces, so the number of occurrences is the
        // piece count minus one; for example "aXbX" split on "X" gives "a", "b" and "" for a count
        // of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void publishesATagOnceWhenFoundAndOnceWhenLost() throws Exception {
        for (ControlDeviceNfc reader : new ControlDeviceNfc[]{rampi, wand}) {
            // Each round starts with no primary reader and no remembered uid, so the found event
            // comes from this reader alone.
            racom.disconnect(racom.getPrimaryDevice());
            RacomTransferBase.setNfcUid(null);
            window.text.getBuffer().setLength(0);
            // The lookup is taken before connecting; the found and lost events are published into
            // it.
            Lookup lookup = (Lookup) racom.getLookupAsObject();
            connect(reader);
            waitFor(() -> lookup.lookup(NFCVInventory.class) != null);
            assertEquals(UID, lookup.lookup(NFCVInventory.class).getUid());
            assertEquals(UID, racom.getCurrentNfcId());
            // The pause spans further polls of the reader; a count of exactly one shows that a tag
            // still in the field is not reported again.
            Thread.sleep(1200);
            assertEquals(1, count(window.toString(), "Found Device: " + UID));

            // The tag is removed from both readers, because either of them may be the one polling.
            rampiStandIn.nfc.tag = null;
            wandStandIn.nfc.tag = null;
            waitFor(() -> lookup.lookup(NFCVLostDevice.class) != null);
            assertNull(racom.getCurrentNfcId());
            Thread.sleep(1200);
            assertEquals(1, count(window.toString(), "No tag or frame wait timeout"));
            // The tag is put back so the next reader's round finds it.
            rampiStandIn.nfc.tag = tag;
            wandStandIn.nfc.tag = tag;
        }
    }

    @Test
    void writesAndReadsTagMemoryKeepingNeighbouringBytes() throws Exception {
        connect(rampi);
        byte[] before = tag.memory.clone();
        // BridgeMemoryTest.random gives the same bytes for the same arguments, which the firmware
        // test relies on when it compares an image against a second call.
        byte[] data = BridgeMemoryTest.random(70, 5);
        // The write starts mid-block at 0x45 and ends at 0x8B (0x45 + 70), so the bytes just
        // before and just after must survive the read-modify-write of the partial blocks at each
        // end.
        assertTrue(rampi.putNfcEeprom(0x45, data, data.length, new AtomicBoolean()));
        assertArrayEquals(data, Arrays.copyOfRange(tag.memory, 0x45, 0x45 + 70));
        assertEquals(before[0x44], tag.memory[0x44]);
        assertEquals(before[0x45 + 70], tag.memory[0x45 + 70]);
        assertArrayEquals(Arrays.copyOf(data, 30), rampi.readNfcEeprom(0x45, 30, new AtomicBoolean()));
        // This read runs from 0x7C to 0x8C and so crosses the 32-block boundary at 0x80, with
        // blocks of four bytes.
        assertArrayEquals(Arrays.copyOfRange(tag.memory, 0x7C, 0x8C), rampi.readNfcEeprom(0x7C, 16, new AtomicBoolean()));
        assertArrayEquals(Arrays.copyOfRange(tag.memory, 0x80, 0x88), rampi.readNfcEeprom(0x80, 8, new AtomicBoolean()));
        // a block a few before a 32-block boundary, or on one, is read alone
        assertArrayEquals(Arrays.copyOfRange(tag.memory, 0x78, 0x7C), rampi.readNfcEeprom(0x78, 4, new AtomicBoolean()));
        assertArrayEquals(Arrays.copyOfRange(tag.memory, 0x100, 0x104), rampi.readNfcEeprom(0x100, 4, new AtomicBoolean()));

        // With source NFCInternal, location 0x40 lands at tag address 0x140, as the check of 0x140
        // to 0x160 shows; the info location below has no source set and lands at its own address
        // 0x180.
        TestDevice device = new TestDevice("RCI_4L", Ability.NFC);
        device.nfcUid = UID;
        EEPROMloc loc = new EEPROMloc(0x40, "Block", RAPacketRoomBlock.class, 2);
        loc.setSource(EEPROMSource.NFCInternal);
        byte[] block = BridgeMemoryTest.random(32, 6);
        device.setData(loc, block);
        racom.uploadDevice(device, loc, TransferOption.NFC, new AtomicBoolean());
        assertArrayEquals(block, Arrays.copyOfRange(tag.memory, 0x140, 0x160));
        TestDevice readBack = new TestDevice("RCI_4L", Ability.NFC);
        readBack.nfcUid = UID;
        racom.downloadDevice(readBack, loc, TransferOption.NFC, new AtomicBoolean());
        assertArrayEquals(block, readBack.data.get(loc));

        // an aligned start whose length ends inside a block keeps the rest of that block
        EEPROMloc info = new EEPROMloc(0x180, "Info", RAPacketInfoBlock.class, 1);
        // Six bytes from 0x180 end inside the block 0x184 to 0x187, so the preset 0x5A at 0x186
        // must still be there after the write.
        byte[] six = BridgeMemoryTest.random(6, 7);
        device.setData(info, six);
        tag.memory[0x186] = 0x5A;
        racom.uploadDevice(device, info, TransferOption.NFC, new AtomicBoolean());
        assertArrayEquals(six, Arrays.copyOfRange(tag.memory, 0x180, 0x186));
        assertEquals(0x5A, tag.memory[0x186]);
        racom.downloadDevice(readBack, info, TransferOption.NFC, new AtomicBoolean());
        assertArrayEquals(six, readBack.data.get(info));

        // checkNFC returns the device when its uid matches the tag in the field. It fails with a
        // distinct message for a missing uid, a different uid, and no reader seeing a tag.
        assertSame(device, rampi.checkNFC(device));
        device.nfcUid = null;
        assertEquals("NFC uniquie id not set", assertThrows(TransferFailException.class, () -> rampi.checkNFC(device)).getMessage());
        device.nfcUid = "E0040102030405FF";
        assertEquals("Wrong NFC Device", assertThrows(TransferFailException.class, () -> rampi.checkNFC(device)).getMessage());
        // Clearing the remembered uid and disconnecting the RAMPI leaves the unconnected wand with
        // no tag to report.
        RacomTransferBase.setNfcUid(null);
        racom.disconnect(rampi);
        device.nfcUid = UID;
        assertEquals("No NFC Device", assertThrows(TransferFailException.class, () -> wand.checkNFC(device)).getMessage());

        connect(wand);
        // An odd start address and a three-byte length check the wand's partial-block write on its
        // own path.
        wand.uploadEEProm(device, 0x201, new byte[]{9, 8, 7}, 3, new AtomicBoolean());
        assertArrayEquals(new byte[]{9, 8, 7}, Arrays.copyOfRange(tag.memory, 0x201, 0x204));
    }

    @Test
    void reportsTheNfcDeviceOnlineFromItsInfoBlock() throws Exception {
        racom.disconnect(racom.getPrimaryDevice());
        TestDevice device = new TestDevice("RCI_4L", Ability.NFC);
        device.nfcUid = UID;
        // With no reader connected, the status reports that there is no NFC link before any tag
        // data is looked at.
        assertEquals("No Nfc Comms.", racom.getDeviceOnline(device).getStatusMessage());
        connect(rampi);
        assertEquals("Detected Version 1.0.5", racom.getDeviceOnline(device).getStatusMessage());
        // For a device of another type, the status names the type read from the tag, not the
        // device's own type.
        TestDevice other = new TestDevice("RCI_7M", Ability.NFC);
        other.nfcUid = UID;
        assertEquals("Wrong Type RCI_4L", racom.getDeviceOnline(other).getStatusMessage());
        // Setting both type bytes to 0xFF makes the info block unreadable as a device, which is
        // reported as corrupted.
        tag.memory[0x20] = (byte) 0xFF;
        tag.memory[0x21] = (byte) 0xFF;
        assertEquals("Corrupted Device", racom.getDeviceOnline(device).getStatusMessage());
    }

    @Test
    void wandRefusesAReaderThatAnswersWrongAndGivesUpOnWritesItRefuses() throws Exception {
        racom.disconnect(racom.getPrimaryDevice());
        AtomicBoolean garbleAll = new AtomicBoolean(true);
        // This wand sends back a reply whose first byte is 0x80. garbleAll decides whether every
        // request gets it or only the matching ones.
        NfcWandStandIn noisy = new NfcWandStandIn() {
            @Override
            protected void received(byte report, byte[] data) {
                // a reply whose error-flags byte is set: to everything, or only to block writes
                if (garbleAll.get() || data.length > 3 && data[0] == 4 && data[3] == 0x21) {
                    reply(7, new byte[]{(byte) 0x80, 4, 0, 0, 0, 1});
                } else {
                    super.received(report, data);
                }
            }
        };
        noisy.nfc.tag = tag;
        // The wand object found at setup now talks to the noisy device, because only that device
        // is attached under the same identity.
        RaHid.getManager().detach(wandStandIn);
        RaHid.getManager().attach(noisy);
        try {
            // While every reply is flagged, connect must fail. Once only matching requests are
            // flagged, connect succeeds and the failure shows up in the write.
            assertFalse(racom.connect(wand));
            garbleAll.set(false);
            assertTrue(racom.connect(wand));
            // The preemptive timeout fails the test if refused writes are retried without end
            // instead of ending in TransferFailException.
            assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> assertThrows(TransferFailException.class,
                    () -> wand.putNfcEeprom(0x40, new byte[4], 4, new AtomicBoolean())));
        } finally {
            // The normal wand is put back even on failure, because later tests use the shared wand
            // object.
            racom.disconnect(wand);
            RaHid.getManager().detach(noisy);
            RaHid.getManager().attach(wandStandIn);
        }

        connect(wand);
        // With the interrupt flag already set, the write must give up and return false and leave
        // the flag set.
        Thread.currentThread().interrupt();
        try {
            assertFalse(wand.putNfcEeprom(0x40, new byte[4], 4, new AtomicBoolean()));
            assertTrue(Thread.interrupted());
        } finally {
            // The flag is cleared whatever happened, so it cannot cut short waits in later tests.
            Thread.interrupted();
            racom.disconnect(wand);
        }
    }

    /**
     * Writes a firmware text file with "##" header lines, any extra header lines, a start address
     * of 512, 32 bytes in hex from seed 8, and a "=DLY=" closing line. Each call in the same
     * directory replaces dimmer.fw.
     */
    static File firmwareFile(Path dir, String type, String... extra) throws Exception {
        List<String> lines = new ArrayList<>(List.of("##NAME=dimmer", "##TYPE=" + type, "##TYPENAME=RCI_4L", "##LENGTH=32"));
        lines.addAll(List.of(extra));
        lines.add("S=512");
        lines.add(Raw.ByteArrayTohexString(BridgeMemoryTest.random(32, 8)));
        lines.add("=DLY=");
        File file = dir.resolve("dimmer.fw").toFile();
        Files.write(file.toPath(), lines);
        return file;
    }

    /**
     * The reason for an upgrade failure is carried by the cause of the TransferFailException, not
     * by its own message.
     */
    static String failure(Exception e) {
        return e.getCause().getMessage();
    }

    @Test
    void upgradesAnNfcDeviceAfterCheckingTypeAndBootloader(@TempDir Path dir) throws Exception {
        TestDevice device = new TestDevice("RCI_4L", Ability.NFC);
        connect(rampi);
        // Because of the S=512 line, the image lands at tag addresses 512 to 544.
        rampi.upgradeNfcDevice(device, firmwareFile(dir, "1:1"), new AtomicBoolean());
        assertArrayEquals(BridgeMemoryTest.random(32, 8), Arrays.copyOfRange(tag.memory, 512, 544));
        assertEquals(1, tag.memory[0x11]);

        // A file for type "3:1" is refused for this device, and the message names the type on each
        // side.
        assertTrue(failure(assertThrows(TransferFailException.class,
                () -> rampi.upgradeNfcDevice(device, firmwareFile(dir, "3:1"), new AtomicBoolean()))).startsWith("Wrong Device Type RSR_DMX != 1:1"));
        // A RASOFTREQ header above what is installed stops the upgrade before anything is sent.
        assertEquals("Rasoft Pro version is not high enough to perform upgrade", failure(assertThrows(TransferFailException.class,
                () -> rampi.upgradeNfcDevice(device, firmwareFile(dir, "1:1", "##RASOFTREQ=2.0.0"), new AtomicBoolean()))));
        // Byte 0x27 at 2 is refused as a bootloader too old; it is set back to 5 so the next case
        // gets past that check.
        tag.memory[0x27] = 2;
        assertEquals("The bootloader version is not high enough to be upgraded", failure(assertThrows(TransferFailException.class,
                () -> rampi.upgradeNfcDevice(device, firmwareFile(dir, "1:1"), new AtomicBoolean()))));
        tag.memory[0x27] = 5;
        // The tag then reports a failed result, which the upgrade turns into a BADCRC message.
        tag.firmwareResult = 2;
        assertEquals("Firmware failed to process on device: BADCRC", failure(assertThrows(TransferFailException.class,
                () -> rampi.upgradeNfcDevice(device, firmwareFile(dir, "1:1"), new AtomicBoolean()))));

        // The result is set back to success, and the image area is cleared so the wand's upgrade
        // can be seen to write it again.
        tag.firmwareResult = 1;
        Arrays.fill(tag.memory, 512, 544, (byte) 0);
        connect(wand);
        wand.upgradeNfcDevice(device, firmwareFile(dir, "1:1"), new AtomicBoolean());
        assertArrayEquals(BridgeMemoryTest.random(32, 8), Arrays.copyOfRange(tag.memory, 512, 544));
    }

    @Test
    void infoCommandPrintsTheTagsVersionsAndAddress() throws Exception {
        connect(rampi);
        // These 14 bytes at 0x40 feed the printed address; the room 300 matches 44 + 256 × 1 from
        // the bytes at 0x4B and 0x4C, and the channel is 7 from 0x4D.
        System.arraycopy(new byte[]{6, 5, 4, 3, 2, 1, 4, (byte) 0xE0, 2, 9, 0, 44, 1, 7}, 0, tag.memory, 0x40, 14);
        new RampiInputCallback(rampi).userEnteredText("info");
        String out = window.toString();
        assertTrue(out.contains("NFC Bootloader Version 1.0.5"), out);
        assertTrue(out.contains("NFC Device Version 1.0.5"));
        assertTrue(out.contains("NFC Device Type 1, SubType 1, Translated RCI_4L"));
        assertTrue(out.contains("NFC Device UID E004010203040506"));
        assertTrue(out.contains("NFC Device Room 300"));
        assertTrue(out.contains("NFC Device Channel 7"));
    }
}
