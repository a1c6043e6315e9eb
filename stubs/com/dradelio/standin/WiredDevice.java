/*
 * Stand-in for a wired (CAN) device behind the bridge stand-in: a room, channel, type, version,
 * unique id and memory. It answers the frames the bridge relays with "*raw,rssi,data" lines:
 * raw is its room (2 bytes), channel and unique id (2 bytes), data the answer, command first.
 */
package com.dradelio.standin;

import com.dradelio.util.Raw;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WiredDevice {

    /** The room that firmware frames go to; the channel is the type shifted left by two. */
    static final int FIRMWARE_ROOM = 0x3f0;

    public final int room;
    public final int channel;
    final int type;
    final int subType;
    final byte[] version;
    final int uniqueId;
    /** Memory by source: internal, external. */
    public final byte[][] memory = new byte[2][1 << 16];
    public int restarts;
    /** The last firmware image whose checksum matched, or null. */
    public byte[] firmware;
    private ByteArrayOutputStream upload;
    private int uploadSum;
    private boolean acknowledged;

    public WiredDevice(int room, int channel, int type, int subType, byte[] version, int uniqueId) {
        this.room = room;
        this.channel = channel;
        this.type = type;
        this.subType = subType;
        this.version = version;
        this.uniqueId = uniqueId;
    }

    /** The answers to a frame sent to room/channel (0/0 reaches every device). */
    List<String> frame(int toRoom, int toChannel, byte[] f) {
        List<String> out = new ArrayList<>();
        if (toRoom == FIRMWARE_ROOM && toChannel >> 2 == type) {
            firmwareFrame((toChannel & 3) == 1, f);
            return out;
        }
        boolean all = toRoom == 0 && toChannel == 0;
        if (f.length == 0 || !(all || toRoom == room && toChannel == channel)) {
            return out;
        }
        int address = f.length > 3 ? (f[1] & 0xff) | (f[2] & 0xff) << 8 | (f[3] & 0xff) << 16 : 0;
        switch (f[0] & 0xff) {
            case 0x13: // discover; a repeated pass (1) is answered only by devices not yet acknowledged
                if (f.length > 1 && f[1] == 0) {
                    acknowledged = false;
                }
                if (!acknowledged) {
                    out.add(answer(new byte[]{0x11, (byte) room, (byte) (room >> 8), (byte) channel}));
                }
                break;
            case 0x12: // are you there, optionally by unique id
                if (f.length < 3 || ((f[1] & 0xff) | (f[2] & 0xff) << 8) == uniqueId) {
                    acknowledged |= f.length >= 3;
                    out.add(answer(new byte[]{0x10, (byte) type, (byte) subType, version[0], version[1], version[2]}));
                }
                break;
            case 0x22: // internal write: 16-bit address, data
                System.arraycopy(f, 3, memory[0], address & 0xffff, f.length - 3);
                break;
            case 0x23: // external write: 24-bit address, data
                System.arraycopy(f, 4, memory[1], address & 0xffff, f.length - 4);
                break;
            case 0x24: // read: 24-bit address, source, count
                byte[] reply = new byte[1 + (f[5] & 0xff)];
                reply[0] = 0x25;
                System.arraycopy(memory[f[4] == 0 ? 0 : 1], address & 0xffff, reply, 1, reply.length - 1);
                out.add(answer(reply));
                break;
            default:
        }
        return out;
    }

    /** A sub-command sent to the device's address: 0xF4 with 0xAA, 0x55 restarts it. */
    void subCommand(int command, int data1, int data2) {
        if (command == 0xF4 && data1 == 0xAA && data2 == 0x55) {
            restarts++;
        }
    }

    /** Start (13, 2) and end (13, 3, checksum) frames, or 8 data bytes of an upload. */
    private void firmwareFrame(boolean data, byte[] f) {
        if (data && upload != null) {
            upload.write(f, 0, f.length);
            for (byte b : f) {
                uploadSum += b & 0xff;
            }
        } else if (!data && f.length == 8 && f[4] == 13 && f[5] == 2) {
            upload = new ByteArrayOutputStream();
            uploadSum = 0;
        } else if (!data && f.length == 8 && f[4] == 13 && f[5] == 3 && upload != null) {
            int cs = (f[6] & 0xff) | (f[7] & 0xff) << 8;
            if (((uploadSum + cs) & 0xffff) == 0) {
                firmware = upload.toByteArray();
            }
            upload = null;
        }
    }

    private String answer(byte[] data) {
        byte[] raw = {(byte) room, (byte) (room >> 8), (byte) channel, (byte) uniqueId, (byte) (uniqueId >> 8)};
        return "*" + Raw.ByteArrayTohexString(raw) + ",00," + Raw.ByteArrayTohexString(data);
    }
}
