package com.dradelio.racom;

import static org.junit.jupiter.api.Assertions.*;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.DeviceStatusType;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.EthernetDevice;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.BridgeWebAppConfig;
import com.dradelio.raapi.structures.RAPacketInfoBlock;
import com.dradelio.standin.BridgeStandIn;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.api.progress.ProgressHandle;

class BridgeMemoryTest {

    static BridgeStandIn bridge;
    static RacomImpl racom;

    @BeforeAll
    static void startBridge() throws Exception {
        bridge = BridgeTcpTest.bridgeOne();
        racom = (RacomImpl) RacomInterfaceLocator.getInstance();
    }

    @AfterAll
    static void stopBridge() {
        // Drops the primary connection before stopping the bridge, so the shared RacomImpl is not
        // left holding a device whose bridge is gone.
        racom.disconnect(racom.getPrimaryDevice());
        bridge.stop();
    }

    /**
     * Seeded, so a given seed yields the same bytes on every run.
     */
    static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void writesAndReadsDeviceMemoryOverTextAndUdp() throws Exception {
        // Two BridgeWebAppConfig blocks at 0x1F0, which make the 256 bytes that the image below
        // fills and the reads check.
        EEPROMloc loc = new EEPROMloc(0x1F0, "Config", BridgeWebAppConfig.class, 2);
        TestDevice device = new TestDevice("BRIDGE", Ability.CONTROL_DEVICE_TRANSFER);
        racom.setProgressMonitor(ProgressHandle.createHandle("transfer"));
        // The same round runs first over the text protocol, then with the bridge's UDP side
        // answering.
        for (boolean udp : new boolean[]{false, true}) {
            BridgeTcpTest.reconnect(bridge, udp);
            bridge.received.clear();
            // The info block is placed at address 0 on the External source. It is checked with
            // bridge.read's first argument set to 1, while the config at 0x1F0 is checked with 0.
            EEPROMloc low = new EEPROMloc(0, "Info", RAPacketInfoBlock.class, 1);
            low.setSource(EEPROMSource.External);
            // Each pass uses different seeds, so data left over from the text pass cannot satisfy
            // the UDP pass's checks.
            byte[] info = random(6, udp ? 4 : 3);
            device.setData(low, info);
            racom.uploadDevice(device, low, TransferOption.CONTROL, new AtomicBoolean());
            assertArrayEquals(info, bridge.read(1, 0, 6));
            byte[] image = random(256, udp ? 2 : 1);
            device.setData(loc, image);
            racom.uploadDevice(device, loc, TransferOption.CONTROL, new AtomicBoolean());
            assertArrayEquals(image, bridge.read(0, 0x1F0, 256));

            TestDevice readBack = new TestDevice("BRIDGE", Ability.CONTROL_DEVICE_TRANSFER);
            // a wired device's report arriving amid the data lines is not taken as data
            bridge.interjection = udp ? null : "*0500013412,00,100101010203";
            // A null option leaves downloadDevice to choose the link. readBack.imported must then
            // be the very same loc object.
            racom.downloadDevice(readBack, loc, null, new AtomicBoolean());
            assertArrayEquals(image, readBack.data.get(loc));
            assertSame(loc, readBack.imported);
            // Each pass must leave its own trace: UDP M only when UDP answers, and BWRI 55,0 only
            // over text.
            assertEquals(udp, bridge.received.contains("UDP M"));
            assertEquals(!udp, bridge.received.contains("BWRI 55,0"));
        }
        // Some transfer reported progress, because a monitor was set before the loop.
        assertTrue(Racom.currentProgress > 0);
    }

    @Test
    void readsTheWebConfigAndItsMacAddress() throws Exception {
        TCPControlDeviceImpl tcp = BridgeTcpTest.reconnect(bridge, true);
        tcp.updateBridgeWebAppCache();
        // The cached MAC comes back in lower case, unlike the upper-case form bridgeOne gave the
        // bridge. The cached config is 128 bytes.
        assertEquals("00-1a-2b-3c-4d-5e", tcp.getDiscoveredMacAddress());
        assertEquals(128, tcp.getBridgeWebConfigCache().getData().length);

        // A bare UDPDevice that is given only the bridge's address reads the same config by
        // itself.
        UDPDevice udp = new UDPDevice();
        udp.setAddress(InetAddress.getByName("127.0.0.2"));
        assertEquals(0x60, udp.getBridgeWebConfig().getData()[0]);
        assertEquals(0x5E, udp.getBridgeWebConfig().getData()[51]);
    }

    /** An Intel HEX record: length, address, type, data and the checksum that makes them add to 0. */
    static byte[] record(int type, int address, byte[] data) {
        byte[] rec = new byte[data.length + 5];
        rec[0] = (byte) data.length;
        rec[1] = (byte) (address >> 8);
        rec[2] = (byte) address;
        rec[3] = (byte) type;
        System.arraycopy(data, 0, rec, 4, data.length);
        // The checksum byte starts at 0 and subtracts every earlier byte. For example, record(0,
        // 0x400, {0xAA}) gives 01 04 00 00 AA 51, and 01+04+00+00+AA+51 = 0x100, which is 0 modulo
        // 256.
        for (int i = 0; i < rec.length - 1; i++) {
            rec[rec.length - 1] -= rec[i];
        }
        return rec;
    }

