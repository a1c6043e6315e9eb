/*
 * Tests RAMPI as the primary control device over one attached RampiStandIn. The tests cover
 * connect and disconnect, turning racom's scene, level and command calls into radio frames,
 * publishing heard radio words, house ids, typed console commands, wireless memory writes and the
 * device's own firmware upgrade. The stick records each frame it receives, and frames() renders
 * the first five bytes of each as room, channel, instruction, data and subdata. Before each test
 * the RAMPI is reconnected if an earlier test left it disconnected, its log goes to a fresh window
 * and the recorded frames are cleared.
 */
package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.action.RAction;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.DeviceSegmentUpload;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.MultiDataInterface;
import com.dradelio.raapi.structures.RAPacketInfoBlock;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.rahid.RaHid;
import com.dradelio.standin.RampiStandIn;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.Lookup;

class RampiTest {

    static RampiStandIn stick = new RampiStandIn();
    static RacomImpl racom;
    static RAMPI rampi;
    TestHost.Window window = new TestHost.Window();

    @BeforeAll
    static void attach() {
        RaHid.getManager().attach(stick);
        racom = (RacomImpl) RacomInterfaceLocator.getInstance();
        racom.setProgressMonitor(null);
        rampi = (RAMPI) racom.findControlDevices().stream().filter(d -> d instanceof RAMPI).findFirst().get();
    }

    @AfterAll
    static void detach() {
        racom.disconnect(rampi);
        RaHid.getManager().detach(stick);
    }

    @BeforeEach
    void connect() {
        // The restart and disconnect tests leave the device disconnected, so each test connects
        // again here when needed.
        if (!rampi.isConnected()) {
            assertTrue(racom.connect(rampi));
        }
        RAMPI.ioLog = window;
        stick.frames.clear();
    }

    @AfterEach
    void houseClosed() {
        // TestHost.house is static, so it is cleared so that a house set in one test is not seen
        // by the next.
        TestHost.house = null;
    }

    static List<String> frames() {
        return stick.frames.stream().map(f -> f[0] + "," + f[1] + "," + f[2] + "," + f[3] + "," + f[4]).collect(Collectors.toList());
    }

    @Test
    void connectsAsPrimaryAndDisconnectClosesTheDevice() throws Exception {
        assertSame(rampi, racom.getPrimaryDevice());
        assertTrue(HidConnector.isOpen());
        // a transfer on another thread holds the readers' lock across the disconnect
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> unlock = new AtomicReference<>();
        // The latches fix the order: the lock is taken, then disconnect runs while it is held,
        // then the thread is released. An IllegalMonitorStateException from unlock would mean the
        // lock no longer belonged to this thread after the disconnect; it is stored and fails the
        // check.
        Thread transfer = new Thread(() -> {
            RAMPI.lockReaders.lock();
            try {
                held.countDown();
                done.await();
            } catch (InterruptedException ex) {
                // ends the transfer
            } finally {
                try {
                    RAMPI.lockReaders.unlock();
                } catch (IllegalMonitorStateException ex) {
                    unlock.set(ex);
                }
            }
        });
        transfer.start();
        held.await();
        racom.disconnect(rampi);
        done.countDown();
        transfer.join();
        assertNull(unlock.get());
        assertFalse(HidConnector.isOpen());
        assertNull(racom.getPrimaryDevice());

        // connected again by itself, it is no primary and no version is read from one
        assertTrue(rampi.connect());
        assertNull(racom.getCommDeviceVersion());
        // This connection was made without racom, so it is closed through racom to leave the state
        // the next test's setup expects.
        racom.disconnect(rampi);
    }

    @Test
    void sendsCommandsAsRadioFrames() throws Exception {
        // Traced against the expected frames: scene 1 is instruction 3 and scene 0 is instruction
        // 0. A level of 128 with no second value is instruction 12 with data 128. Command 15 is
        // instruction 15. A level of 99 with 3 is instruction 52 with data 3 and subdata 99.
        assertTrue(racom.sendScene(5, 2, 1));
        assertTrue(racom.sendScene(5, 2, 0));
        assertTrue(racom.sendLevel(5, 2, 128, null));
        assertTrue(racom.sendCommand(5, 2, 15));
        assertTrue(racom.sendLevel(5, 2, 99, 3));
        assertEquals(List.of("5,2,3,0,0", "5,2,0,0,0", "5,2,12,128,0", "5,2,15,0,0", "5,2,52,3,99"), frames());
        assertTrue(window.toString().contains("Send Room:5 Channel:2 Instruction:3 Data:0 SubData:0"));
    }

