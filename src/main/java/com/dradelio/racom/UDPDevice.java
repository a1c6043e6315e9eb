/*
 * Talks to a network bridge over UDP: each request goes from a fresh ephemeral socket to the
 * bridge's port 9761, replies are read on that same socket with a 2000 ms timeout, and the socket
 * is then closed. A static ReentrantLock serializes these exchanges across all instances:
 * sendOnSocket takes it through sendWait, and each exchange method releases it in its finally
 * block. Separately, connectCore binds a shared static socket to local port 9761 and starts one
 * background UdpReceiveLoop thread. handleUDPMessage is the static handler for unsolicited
 * packets: it queues them into a bounded queue that redaPoll drains, and prints them to the
 * feedback output. Packets use additive checksums that make a byte range sum to zero mod 256. The
 * static timestamps lastValid and lastCheck let allowsReadWrite skip probing when the bridge
 * answered recently.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.VersionType;
import com.dradelio.raapi.structures.BridgeWebAppConfig;
import com.dradelio.raapi.structures.RAPacketChannelBlock;
import com.dradelio.raapi.structures.RAPacketChannelScene;
import com.dradelio.raapi.structures.RAPacketHolidayBlock;
import com.dradelio.raapi.structures.RAPacketInfoBlock;
import com.dradelio.raapi.structures.RAPacketRoomBlock;
import com.dradelio.raapi.structures.RAPacketSceneBlock;
import com.dradelio.raapi.structures.RAPacketSceneCache;
import com.dradelio.util.Raw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;

public class UDPDevice extends RawDevice implements ControlDeviceInternalTransfer, BridgeDeviceInfo {

    /**
     * Each REQ_ value is a single distinct bit; getBridgeData sends the chosen value as the second
     * byte of its 'Q' request.
     */
    public static final int REQ_SCENECACHE = 1;
    public static final int REQ_DBVER = 2;
    public static final int REQ_ROOM = 4;
    public static final int REQ_CHANNEL = 8;
    public static final int REQ_SCENE = 16;
    public static final int REQ_LEVEL = 32;
    public static final int REQ_HOLIDAY = 64;
    /**
     * Destination of every request; readCommsDeviceEEProm, putCommsDeviceEEProm, isValid and
     * checkConnected refuse to work while it is null.
     */
    private InetAddress address;
    /**
     * Static listener bound to local port 9761, shared by all instances; created by
     * ensureActiveSocket and inspected by isValid.
     */
    static DatagramSocket connectSocket = null;
    private static Thread udpReaderThread = null;
    private static UdpReceiveLoop udpReader = null;
    /**
     * Feedback output shared by all instances, set in the constructor either from the provider or
     * from the RaInputOutputImpl fallback.
     */
    protected static RaInputOutput ioUDP;
    private static RAIOProvider raioProvider = null;
    /**
     * Millisecond timestamp of the last checkConnected probe; setAddress resets it to 0 so the
     * next allowsReadWrite probes at once.
     */
    private static Long lastCheck = 0L;
    /**
     * Millisecond timestamp of the last sign of life, set on each 'Z' data packet in
     * readCommsDeviceEEProm and on an 8-byte reply in checkConnected.
     */
    private static Long lastValid = 0L;
    private String discoveredName;
    private String discoveredMacAddress;
    private String inUseBy;
    private boolean passwordProtected;
    private boolean passwordAuthed;
    private BridgeWebAppConfig bridgeConfig;

    /**
     * Waits up to timeout milliseconds for the next packet queued by handleUDPMessage; returns
     * null on timeout or interrupt.
     */
    public DatagramPacket redaPoll(int timeout) {
        try {
            return (DatagramPacket) reda.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            return null;
        }
    }

    public UDPDevice() {
        // Provider lookup runs only while raioProvider is still null, so after a failed lookup
        // each new instance retries and reassigns ioUDP.
        if (UDPDevice.raioProvider == null) {
            try {
                UDPDevice.raioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
                if (UDPDevice.raioProvider == null) {
                    // A missing provider is routed into the same catch as a failing lookup, so
                    // both end with the fallback output.
                    throw new Exception();
                }
                UDPDevice.ioUDP = raioProvider.getIO("UDP Feedback", false);

            } catch (Exception ex) {
                UDPDevice.ioUDP = new RaInputOutputImpl();
            }
        }

    }

    /**
     * Per-instance receive buffer of 1536 bytes, larger than the 1472-byte UDP payload limit used
     * below; it is allocated lazily, reused by every receive loop, and dropped by disconnectCore.
     */
    private byte[] recieveData = null;

    @Override
    public void setDeviceName(String name) {
        String parsedName = UDPDiscover.parseBridgeName(name, this);
        // A null result from parseBridgeName keeps the name exactly as given; otherwise the parsed
        // form is stored.
        if (parsedName == null) {
            super.setDeviceName(name);
            return;
        }
        super.setDeviceName(parsedName);
    }

    /**
     * Sends 'Q' plus the request type, then reads reply packets on the same socket and turns each
     * into a structure object chosen by its first byte. Reading ends at the EOF record inside an
     * 'X' packet. The method counts the records it parsed and compares that count with the one the
     * EOF record declares. It returns null on an I/O error (including a receive timeout), when no
     * EOF arrives, or when the counts differ.
     */
    public List getBridgeData(int type) {
        long timeStart = System.currentTimeMillis();
        int eofTotal = 0;
        int eofRecordCount = -1;
        List ret = new ArrayList();
        Boolean isCache = null;
        byte[] data = new byte[2];
        data[0] = 'Q';
        data[1] = (byte) type;
        DatagramSocket ds = sendOnSocket(data, data.length);
        if (recieveData == null) {
            recieveData = new byte[1536];
        }
        try {
            //upper bound on packets read before the EOF record arrives
            outer:
            for (int x = 0; x < 150; x++) {
                DatagramPacket dp = new DatagramPacket(recieveData, recieveData.length);
                ds.receive(dp);
                // The checksum covers every byte after the type byte and must wrap to zero. For
                // example, payload 0x10, 0x20 with checksum 0xD0 sums to 0x100, which wraps to 0.
                // Failing packets are skipped, but they still use up one of the 150 iterations.
                byte csum = 0;
                for (int y = 1; y < dp.getLength(); y++) {
                    csum += recieveData[y];
                }
                if (csum != 0) {
                    continue;
                }

                if (recieveData[0] == 'C' && isCache == null) {
                    isCache = true;
                }
                if (recieveData[0] == 'V') {
                    // Info packets carry 6 bytes after the type byte; shorter ones are ignored.
                    // They do not count toward eofTotal.
                    if (dp.getLength() >= 7) {
                        byte[] nodeData = new byte[6];
                        System.arraycopy(recieveData, 1, nodeData, 0, 6);
                        RAPacketInfoBlock infoData = new RAPacketInfoBlock();
                        infoData.setData(nodeData);
                        ret.add(infoData);
                    }
                } else if (recieveData[0] == 'C') {//SceneCache
                    byte[] nodeData = new byte[128];
                    // The payload starts at index 2 and excludes the trailing checksum byte, hence
                    // length minus 3. The 128-byte block is zero-padded beyond size.
                    int size = dp.getLength() - 3;
                    if (size < 0 || size > nodeData.length) {
                        continue;
                    }
                    System.arraycopy(recieveData, 2, nodeData, 0, size);
                    RAPacketSceneCache sceneCache = new RAPacketSceneCache();
                    sceneCache.setData(nodeData);
                    // Two payload bytes count as one record toward the EOF total. For example, a
                    // 43-byte packet gives size 40 and adds 20; a 1-byte payload adds 1 and an
                    // empty one adds 0.
                    if (size >= 2) {
                        size = size / 2;
                    }
                    eofTotal += size;
                    ret.add(sceneCache);
                } else if (recieveData[0] == 'H') {
                    // A holiday block is a fixed 22 bytes taken after the type byte and does not
                    // count toward eofTotal.
                    byte[] nodeData = new byte[22];
                    System.arraycopy(recieveData, 1, nodeData, 0, nodeData.length);
                    RAPacketHolidayBlock holidayData = new RAPacketHolidayBlock();
                    holidayData.setData(nodeData);
                    ret.add(holidayData);
                } else if (recieveData[0] == 'X') {
                    isCache = false;
                    // An 'X' packet is a run of records, each a tag byte followed by a fixed-size
                    // body; the final byte is the checksum and is never treated as a tag.
                    // Advancing i by the body length, plus the loop's own i++, lands on the next
                    // tag. For example, a tag at 1 has a room body at 2..17 and the next tag at
                    // 18.
                    for (int i = 1; i < dp.getLength() - 1; i++) {
                        if (recieveData[i] == 1) {//room
                            byte[] nodeData = new byte[16];
                            System.arraycopy(recieveData, i + 1, nodeData, 0, nodeData.length);
                            RAPacketRoomBlock room = new RAPacketRoomBlock();
                            room.setData(nodeData);
                            ret.add(room);
                            i += nodeData.length;
                        } else if (recieveData[i] == 2) {//Channel
                            byte[] nodeData = new byte[16];
                            System.arraycopy(recieveData, i + 1, nodeData, 0, nodeData.length);
                            RAPacketChannelBlock channel = new RAPacketChannelBlock();
                            channel.setData(nodeData);
                            ret.add(channel);
                            i += nodeData.length;

                        } else if (recieveData[i] == 3) {//Build Scene
                            byte[] nodeData = new byte[16];
                            System.arraycopy(recieveData, i + 1, nodeData, 0, nodeData.length);
                            RAPacketSceneBlock scene = new RAPacketSceneBlock();
                            scene.setData(nodeData);
                            ret.add(scene);
                            i += nodeData.length;
                        } else if (recieveData[i] == 4) {//Set Scene
                            byte[] nodeData = new byte[20];
                            System.arraycopy(recieveData, i + 1, nodeData, 0, nodeData.length);
                            RAPacketChannelScene scene = new RAPacketChannelScene();
                            scene.setData(nodeData);
                            ret.add(scene);
                            i += nodeData.length;
                        } else if (recieveData[i] == -1) {//EOF end of file
                            byte[] nodeData = new byte[3];
                            System.arraycopy(recieveData, i + 1, nodeData, 0, nodeData.length);
                            // The first two EOF bytes form a big-endian record count; for example
                            // 0x01, 0x2C gives 300. The third byte is copied but not used. "break
                            // outer" stops reading packets altogether.
                            eofRecordCount = ((nodeData[0] & 0xff)) << 8;
                            eofRecordCount += ((nodeData[1]) & 0xff);
                            long timeEnd = System.currentTimeMillis() - timeStart;
                            Logger.getLogger("DradeLio").log(Level.INFO, "Parser duration={0}", timeEnd);
                            break outer;
                        } else {
                            //unknown record type, skip the rest of this packet
                            break;
                        }
                        // Only recognised records reach this line, so each adds one to eofTotal.
                        eofTotal++;
                    }

                } else {
                    // Packets with any other leading byte are only printed and do not affect the
                    // result.
                    System.out.print("Unhandleded char: ");
                    System.out.println((char) recieveData[0]);
                }

            }
        } catch (IOException ex) {
            if (UDPDevice.ioUDP != null) {
                UDPDevice.ioUDP.getErr().println(ex);
            }
            Exceptions.printStackTrace(ex);
            return null;
        } finally {
            if (ds != null) {
                ds.close();
            }
            // This releases the lock taken in sendOnSocket. isLocked is also true when another
            // thread holds the lock; the unlock then throws IllegalMonitorStateException, which is
            // swallowed.
            if (UDPDevice.available.isLocked()) {
                try {
                    UDPDevice.available.unlock();
                } catch (IllegalMonitorStateException ex) {
                    //lock not held by this thread
                }
            }
        }

        if (eofRecordCount == -1) {
            UDPDevice.ioUDP.getErr().println("eofRecordCount Not Set");
            return null;
        }
        // Masking to 16 bits matches the two-byte field, so a total above 65535 is compared after
        // wrapping.
        if (eofRecordCount != (eofTotal & 0xffff)) {
            UDPDevice.ioUDP.getErr().println("eofRecordCount Incorrect");
            return null;
        }
        return ret;
    }
    /**
     * Bounded to 15 packets. handleUDPMessage evicts the oldest packet before adding once fewer
     * than two slots remain, so that path leaves at most 14 queued.
     */
    private static final LinkedBlockingQueue reda = new LinkedBlockingQueue(15);
    /**
     * Serializes request/reply exchanges across all instances. Being reentrant, it can be held
     * several times by one thread, as readCommsDeviceEEProm does.
     */
    private static final ReentrantLock available = new ReentrantLock();

    private void sendWait() {
        try {
            // Waits 1500 ms for each thread already queued plus one; with two waiters that is 4500
            // ms. On timeout or interrupt the send still goes ahead without the lock.
            if (!available.tryLock((available.getQueueLength() + 1) * 1500, TimeUnit.MILLISECONDS)) {
                System.err.println("SENDING WITHOUT AVAILABE");
            }
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IllegalMonitorStateException ex) {
        }
    }

    /**
     * Sends one packet and reads up to three replies. It succeeds on a reply beginning "AOK", or
     * on an 'S' reply of the same length whose bytes from index 2 up to the checksum match the
     * request. Otherwise it throws IOException.
     */
    private void sendData(byte[] data) throws IOException {
        boolean sentOK = false;
        DatagramSocket ds = sendOnSocket(data, data.length);
        if (this.recieveData == null) {
            this.recieveData = new byte[1536];
        }

        try {

            for (int x = 0; x < 3; x++) { //Attempt 3 times to get a reply
                // A null socket means sendOnSocket failed. The IOException thrown here is caught
                // below and ends in the final "Failed to recieve AOK".
                if (ds == null) {
                    throw new IOException("UDP Socket is closed");
                }
                DatagramPacket dp = new DatagramPacket(recieveData, recieveData.length);
                ds.receive(dp);
                byte[] in = dp.getData();
                if (dp.getLength() >= 3) {
                    if (in[0] == 'A' && in[1] == 'O' && in[2] == 'K') {
                        sentOK = true;
                        break;
                    }
                }
                //Assume a echo reply of the same instruction means ok.
                if (dp.getLength() == data.length && in[0] == 'S') {
                    boolean returnValue = true;
                    // The comparison skips the type byte, index 1 and the trailing checksum, so an
                    // 'S' echo of an 'R' command with the same room, channel and bytes counts as
                    // acknowledged.
                    for (int i = 2; i < (data.length - 1); i++) {
                        if (data[i] != in[i]) {
                            returnValue = false;
                            break;
                        }
                    }
                    // A matching echo does not end the loop. If a later receive times out, that
                    // IOException is caught below and the already-true sentOK still makes the call
                    // succeed.
                    if (returnValue) {
                        sentOK = true;
                    }
                }

            }
        } catch (IOException ex) {
            if (UDPDevice.ioUDP != null) {
                UDPDevice.ioUDP.getErr().println(ex);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (UDPDevice.available.isLocked()) {
                try {
                    UDPDevice.available.unlock();
                } catch (IllegalMonitorStateException ex) {
                    //lock not held by this thread
                }
            }
        }

        if (!sentOK) {
            throw new IOException("UDP Failed to recieve AOK");
        }
    }
    
    private void ensureActiveSocket() throws SocketException{
        // The shared listener is rebuilt only when it is missing, closed or unbound. Binding port
        // 9761 throws SocketException if another socket already holds it.
        if (UDPDevice.connectSocket == null || UDPDevice.connectSocket.isClosed() || !UDPDevice.connectSocket.isBound()) {
            if (UDPDevice.connectSocket != null) {
                UDPDevice.connectSocket.close();
                UDPDevice.connectSocket = null;
            }
            UDPDevice.connectSocket = new DatagramSocket(9761);
            // Receive timeout and broadcast setting apply only to the shared listener; per-request
            // sockets get their own 2000 ms timeout in sendOnSocket.
            UDPDevice.connectSocket.setSoTimeout(1050);
            UDPDevice.connectSocket.setReuseAddress(true);
            UDPDevice.connectSocket.setBroadcast(true);

        }
    }

    @Override
    public boolean connectCore() {
        try {
            // Reopens the feedback output if the user closed it.
            if (UDPDevice.raioProvider != null) {
                UDPDevice.raioProvider.openIfClosed("UDP Feedback", UDPDevice.ioUDP);
            }
            ensureActiveSocket();
            
            // The reader thread is static, so every instance shares at most one live reader; a new
            // one starts only when none is alive.
            if (UDPDevice.udpReaderThread == null || !UDPDevice.udpReaderThread.isAlive()) {
                UDPDevice.udpReader = new UdpReceiveLoop();
                UDPDevice.udpReaderThread = new Thread(UDPDevice.udpReader);
                UDPDevice.udpReaderThread.start();
            }

            return true;
        } catch (SocketException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the bridge's web configuration block. Only a 128-byte result whose first byte is 97 or
     * 96 is parsed and stored. A null or wrongly sized result leaves any earlier configuration
     * untouched, while any exception clears it to null.
     */
    private void downloadWebConfigData() throws TransferFailException {
        AtomicBoolean abort = new AtomicBoolean(false);
        EEPROMloc webConfig = new EEPROMloc(0, "WebConfig", BridgeWebAppConfig.class, 1);
        try {
          
            byte[] data = downloadData(webConfig, abort);
            if (data == null) {
                return;
            }
            if (data.length != 128) {
                return;
            }
            byte version = data[0];
            //accepted bridge config versions are 97 and 96
            if (version == 97 || version == 96) {
                this.bridgeConfig = new BridgeWebAppConfig();
                this.bridgeConfig.setData(data);
                StringBuilder sb = new StringBuilder(18);
                // Bytes 46 to 51 become a dash-separated string of six two-digit lowercase hex
                // pairs, such as "0a-1b-2c-3d-4e-5f". Formatting a negative byte with %02x still
                // gives two digits.
                for (int i = 46; i < 52; i++) {
                    if (sb.length() > 0) {
                        sb.append('-');
                    }
                    sb.append(String.format("%02x", data[i]));
                }
                this.discoveredMacAddress = sb.toString();
            } else if (version > 97) {
                System.out.println("Bridge version number invalid " + version);
            }
        } catch (Exception ex) {
            this.bridgeConfig = null;
        }
    }

    @Override
    public void setMacAddress(String mac) {
        this.discoveredMacAddress = mac;
    }

    @Override
    public void setInUseBy(String inUseBy) {
        this.inUseBy = inUseBy;
    }

    @Override
    public boolean disconnectCore() {
        // Only the receive buffer is dropped; the shared listener and reader thread stay up, and
        // the next receive reallocates the buffer.
        this.recieveData = null;
        return true;
    }

    @Override
    public boolean isCapable(ControlDeviceAbility cda) {
        // Only sending commands is advertised as supported.
        if (ControlDeviceAbility.SEND_COMMAND.equals(cda)) {
            return true;
        }
        return false;
    }

    public InetAddress getAddress() {
        return address;
    }

    @Override
    public int getWriteSize() {
        // Matches the 64-byte chunk size that putCommsDeviceEEProm writes.
        return 64;
    }

    /**
     * Download data from the node.
     *
     * @param eepromLoc EEPROMloc to describe what should be downloaded.
     * @param abort set to stop the download
     * @return Byte array with data.
     * @throws TransferFailException If read fails it helps describe which area
     * of memory caused the issue
     */
    public byte[] downloadData(final EEPROMloc eepromLoc, final AtomicBoolean abort) throws TransferFailException, IOException {
        int offset = eepromLoc.getAddress();
        EEPROMSource source = eepromLoc.getSource();
        // The total byte count is the item count times the per-item length.
        int length = eepromLoc.getCount() * eepromLoc.getLength();
        /**
         * Read eeprom from device
         */
        byte[] data = readCommsDeviceEEProm(offset, source, length, abort);
        // A short read already throws IOException inside readCommsDeviceEEProm; this check turns a
        // null result into a TransferFailException that names the location.
        if (data == null) {
            throw new TransferFailException(eepromLoc, "downloadData == null");
        }
        return data;
    }

    /**
     * Defines max reply length.
     */
    @Override
    public int getReadSize() {
        return 4096;
    }

    @Override
    public byte[] readCommsDeviceEEProm(int offset, EEPROMSource source, int length, AtomicBoolean updateNotifier) throws IOException {
        if (this.address == null) {
            throw new IOException("UDP Socket not connected (add null)");
        }
        try {
            int maxDataSize = 1472; //1500 - 20byte ip header - 8bytes UDP
            int maxBufferSize = 25000;
            // The count is based on the 1472-byte payload, while each pass asks for up to 25000
            // bytes. Passes left over after length reaches 0 skip before sending, so they do not
            // take the lock. For example, 3000 bytes gives 3 transactions: pass 0 fetches
            // everything and passes 1 to 3 skip.
            int transactions = (int) Math.ceil(length / (float) maxDataSize);
            int dataOffset = 6;

            int sourceId = source.getSourceId();
            final int requested = length;

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            for (int x = 0; x <= transactions; x++) {
                int dSize = (length >= maxBufferSize ? maxBufferSize : length);
                // This is the number of packets to wait for: 50 for a small block, otherwise the
                // integer quotient plus 50. For example, 3000 bytes gives 3000/1472 = 2, so 52.
                int bSize = (dSize < maxDataSize ? 50 : ((int) Math.ceil(dSize / maxDataSize)) + 50);
                byte[] data = new byte[9];
                // The header is: byte 1 = 0 (read), the source id, a 24-bit little-endian offset,
                // a 16-bit little-endian size, and a checksum that makes bytes 1 to 8 sum to zero.
                // For example, source 2, offset 0x000100 and size 0x80 sum to 0x83, so the
                // checksum is 0x7D.
                data[0] = 'M';
                data[1] = 0;
                data[2] = (byte) sourceId;
                data[3] = (byte) offset;
                data[4] = (byte) (offset >> 8);
                data[5] = (byte) (offset >> 16);
                data[6] = (byte) (dSize);
                data[7] = (byte) (dSize >> 8);
                data[8] = 0;
                for (int i = 1; i < 8; i++) { //Checksum is the last byte
                    data[8] -= data[i];
                }
                if (dSize == 0) {
                    continue;
                }
                offset += dSize;
                length -= dSize;

                if (this.recieveData == null) {
                    this.recieveData = new byte[1536];
                }
                DatagramSocket ds = sendOnSocket(data, data.length);
                try {
                    for (int i = 0; i < bSize; i++) {
                        DatagramPacket dp = new DatagramPacket(this.recieveData, this.recieveData.length);
                        // A receive timeout throws out of the whole method, so a stalled bridge
                        // aborts the download.
                        ds.receive(dp);

                        if (this.recieveData[0] == 'Z') {//0xff in byte 1 terminates
                            UDPDevice.lastValid = System.currentTimeMillis();
                            // A 0xff in byte 1 marks the end of this transaction's data.
                            if (this.recieveData[1] == (byte) 0xff) {//normal terminate
                                break;
                            }
                            // Aborting stops collection early, so the length check below then
                            // throws.
                            if (updateNotifier.get()) {
                                break;
                            }

                            // Data runs from index 6 up to, but not including, the trailing
                            // checksum byte. A 1479-byte packet therefore carries 1472 bytes.
                            bo.write(this.recieveData, dataOffset, dp.getLength() - (dataOffset + 1));
                            //Increase update process
                            Racom.currentProgress += dp.getLength() - (1 + dataOffset);
                            if (this.progress != null) {
                                // Progress is posted to the Swing event thread rather than updated
                                // from this network thread.
                                SwingUtilities.invokeLater(new ProgressUpdater(this));
                            }
                        }
                    }
                    
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
            byte[] ret = bo.toByteArray();
            if (ret.length != requested) {
                throw new IOException("Failed to download via UDP");
            }
            return ret;
        } finally {
            // each transaction took the lock once
            while (UDPDevice.available.isHeldByCurrentThread()) {
                try {
                    UDPDevice.available.unlock();
                } catch (IllegalMonitorStateException ex) {
                //lock not held by this thread
                }
            }
        }
    }

    @Override
    public void putCommsDeviceEEProm(int offset, EEPROMSource source, byte[] data, int length, boolean verifyResult, AtomicBoolean updateNotifier) throws IOException {
        if (this.address == null) {
            throw new IOException("UDP Socket not connected (add null)");
        }
        int transactions = (int) Math.ceil(length / (float) 64);
        int dataLoc = 0; //data[] position
        for (int x = 0; x < transactions; x++) {
            if (updateNotifier.get()) {
                return; //Abort
            }
            int writeSize = 64;
            if (length < writeSize) {
                writeSize = length;
            }
            // The buffer holds the 9 header bytes, the data, and one checksum byte that makes the
            // data bytes sum to zero.
            byte[] buffer = new byte[writeSize + 9 + 1];
            buffer[0] = 'M';
            buffer[1] = 1;
            buffer[2] = (byte) source.getSourceId();
            buffer[3] = (byte) offset;
            buffer[4] = (byte) (offset >> 8);
            buffer[5] = (byte) (offset >> 16);
            // The chunk length byte is capped at 64; the last, shorter chunk carries its true
            // remaining length.
            if (length > 64) {
                buffer[6] = (byte) 64;
            } else {
                buffer[6] = (byte) length;
            }
            buffer[7] = 0;
            buffer[8] = 0;
            for (int i = 1; i < 8; i++) { //Header checksum
                buffer[8] -= buffer[i];
            }
            buffer[buffer.length - 1] = 0; //data checksum is the last byte
            for (int y = 0; y < writeSize; y++) {
                buffer[y + 9] = data[dataLoc];
                buffer[buffer.length - 1] -= data[dataLoc];
                dataLoc++;
            }
            for (int attempt = 0; attempt < 3; attempt++) {
                if (updateNotifier.get()) {
                    return; //Abort
                }
                try {
                    sendData(buffer);
                    break;
                } catch (IOException ex) {
                    // Only the third consecutive failure of a chunk is rethrown; earlier failures
                    // are retried.
                    if (attempt == 2) {
                        throw ex;
                    }
                }
            }
            offset += writeSize;
            length -= writeSize;
            Racom.currentProgress += writeSize;
            if (this.progress != null) {
                // Unlike readCommsDeviceEEProm, progress is reported directly on the calling
                // thread.
                this.progress.progress(Racom.currentProgress);
            }
        }
    }

    /**
     * Return true if the socket has been bound to 9761
     */
    public boolean isValid() {
        // Only the address and the local socket state are checked; no packet is sent.
        if (this.address == null) {
            System.err.println("UDP ADDRESS NOT SET");
            return false;
        }
        if (UDPDevice.connectSocket == null) {
            return false;
        }
        if (UDPDevice.connectSocket.isClosed()) {
            return false;
        }
        if (UDPDevice.connectSocket.isBound()) {
            return true;
        }
        return false;
    }

    public boolean allowsReadWrite() {
        // A reply within the last 15 s allows access without probing; otherwise a probe is sent at
        // most once per 10 s. For example, with the last reply 20 s ago and the last check 5 s
        // ago, it returns false without sending anything.
        if (UDPDevice.lastValid > System.currentTimeMillis() - 15000) {
            return true;
        }
        if (UDPDevice.lastCheck < System.currentTimeMillis() - 10000) {
            return checkConnected();
        }
        return false;
    }

    /**
     * Ensures the connection to the device is actually available.
     *
     * @return true if the device replied
     */
    public boolean checkConnected() {
        UDPDevice.lastCheck = System.currentTimeMillis();
        if (this.address == null) {
            System.err.println("UDP ADDRESS NOT SET");
            return false;
        }
        DatagramSocket ds = null;
        try {

            byte[] data = new byte[9];
            // A 1-byte read header from source 0 at offset 0. Bytes 1 to 7 sum to 1, so the
            // checksum becomes 0xff.
            data[0] = 'M';

            data[1] = 0;
            data[2] = 0;
            data[3] = 0;
            data[4] = 0;
            data[5] = 0;
            data[6] = 1;
            data[7] = 0;

            data[8] = 0;
            for (int i = 1; i < 8; i++) { //Checksum is the last byte
                data[8] -= data[i];
            }
            ds = sendOnSocket(data, data.length);

            if (this.recieveData == null) {
                this.recieveData = new byte[1536];
            }

            // Up to ten packets are examined, but a receive timeout ends the probe with false
            // through the catch.
            for (int x = 0; x < 10; x++) {
                if (ds == null) {
                    return false;
                }

                DatagramPacket dp = new DatagramPacket(this.recieveData, this.recieveData.length);
                ds.receive(dp);
                if (dp.getLength() != 8) {
                    continue; //its not our packet so lets check again.
                }
                //any 8 byte reply counts as alive
                UDPDevice.lastValid = System.currentTimeMillis();
                return true;

            }
        } catch (IOException ex) {
            if (UDPDevice.ioUDP != null) {
                UDPDevice.ioUDP.getErr().println(ex);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (UDPDevice.available.isLocked()) {
                try {
                    UDPDevice.available.unlock();
                } catch (IllegalMonitorStateException ex) {
                //lock not held by this thread
                }
            }
        }
        return false;
    }

    public VersionType getType() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public BridgeWebAppConfig getBridgeWebConfig() throws TransferFailException {
        // Loaded lazily. A failed download leaves the configuration null, so the next call tries
        // again.
        if (this.bridgeConfig == null) {
            this.downloadWebConfigData();
        }
        return this.bridgeConfig;
    }

    public String getName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDiscoveredName(String discoveredName) {
        this.discoveredName = discoveredName;
    }

    public String getDiscoveredName() {
        return "";
    }

    public Boolean getActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getAddressString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDescription() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] getCommsVersion() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void internalHouseUpdate(Integer houseId, Integer extended) throws IOException {
    }

    public String getMacAddress() {
        return "";
    }

    public String getDiscoveredMacAddress() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getInUseBy() {
        return "";
    }

    public boolean supportsTxCount() {
        return false;
    }

    /**
     * Builds an 'R' command packet. Byte 1 holds the total length minus 2, which is the span
     * checksummed from index 1. Then come the room (high, low), channel, bank and command bytes,
     * and finally a checksum that makes bytes 1 through the end sum to zero. For example, room 1,
     * channel 2, bank 0 and cmd {3,4} give length byte 7, a sum of 17, and checksum 0xEF.
     */
    public static byte[] commandToData(int room, int channel, int bank, byte[] cmd) {
        int cmdLen = (cmd == null ? 0 : cmd.length);
        byte[] data = new byte[6 + cmdLen + 1];
        data[0] = 'R';
        data[1] = (byte) (data.length - 2); //length of the checksummed part
        data[2] = (byte) (room >> 8);
        data[3] = (byte) (room);
        data[4] = (byte) (channel);
        data[5] = (byte) (bank);
        for (byte i = 0; i < cmdLen; i++) {
            data[i + 6] = cmd[i];
        }
        byte checksum = 0;
        for (byte i = 1; i <= data[1]; i++) {
            checksum += data[i];
        }
        // The checksum is a signed byte, so its remainder may be negative; either way the cast
        // keeps 256 minus that remainder, which is the value that brings the sum to zero mod 256.
        data[data.length - 1] = (byte) (256 - (checksum % 256));
        return data;
    }

    @Override
    public boolean sendCommand(int room, int channel, int bank, byte[] cmd, int retry) throws IOException {
        byte[] data = commandToData(room, channel, bank, cmd);
        // Returns true whenever sendData returns; any failure surfaces as the IOException from
        // sendData.
        sendData(data);
        return true;
    }

    @Override
    public boolean sendSubCommand(int room, int channel, int bank, int command, int param) throws IOException {
        byte[] data = commandToData(room, channel, bank, new byte[]{(byte) command, (byte) param});
        sendData(data);
        return true;
    }

    @Override
    public boolean uploadWirelessEEProm(int room, int channel, int bank, byte[] data, final AtomicBoolean abort) throws IOException {
        if (data == null) {
            throw new IOException("No Data To Upload #M1");
        }
        int length = data.length;
        for (int i = 0; i < length; i++) {
            int offset = bank + i;
            byte b = data[i];
            if (abort != null && abort.get()) {
                throw new IOException("Wireless upload failed #M3");
            }

            //Direct writing to BANK from command 11
            if (!sendSubCommand(room, channel, 11, b, (byte) offset)) {
                throw new IOException("Wireless Upload Failed #M4");
            }
            // Progress advances only when a listener is attached.
            if (this.progress != null) {
                Racom.currentProgress++;
                this.progress.progress(Racom.currentProgress);
            }
        }
        ioUDP.getOut().println(String.format("SEND Room:%d Channel:%d Write Address:%d Data: %S", room, channel, bank, Raw.ByteArrayTohexString(data, length, 0)));
        return true;
    }

    public boolean isPasswordProtected() {
        return this.passwordProtected;
    }

    @Override
    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    /**
     * Takes the shared lock, opens an ephemeral socket, sends the packet to the bridge on 9761 and
     * returns the socket so the caller can read replies on it. It returns null if the socket
     * cannot be created or the send fails, and the caller must close the socket and release the
     * lock.
     */
    private DatagramSocket sendOnSocket(byte[] data, int length) {
        try {
            sendWait();
            DatagramSocket ds = null;
            try {
                ds = new DatagramSocket();
            } catch (SocketException ex) {
                ex.printStackTrace();
                return null;
            }
            DatagramPacket packet = new DatagramPacket(data, length, this.address, 9761);
            ds.setSoTimeout(2000);
            ds.send(packet);
            return ds;
        } catch (IOException ex) {
            if (UDPDevice.ioUDP != null) {
                UDPDevice.ioUDP.getErr().println(ex);
            }
            Exceptions.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Sends the low 16 bits of the password big-endian with a checksum that zeroes bytes 1 to 3.
     * For example, 0x1234 gives 0x12, 0x34 and 0xBA. A reply beginning "POK", matched
     * case-insensitively, marks the device as authenticated.
     */
    public boolean verifyPassword(long password) throws UnsupportedEncodingException, IOException {
        byte[] data = new byte[4];
        data[0] = 'P';
        data[1] = (byte) (password >> 8);
        data[2] = (byte) (password & 0xFF);
        data[3] = (byte) (256 - data[1] - data[2]); //checksum is the last byte
        DatagramSocket ds = sendOnSocket(data, data.length);
        try {
            if (this.recieveData == null) {
                this.recieveData = new byte[1536];
            }

            for (int x = 0; x < 50; x++) {
                // Only the first 64 bytes of the buffer are used per reply, which is enough to
                // read the three-letter answer.
                DatagramPacket dp = new DatagramPacket(this.recieveData, 64);
                ds.receive(dp);
                if (dp.getLength() >= 3) {
                    String txt = new String(this.recieveData, 0, 3, "US-ASCII");
                    if (txt.equalsIgnoreCase("POK")) {
                        this.passwordAuthed = true;
                        return true;
                    }
                }
            }
        } catch (IOException ex) {

            if (UDPDevice.ioUDP != null) {
                UDPDevice.ioUDP.getErr().println(ex);
            }
            Exceptions.printStackTrace(ex);
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (UDPDevice.available.isLocked()) {
                try {
                    UDPDevice.available.unlock();
                } catch (IllegalMonitorStateException ex) {
                //lock not held by this thread
                }
            }
        }
        return false;
    }

    /**
     * Build the structure to send over the network and check if the remote side
     * accepts.
     *
     * @param room
     * @param channel
     * @param levels
     * @return true once the remote side accepted
     * @throws IOException
     */
    public boolean saveLevels(int room, int channel, int[] levels) throws IOException {
        byte[] data = new byte[23];
        byte checksum = 0;
        data[0] = 'U';
        data[1] = 21; //lengths
        // Only the low two bits of the room's high byte are kept, giving a 10-bit room number.
        data[2] = (byte) ((room >> 8) & 0x03);
        data[3] = (byte) room;
        data[4] = (byte) channel;
        data[5] = 1; //TYPE
        for (int i = 0; i < 16; i++) {
            // The array must hold at least 16 levels. Negative levels are sent as 0, and values
            // above 255 keep only their low byte.
            if (levels[i] >= 0) {
                data[i + 6] = (byte) levels[i];
            } else {
                data[i + 6] = 0;
            }
        }
        // The checksum is computed as in commandToData, over bytes 1 to 21.
        for (byte i = 1; i <= data[1]; i++) {
            checksum += data[i];
        }
        checksum = (byte) (256 - (checksum % 256));
        data[22] = checksum;
        sendData(data);
        return true;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
        UDPDevice.lastCheck = 0L;
    }

    public boolean isPasswordAuthed() {
        return this.passwordAuthed;
    }

    /**
     * Runs for each unsolicited packet. It queues a copy of the packet and prints a line
     * describing it: a decoded status, a discovery notice, a room/channel dump or raw hex. Every
     * line ends with the sender's address.
     */
    static void handleUDPMessage(DatagramPacket packet) {
        byte[] data = packet.getData();
        final int length = packet.getLength(); //Safer than using length of data as we can add fields to the end
        // The queued packet gets its own array trimmed to the received length, so it keeps its
        // bytes independent of the original buffer.
        byte[] packetData = new byte[length];
        System.arraycopy(data, 0, packetData, 0, packetData.length);
        packet.setData(packetData);
        // A status packet is 7 to 14 bytes starting with 'S'. Its declared length in byte 1 must
        // fit in the packet, and bytes 2 to byte1 + 1 must sum to zero. For example, length 10
        // with byte 1 = 8 sums bytes 2 to 9.
        boolean isStatus = (length > 6 && length <= 14 && data[0] == 'S');

        if (isStatus) {
            if (packetData.length - 2 < packetData[1]) {
                isStatus = false;
            }
            byte checksum = 0;
            if (packetData.length > packetData[1] + 1) {
                for (int i = 2; i <= packetData[1] + 1; i++) { //2 is start of data, 1 holds the length
                    checksum += packetData[i];
                }
            }
            if (checksum != 0) {
                isStatus = false;
            }
        }

        // Evicting the oldest packet first keeps room, so the bounded add cannot fail when the
        // queue is full.
        if (UDPDevice.reda.remainingCapacity() < 2) {
            reda.remove();
        }
        reda.add(packet);

        if (isStatus) {
            String status = UDPFeedback.handleStatus(data, length);
            if (status != null) {
                UDPDevice.ioUDP.getOut().print(status);
                if (raioProvider != null) {
                    raioProvider.setStatusLineText(status);
                }
            } else {
                UDPDevice.ioUDP.getOut().print("Invalid status ");
                UDPDevice.ioUDP.getOut().print(Raw.ByteArrayTohexString(data, length));
            }
        } else if (data[0] == 'D') {
            // getCanonicalHostName may perform a reverse name lookup before the line is printed.
            String status = "Bridge Device Discovery From: " + packet.getAddress().getCanonicalHostName();
            if (raioProvider != null) {
                raioProvider.setStatusLineText(status);
            }
            UDPDevice.ioUDP.getOut().print(status);
        } else if (length > (4)) {
            // The room is 10 bits: the low two bits of byte 2 above byte 3. For example, 0x01,
            // 0x2C gives 300.
            int room = ((0x03 & data[2]) << 8) + (0xff & data[3]);
            int channel = (0xff & data[4]);
            UDPDevice.ioUDP.getOut().print("R: " + room + " C:" + channel + " D:" + Raw.ByteArrayTohexString(data, length));
        } else {
            UDPDevice.ioUDP.getOut().print(Raw.ByteArrayTohexString(data, length));
        }
        UDPDevice.ioUDP.getOut().println("," + packet.getAddress());
    }
}
