package com.dradelio.nfc;

/**
 * A block read reply: flags, then the blocks' bytes.
 */
public class NFCVBlockRead extends NFCVReturnData {

    public byte[] getBlockData() {
        // Skips 3 header bytes and 3 trailer bytes, so a 10-byte reply gives 4.
        byte[] blocks = new byte[Math.max(0, data.length - 6)];
        System.arraycopy(data, 3, blocks, 0, blocks.length);
        return blocks;
    }
}