    @Test
    void publishesAHeardRadioWord() throws Exception {
        // The stick hears room 7, channel 3, command 4. The loop polls for up to two seconds (40 ×
        // 50 ms) until the lookup holds an RAction and the log shows it was received.
        stick.hear(7, 3, (byte) 4);
        Lookup lookup = (Lookup) racom.getLookupAsObject();
        RAction action = null;
        for (int i = 0; i < 40 && (action == null || !window.toString().contains("Recv: ")); i++) {
            Thread.sleep(50);
            action = lookup.lookup(RAction.class);
        }
        assertEquals(List.of(7, 3, 4), List.of(action.getRoom(), action.getChannel(), action.getCommand()));
        assertTrue(window.toString().contains("Recv: "));
    }

    @Test
    void setsTheHouseAndForgetsItWhenRefused() throws Exception {
        // checkHouseId sends the host's house 9, unit 2 to the stick and remembers 9;
        // updateHouseNumber then sends a new pair straight away.
        TestHost.house = TestHost.house(9, 2);
        rampi.checkHouseId();
        assertEquals(List.of(9, 2), List.of(stick.house, stick.unit));
        assertEquals(9, rampi.currentHouse);
        racom.updateHouseNumber(11, 3);
        assertEquals(List.of(11, 3), List.of(stick.house, stick.unit));

        // After the disconnect, setting a house fails, and the device drops its remembered house
        // and extended house instead of keeping stale values.
        racom.disconnect(rampi);
        rampi.setHouseID(12, 1);
        assertNull(rampi.currentHouse);
        assertNull(rampi.currentExtendedHouse);
    }

    @Test
    void handlesTypedCommands() throws Exception {
        RampiInputCallback typed = new RampiInputCallback(rampi);
        // Empty input prints the RAMPI version.
        typed.userEnteredText("");
        assertTrue(window.toString().contains("RAMPI Version: 1.0."));
        // A send line becomes one frame. A write to room 0 is refused and only logged. writehouse
        // sends instruction 11 with data 5 and subdata 10, the same value-then-address layout the
        // wireless writes use.
        typed.userEnteredText("send,5,2,49,0,2");
        typed.userEnteredText("write,0,1,10,5");
        typed.userEnteredText("writehouse,0,1,10,5");
        assertEquals(List.of("5,2,4,0,0", "0,1,11,5,10"), frames());
        assertTrue(window.toString().contains("Writing room 0 disallowed"));
        typed.userEnteredText("arcb 1,2");
        assertTrue(window.toString().contains("Mod Index 01 Rec Gain 02"));
        typed.userEnteredText("bogus");
        assertTrue(window.toString().contains("Format: send,room,channel,instruction,data,subdata"));

        // restart must reach the stick once and leave the device disconnected; the next test's
        // setup connects it again.
        int restarts = stick.restarts;
        typed.userEnteredText("restart");
        assertEquals(restarts + 1, stick.restarts);
        assertFalse(rampi.isConnected());
        Thread.sleep(500);
    }

    /** A structure of which only one byte counts while inactive. */
    static class Multi extends RaStructure implements MultiDataInterface {
        /**
         * When inactive, only the byte at getActiveByte (index 1) is written.
         */
        final boolean active;

        Multi(boolean active, byte... data) {
            this.active = active;
            setData(data);
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public int getActiveByte() {
            return 1;
        }
    }

    /** A device whose block is sent as maps of two bytes behind a control byte at 100. */
    static class Segmented extends TestDevice implements DeviceSegmentUpload {
        /**
         * getData returns these structures by index, one per repetition of the location.
         */
        final List<RaStructure> maps = new ArrayList<>();

        Segmented() {
            super("DIMMER", Ability.WIRELESS);
        }

        @Override
        public RaStructure getData(com.dradelio.raapi.TransferLocation location, int index, boolean create) {
            return maps.get(index);
        }

        @Override
        public int segmentUseForEEProm(String description) {
            return 100;
        }

        @Override
        public int segmentBufferSize() {
            return 2;
        }
    }

