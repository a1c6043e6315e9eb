/*
 * Stand-in for a wired (CAN) device behind the bridge stand-in: a room, channel, type, version,
 * unique id and memory. It answers the frames the bridge relays with "*raw,rssi,data" lines.
 */
package com.dradelio.standin;

import java.util.ArrayList;
import java.util.List;

public class WiredDevice {

    public final int room;
    public final int channel;
    final int type;
    final int subType;
    final byte[] version;
    final int uniqueId;
    public final byte[] memory = new byte[1 << 16];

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
        boolean all = toRoom == 0 && toChannel == 0;
        if (f.length == 0 || !(all || toRoom == room && toChannel == channel)) {
            return out;
        }
        switch (f[0] & 0xff) {
            case 0x13: // discover
                out.add(answer(new byte[]{0x11, (byte) room, (byte) (room >> 8), (byte) channel}));
                break;
            case 0x12: // are you there, optionally by unique id
                if (f.length < 3 || ((f[1] & 0xff) | (f[2] & 0xff) << 8) == uniqueId) {
                    out.add(answer(new byte[]{0x10, (byte) type, (byte) subType, version[0], version[1], version[2]}));
                }
                break;
            default:
        }
        return out;
    }

    private String answer(byte[] data) {
        byte[] raw = {(byte) room, (byte) (room >> 8), (byte) channel, (byte) uniqueId, (byte) (uniqueId >> 8)};
        return "*" + BridgeStandIn.hex(raw) + ",00," + BridgeStandIn.hex(data);
    }
}
