/*
 * Gives NFC-V tag access through a reader that subclasses reach by implementing transceive,
 * logging and progress reporting. Each instance owns a SendReceiveLink, which sends tag commands
 * back through sendCommand as SENDRECV frames. sendCommand serialises exchanges with a
 * per-instance lock and strips the reply framing. writeBlocks and readBlocks map byte addresses
 * onto 4-byte tag blocks and retry failed steps. toNfcDevice matches a device's UID against one
 * process-wide UID set through setNfcUid.
 */
package com.dradelio.racom;

import com.dradelio.nfc.NFCVBlockRead;
import com.dradelio.nfc.NFCVErrorCode;
import com.dradelio.nfc.NFCVReturnData;
import com.dradelio.nfcprotocol.NfcCommandBase;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.NFCDevice;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.util.Raw;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public abstract class RacomTransferBase {

    final NfcCommandBase link;
    /**
     * Static and shared by all instances. While it is null, toNfcDevice rejects every device.
     */
    private static String nfcUid = null;
    private final ReentrantLock lock = new ReentrantLock();

    public abstract void logMessage(String string);

    public abstract void reportProgress(int increment);

    public abstract byte[] transceive(final byte mode, final byte[] transmitData, int timeout) throws RacomIoException;

    public RacomTransferBase() {
        // The link routes each tag request back into this object's sendCommand.
        this.link = new SendReceiveLink(this);
    }

    public static String getNfcUid() {
        return nfcUid;
    }

    public static void setNfcUid(String _nfcUid) {
        nfcUid = _nfcUid;
    }

    public final boolean selectProtocol() throws RacomIoException {
        this.logMessage("Select Protocol");
        // Succeeds whenever sendCommand returns any payload; the payload's content is not checked.
        final byte[] b = this.sendCommand(RacomCommand.PROTOCOL_SELECT, new byte[]{1, 13});
        if (b != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for no reply, a reply of three bytes or fewer, or a reply shorter than its
     * stated length. It throws RacomIoException when the length or the trailing byte is
     * inconsistent.
     */
    byte[] sendCommand(final RacomCommand command, final byte[] args) throws RacomIoException {
        try {
            // A second thread waits here until the first one's exchange is done.
            this.lock.lock();
            // frame: command code, argument length, arguments
            final byte[] request = new byte[args.length + 2];
            request[0] = (byte) command.code;
            request[1] = (byte) args.length;
            System.arraycopy(args, 0, request, 2, args.length);
            final int mode = 1;
            final int timeoutMills = 1000;
            final byte[] cmdReply = this.transceive((byte) mode, request, timeoutMills);
            if (cmdReply == null) {
                return null;
            }
            byte[] public_data = null;
            // Short replies give null rather than an exception, so callers must handle null.
            if (cmdReply.length <= 3) {
                return null;
            }
            // Byte 2 holds the payload length. For example, a 7-byte reply with byte 2 = 3 passes
            // both length checks, requires byte 5 to be zero, and returns bytes 1 to 5.
            final int matchlength = cmdReply[2] & 0xFF;
            // This test catches a stated length longer than the whole reply first, giving null. A
            // reply that is too short by at most three bytes reaches the exception below instead.
            // For example, length 5 with stated length 6 returns null, while stated length 3
            // throws.
            if (cmdReply.length < matchlength) {
                return null;
            }
            if (matchlength + 3 > cmdReply.length) {
                throw new RacomIoException("Wrong NFC return length");
            }
            // For every command except RD_REG, the byte at index length+2 must be zero.
            if (!command.equals(RacomCommand.RD_REG) && cmdReply[matchlength + 2] != 0) {
                throw new RacomIoException("Invalid Checksum");
            }
            // The result starts at the reply's second byte and ends with the trailing byte just
            // checked.
            public_data = new byte[matchlength + 2];
            System.arraycopy(cmdReply, 1, public_data, 0, matchlength + 2);
            return public_data;
        } finally {
            // Releases only a hold taken by this thread. Each call drops one level, so nested
            // calls on the same thread stay balanced.
            if (this.lock.isLocked() && this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    /**
     * The checks run in order: NFC capability, a UID on the device, a UID set globally, then equal
     * UIDs. The cast happens only after the capability check.
     */
    public static NFCDevice toNfcDevice(Device dev) throws TransferFailException {
        if (dev == null || !dev.isCapable(Ability.NFC)) {
            throw new TransferFailException(null, "This device is not capable of NFC");
        }
        NFCDevice device = (NFCDevice) dev;
        String uid = device.getNfcUid();
        if (uid == null) {
            throw new TransferFailException(null, "NFC uniquie id not set");
        }

        if (RacomTransferBase.nfcUid == null) {
            throw new TransferFailException(null, "No NFC Device");
        }
        if (!uid.equals(RacomTransferBase.nfcUid)) {
            throw new TransferFailException(null, "Wrong NFC Device");
        }

        return device;
    }

    /**
     * Writes dataLength bytes starting at byte address byteStartAddress in whole 4-byte tag
     * blocks. Partial first and last blocks are merged with what is already on the tag. Returns
     * false if cancelled or interrupted.
     */
    public final boolean writeBlocks(int byteStartAddress, byte[] data, int dataLength, AtomicBoolean cancel) throws IOException {
        try {
            int lastOffset = 0;
            int firstOffset = 0;
            int startBlock = 0;
            byte[] blockBuffer = new byte[4];
            byte[] endData = null;
            //data line up
            if (byteStartAddress > 0) {
                // For example, address 6 gives block 1 with offset 2. The first two bytes of block
                // 1 are read from the tag and kept at the front of blockBuffer.
                startBlock = byteStartAddress / 4;
                firstOffset = byteStartAddress % 4;
                if (firstOffset != 0) {
                    NFCVBlockRead existingFirstBlock = null;
                    try {
                        existingFirstBlock = this.link.readBlocks(startBlock, 1);
                    } catch (RacomIoException e) {
                        throw new IOException("Failed to read existing block", e);
                    }
                    if (existingFirstBlock == null) {
                        throw new IOException("No Response from nfc reader");
                    }
                    if (!existingFirstBlock.isOkay()) {
                        throw new IOException(existingFirstBlock.getStatus().getDescription());
                    }
                    System.arraycopy(existingFirstBlock.getBlockData(), 0, blockBuffer, 0, firstOffset);
                }
            }
            // Number of bytes to keep at the end of the last block, for any start. Example: offset
            // 2 with 5 bytes gives 4-(7%4)=1; an end on a block edge keeps none.
            lastOffset = (4 - (firstOffset + dataLength) % 4) % 4;
            if (lastOffset != 0) {
                // Finds the block holding the last written byte. For address 6 and length 5,
                // lastOffset is 1 and the block is (11 - 3) / 4 = 2. Its final byte goes into
                // endData.
                int startGetBlock = (byteStartAddress + dataLength - (4 - lastOffset)) / 4;
                NFCVBlockRead lastBlock = null;
                try {
                    lastBlock = this.link.readBlocks(startGetBlock, 1);
                } catch (RacomIoException e) {
                    throw new IOException("Failed to read trailing block", e);
                }
                if (lastBlock == null) {
                    throw new IOException("Failed to copy all trailing data");
                }
                if (!lastBlock.isOkay()) {
                    throw new IOException(lastBlock.getStatus().getDescription());
                }
                endData = new byte[lastOffset];
                System.arraycopy(lastBlock.getBlockData(), 4 - lastOffset, endData, 0, lastOffset);
            }
            if (cancel.get()) {
                return false;
            }
            if (lastOffset != 0 || firstOffset != 0) {
                Thread.sleep(150);
            }//give the tag a moment to settle down
            //data line up
            final int loopSize = (int) Math.ceil((float) (dataLength + lastOffset + firstOffset) / 4.0f);
            final int initialOffset = firstOffset;
            int toTransferCounter = 0;
            for (int i = 0; i < loopSize; ++i) {
                // The first block always takes data from index 0. Later blocks take data from i *
                // 4 minus the first offset, so with offset 2 block 1 starts at data index 2.
                int srcPos = i * 4 - initialOffset;
                if (i == 0) {
                    srcPos = 0;
                }
                // The last block, when it has trailing bytes to keep, gets them at its end and the
                // rest of data before them. firstOffset is still nonzero here only when the write
                // fits in one block.
                if (i == loopSize - 1 && endData != null) {
                    System.arraycopy(endData, 0, blockBuffer, 4 - endData.length, endData.length);
                    System.arraycopy(data, srcPos, blockBuffer, firstOffset, dataLength - srcPos);
                } else {
                    if (srcPos < 0) {
                        srcPos = 0;
                    }
                    // Fills the block from firstOffset. After the first block, firstOffset is 0,
                    // so later blocks take 4 data bytes each.
                    System.arraycopy(data, srcPos, blockBuffer, firstOffset, 4 - firstOffset);
                    toTransferCounter = 4 - firstOffset;
                    firstOffset = 0;
                }
                // Each failed attempt sleeps 100 ms. fails is tested before it is incremented, so
                // the 51st failure throws, about 5 seconds in. A cancel ends the loop and the
                // method returns false.
                int fails = 0;
                while (!cancel.get()) {
                    try {
                        NFCVReturnData ret;
                        final int block = startBlock + i;
                        // write single block; extended addressing takes a two-byte block number
                        if (this.link.extendedAddressing) {
                            final byte[] request = {10, 33, (byte) block, (byte) (block >> 8),
                                    blockBuffer[0], blockBuffer[1], blockBuffer[2], blockBuffer[3]};
                            ret = this.link.execute(request, NFCVReturnData.class);
                        } else {
                            final byte[] request2 = {2, 33, (byte) block,
                                    blockBuffer[0], blockBuffer[1], blockBuffer[2], blockBuffer[3]};
                            ret = this.link.execute(request2, NFCVReturnData.class);
                        }

                        // Only ANSWER_OK counts as success. Progress then reports the data bytes
                        // that this block carried.
                        if (ret != null && ret.getStatus().equals(NFCVErrorCode.ANSWER_OK)) {
                            this.logMessage("Wrote block " + (startBlock + i) + " data: " + Raw.ByteArrayTohexString(blockBuffer));
                            if (toTransferCounter > 0) {
                                this.reportProgress(toTransferCounter);
                                toTransferCounter = 0;
                            }
                            break;
                        }
                        if (ret != null) {
                            this.logMessage(ret.getStatus().getDescription());
                        }
                        Thread.sleep(100);
                        if (cancel.get()) {
                            break;
                        }
                        if (fails >= 50) {
                            if (ret != null && ret.getStatus() != null) {
                                throw new IOException(ret.getStatus().getDescription());
                            }
                            throw new IOException("Failed to upload for 5 seconds");
                        }
                    } catch (RacomIoException ex3) {
                        this.logMessage("Failed to write " + (startBlock + i) + " block: " + ex3.getMessage());
                        if (fails >= 50) {
                            throw new IOException("Failed to upload for 5 seconds", ex3);
                        }
                        Thread.sleep(100);
                    }
                    fails++;
                }
                if (cancel.get()) {
                    return false;
                }
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so callers can see it, and reports the write as not
            // completed.
            Thread.currentThread().interrupt();
            return false;
        }

        return true;
    }

    /**
     * Returns exactly byteLength bytes when the start is not block-aligned. Otherwise it returns
     * whole blocks, which may be longer. It retries for up to 2 seconds and throws the last error
     * if no read succeeds.
     */
    public final byte[] readBlocks(int byteStartAddress, int byteLength) throws IOException {
        int startFirst = 0;
        String err = null;
        byte[] data = null;
        int startBlock = 0;
        int blockOffset = 0;
        if (byteStartAddress > 0) {
            startBlock = byteStartAddress / 4;
            blockOffset = byteStartAddress % 4;
        }
        int readLength = byteLength;
        // An extra block is read when unaligned so that the tail is still covered. For example,
        // address 6 and length 5 read blocks 1 to 3, which are bytes 4 to 15.
        if (blockOffset > 0) {
            readLength += 4;
        }
        int blockCount = (int) Math.ceil((float) readLength / 4.0f);
        // split the read where it crosses a 32-block boundary
        if (startBlock != 0) {
            // Finds the first block that is a multiple of 32. For example, startBlock 30 with 4
            // blocks gives startFirst 2, so the first read covers blocks 30 and 31 and the second
            // covers 32 and 33. startBlock 0 skips this loop and uses one read.
            for (int i = 0; i < blockCount; ++i) {
                if ((startBlock + i) % 32 == 0) {
                    startFirst = i;
                    if (i == 0) {
                        startFirst = -1;
                    }
                    break;
                }
            }
        }
        // The first read is widened back by startFirst % 4 blocks, and those blocks are skipped
        // when copying. With startFirst 2 it reads blocks 28 to 31 and drops the first 8 bytes.
        int startOffset = startFirst % 4;
        // Starting on a boundary reads one block first, then the rest; a single block is read
        // alone.
        if (startFirst == -1) {
            startOffset = 0;
            startFirst = blockCount > 1 ? 1 : 0;
        }
        long deadline = System.currentTimeMillis() + 2000;
        // A missing reply, a short first read, a bad status or too little data retries until the
        // deadline. A RacomIoException aborts at once.
        while (System.currentTimeMillis() < deadline) {
            NFCVBlockRead read = null;
            if (startFirst != 0) {
                try {
                    read = this.link.readBlocks(startBlock - startOffset, startFirst + startOffset);
                } catch (RacomIoException e1) {
                    throw new IOException("Failed to read first block", e1);
                }
                // No reply or a short first read is retried.
                if (read == null) {
                    err = "No Response from nfc reader";
                    continue;
                }
                if (read.getLength() < 8) {
                    err = "Wrong return length (" + read.getLength() + ")";
                    continue;
                }
            }
            NFCVBlockRead secondRead = null;
            try {
                secondRead = this.link.readBlocks(startBlock + startFirst, blockCount - startFirst);
            } catch (RacomIoException e2) {
                throw new IOException("Failed to read second block", e2);
            }
            if (secondRead == null) {
                err = "No Response from nfc reader";
                continue;
            }
            // When both reads fail, the first read's status is the one reported.
            if (!secondRead.isOkay() || (read != null && !read.isOkay())) {
                if (read != null && !read.isOkay()) {
                    err = read.getStatus().getDescription();
                    continue;
                }
                err = secondRead.getStatus().getDescription();
                continue;
            }
            if (read != null) {
                final byte[] start = read.getBlockData();
                final byte[] end = secondRead.getBlockData();
                // The combined data is the second read plus startFirst blocks of 4 bytes from the
                // first.
                data = new byte[end.length + (startFirst << 2)];
                //read wants wordOffset so ignore blockoffset
                System.arraycopy(start, startOffset << 2, data, 0, startFirst << 2);
                System.arraycopy(end, 0, data, startFirst << 2, end.length);
            } else {
                data = secondRead.getBlockData();
            }
            if (data == null) {
                err = "No Data Recieved";
                continue;
            }
            if (data.length >= byteLength) {
                err = null;
                break;
            }
            err = "Failed to read whole nfc block";
        }
        if (err != null) {
            throw new IOException(err);
        }
        if (data != null) {
            this.logMessage("Read " + data.length + " bytes");
        }
        // Drops the leading bytes before the requested address. For example, offset 2 returns
        // data[2] to data[6] for a length of 5.
        if (blockOffset != 0) {
            byte[] absData = new byte[byteLength];
            System.arraycopy(data, blockOffset, absData, 0, byteLength);
            return absData;
        }
        return data;
    }
}