    /** Intel HEX records of 16 bytes from 0x400, every third one masked with "$", and the file checksum. */
    static List<String> firmware(byte[] image) {
        List<String> lines = new ArrayList<>();
        // The masks are drawn from PseudoRandom after this call with a fixed argument: one draw
        // per byte of a masked line, in line order.
        PseudoRandom.next(-943.0f);
        int sum = 0;
        // One record per 16 bytes, starting at 0x400. A final partial chunk makes a shorter
        // record.
        for (int r = 0; r * 16 < image.length; r++) {
            byte[] rec = record(0, 0x400 + r * 16, java.util.Arrays.copyOfRange(image, r * 16, Math.min(image.length, r * 16 + 16)));
            boolean masked = r % 3 == 0;
            StringBuilder line = new StringBuilder(masked ? "$" : ":");
            for (byte b : rec) {
                // The file sum adds each byte before masking, so masking leaves it unchanged.
                sum += b & 0xff;
                line.append(String.format("%02X", (masked ? b ^ (int) (PseudoRandom.next() * 255.0f) : b) & 0xff));
            }
            lines.add(line.toString());
        }
        // The end-of-file record's bytes 00 00 00 01 FF add 1 + 0xFF to the sum. The total goes on
        // the last line in hex.
        lines.add(":00000001FF");
        sum += 1 + 0xFF;
        lines.add(String.format("#CS=%X", sum));
        return lines;
    }

    @Test
    void upgradesTheBridgeFirmware(@TempDir Path dir) throws Exception {
        TCPControlDeviceImpl tcp = BridgeTcpTest.reconnect(bridge, true);
        racom.setProgressMonitor(null);
        // 60 records of 16 bytes, 960 bytes in all.
        byte[] image = random(60 * 16, 3);
        File file = dir.resolve("bridge.hex").toFile();
        List<String> lines = firmware(image);
        // A trailing empty line is written, and the upgrade must accept it.
        lines.add("");
        Files.write(file.toPath(), lines);
        tcp.upgradeSelf(file, new AtomicBoolean());

        // The image lands at 0x4080. The header at 0x4040 holds the image length in bytes 4 to 6,
        // low byte first. Bytes 7 and 8 hold a 16-bit value that brings the image's byte sum to 0
        // modulo 0x10000.
        assertArrayEquals(image, bridge.read(0, 0x4080, image.length));
        byte[] header = bridge.read(0, 0x4040, 9);
        assertEquals(image.length, (header[4] & 0xff) | (header[5] & 0xff) << 8 | (header[6] & 0xff) << 16);
        int sum = 0;
        for (byte b : image) {
            sum += b & 0xff;
        }
        assertEquals(0, (sum + ((header[7] & 0xff) | (header[8] & 0xff) << 8)) % 0x10000);
        // The upgrade ends by sending the reset line to the bridge.
        assertTrue(bridge.received.contains("RESET 170"));

        List<String> bad = firmware(image);
        bad.set(1, bad.get(1).substring(0, 40) + "00");
        Files.write(file.toPath(), bad);
        assertEquals("Invalid line checksum", assertThrows(IOException.class, () -> tcp.upgradeSelf(file, new AtomicBoolean())).getMessage());
        // A valid file of 40 records, 640 bytes, must be refused as too short, while the 960-byte
        // one above was accepted.
        Files.write(file.toPath(), firmware(random(40 * 16, 4)));
        assertEquals("Firmware file too short", assertThrows(IOException.class, () -> tcp.upgradeSelf(file, new AtomicBoolean())).getMessage());
    }

    @Test
    void controlTransferDeviceIsOnlineWhileThePrimaryIsConnected() throws Exception {
        TestDevice device = new TestDevice("BRIDGE", Ability.CONTROL_DEVICE_TRANSFER);
        BridgeTcpTest.reconnect(bridge, true);
        // While the primary is connected, a control-transfer device reports as directly connected
        // with the bridge's version 2.4.1.
        assertEquals("Directly Connected", racom.getDeviceOnline(device).getStatusMessage());
        assertArrayEquals(new byte[]{2, 4, 1}, racom.getDeviceOnline(device).getVersion());
        // Disconnecting the primary device directly, rather than through racom.disconnect, must
        // still turn the device offline.
        racom.getPrimaryDevice().disconnect();
        assertEquals(DeviceStatusType.OFFLINE, racom.getDeviceOnline(device).getStatus());
        assertEquals("Not Connected", racom.getDeviceOnline(device).getStatusMessage());

        // a device of the disconnected primary bridge has it connected again, with no one to ask
        class BridgeDevice extends TestDevice implements EthernetDevice {
            BridgeDevice() {
                super("BRIDGE", Ability.CONTROL_DEVICE_TRANSFER);
            }

            @Override
            public String getMacAddress() {
                // This is the same MAC bridgeOne gave the bridge, which ties the device to the
                // disconnected primary.
                return "00-1A-2B-3C-4D-5E";
            }
        }
        // false means the device is reachable after the call, and the next line confirms that the
        // primary was connected again.
        assertFalse(racom.notConnectedToDevice(new BridgeDevice()));
        assertTrue(racom.getPrimaryDevice().isConnected());
    }
}
