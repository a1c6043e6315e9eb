/*
 * Stand-in for an NFC (ISO 15693) tag of a device: a UID, DSFID 0xFF and block memory of 4-byte
 * blocks. Writes outside the first 64 bytes are taken as a firmware image, after which the
 * device's status block at 0x10 reports the processing result (FLASHOK unless a test sets another).
 */
package com.dradelio.standin;

public class NfcTag {

    public final byte[] uid;
    public final byte[] memory = new byte[8192];
    /** The result code the device reports after an image (1 = FLASHOK). */
    public int firmwareResult = 1;

    /** @param uid the UID, most significant byte first */
    public NfcTag(byte[] uid) {
        this.uid = uid;
    }

    void writeBlock(int block, byte[] data, int offset) {
        System.arraycopy(data, offset, memory, block * 4, 4);
        if (block >= 16) {
            memory[0x10] = 0;
            memory[0x11] = (byte) firmwareResult;
        }
    }
}