    @Test
    void writesWirelessMemory() throws Exception {
        // Each byte is sent as instruction 11 with the value as data and the address as subdata: 1
        // to 10 and 2 to 11. The whole run appears twice.
        assertTrue(rampi.uploadWirelessEEProm(5, 2, 10, new byte[]{1, 2}, new AtomicBoolean()));
        assertEquals(List.of("5,2,11,1,10", "5,2,11,2,11", "5,2,11,1,10", "5,2,11,2,11"), frames());
        // Room and channel limits are checked, giving an IOException with these messages.
        assertEquals("Room must be less than 256", assertThrows(IOException.class,
                () -> rampi.uploadWirelessEEProm(256, 2, 10, new byte[]{1}, new AtomicBoolean())).getMessage());
        assertEquals("Channel must be less than 16", assertThrows(IOException.class,
                () -> rampi.uploadWirelessEEProm(5, 16, 10, new byte[]{1}, new AtomicBoolean())).getMessage());

        stick.frames.clear();
        EEPROMloc loc = new EEPROMloc(20, "Info", RAPacketInfoBlock.class, 1);
        TestDevice plain = new TestDevice("DIMMER", Ability.WIRELESS) {
            @Override
            public RaStructure getData(com.dradelio.raapi.TransferLocation location, int index, boolean create) {
                return new Multi(false, (byte) 7, (byte) 8, (byte) 9);
            }
        };
        plain.at(5, 2);
        racom.uploadDevice(plain, loc, TransferOption.WIRELESS, new AtomicBoolean());
        // Traced: the inactive structure sends only byte index 1, value 8, at address 20 + 1 = 21,
        // and skips 7 and 9.
        assertEquals(List.of("5,2,11,8,21"), frames());

        stick.frames.clear();
        Segmented segmented = new Segmented();
        segmented.at(6, 1);
        segmented.maps.add(new Multi(true, (byte) 3, (byte) 4));
        segmented.maps.add(new Multi(false, (byte) 5, (byte) 6));
        racom.uploadDevice(segmented, new EEPROMloc(0, "Maps", RAPacketInfoBlock.class, 2), TransferOption.WIRELESS, new AtomicBoolean());
        // The active first map writes 3 and 4 to 101 and 102, just after the control byte at 100.
        // Only two more writes to 100 follow, and the inactive second map's 5 and 6 never appear.
        assertEquals(List.of("6,1,11,3,101", "6,1,11,4,102", "6,1,11,128,100", "6,1,11,65,100"), frames());
    }

    @Test
    void upgradesItsOwnFirmware(@TempDir Path dir) throws Exception {
        // The image is split into two 32-byte records at 0x100 and 0x120; ByteArrayTohexString
        // takes 32 bytes from offset at.
        List<String> lines = new ArrayList<>(List.of("##NAME=rampi", "##TYPE=10:1", "##TYPENAME=RAMPI", "##LENGTH=64"));
        byte[] image = BridgeMemoryTest.random(64, 9);
        for (int at = 0; at < 64; at += 32) {
            lines.add("S=" + (0x100 + at));
            lines.add(com.dradelio.util.Raw.ByteArrayTohexString(image, 32, at));
        }
        lines.add("=DLY=");
        File file = dir.resolve("rampi.fw").toFile();
        Files.write(file.toPath(), lines);
        // A third version byte of 4 is refused with the required version named; 5 lets the upgrade
        // run.
        stick.version[2] = 4;
        assertEquals("This version of RAMPI can not be upgraded. (1.0.5 Required)",
                assertThrows(IOException.class, () -> rampi.upgradeSelf(file, new AtomicBoolean())).getMessage());
        stick.version[2] = 5;
        byte[] before = rampi.getCommsVersion();

        // Each round must write the image to 0x100 to 0x140 and leave the device connected with a
        // third version byte one higher. The second round shows that an upgrade also works from an
        // already upgraded state.
        for (int round = 1; round <= 2; round++) {
            rampi.upgradeSelf(file, new AtomicBoolean());
            assertArrayEquals(image, java.util.Arrays.copyOfRange(stick.eeprom, 0x100, 0x140));
            assertTrue(rampi.isConnected());
            assertEquals(before[2] + round, rampi.getCommsVersion()[2]);
        }
    }
}
