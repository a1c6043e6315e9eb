/*
 * Stand-in for the NFC reader chip of the RAMPI and the NFC wand: reader commands (protocol select,
 * send/receive, registers) with ISO 15693 tag frames (inventory, read multiple blocks, write single
 * block) answered from the tag in its field. Replies: result code, length, data.
 */
package com.dradelio.standin;

import com.dradelio.util.Raw;
import java.io.ByteArrayOutputStream;

public class NfcReader {

    /** The one tag that a run puts in the field of the stand-in readers: rahid.tag=<UID in hex>. */
    private static final NfcTag RUN_TAG = System.getProperty("rahid.tag") == null ? null
            : new NfcTag(Raw.hexStringToByteArray(System.getProperty("rahid.tag")));
    /** The tag in the field, or null. */
    public volatile NfcTag tag = RUN_TAG;
    private boolean protocolSelected;
    private int register;

    /** A reader command: code, argument length, arguments. */
    byte[] command(byte[] request) {
        switch (request[0]) {
            case 2: // protocol select
                protocolSelected = true;
                return new byte[]{0, 0};
            case 4: // send/receive a tag frame
                if (!protocolSelected) {
                    return new byte[]{(byte) 0x83, 0};
                }
                byte[] frame = new byte[request[1] & 0xff];
                System.arraycopy(request, 2, frame, 0, frame.length);
                return tagFrame(frame);
            case 8: // read register
                return new byte[]{0, 1, (byte) register};
            case 9: // write register: 0x68, flags, index, value
                if (request.length > 5) {
                    register = request[5] & 0xff;
                }
                return new byte[]{0, 0};
            default:
                return new byte[]{(byte) 0x82, 0};
        }
    }

    private byte[] tagFrame(byte[] f) {
        NfcTag t = tag;
        if (t == null) {
            return new byte[]{(byte) 0x87, 0};
        }
        boolean extended = (f[0] & 0x08) != 0;
        int at = extended ? 4 : 3;
        // Ignores the ISO 15693 address flag; an addressed request puts the 8-byte UID before the
        // block number.
        int block = extended ? (f[2] & 0xff) | (f[3] & 0xff) << 8 : f[2] & 0xff;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(0); // flags: no error
        switch (f[1]) {
            case 0x01: // inventory: DSFID, UID least significant byte first
                answer.write(0xFF);
                for (int i = t.uid.length - 1; i >= 0; i--) {
                    answer.write(t.uid[i]);
                }
                break;
            case 0x23: // read multiple blocks
                // Past memory this throws; an ISO 15693 tag answers with its error flag set.
                answer.write(t.memory, block * 4, ((f[at] & 0xff) + 1) * 4);
                break;
            case 0x21: // write single block
                t.writeBlock(block, f, at);
                break;
            default:
                return new byte[]{(byte) 0x87, 0};
        }
        byte[] a = answer.toByteArray();
        int crc = crc(a);
        byte[] out = new byte[a.length + 5];
        out[0] = (byte) 0x80;
        out[1] = (byte) (a.length + 3);
        System.arraycopy(a, 0, out, 2, a.length);
        out[a.length + 2] = (byte) crc;
        out[a.length + 3] = (byte) (crc >> 8);
        return out;
    }

    /** ISO 15693 CRC: reflected 0x8408, preset 0xFFFF, complemented. */
    private static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
