package com.dradelio.action;

/**
 * Turns received frames into actions. The payload's first byte is the command: ACK (0x10),
 * WHO_AM_I (0x11) and REPLY_DATA (0x25) give their own action types.
 */
public class ActionHandler {

    /**
     * Command bytes are compared with the payload's first byte read as unsigned, 0 to 255.
     */
    public static final int ACK = 0x10;
    public static final int WHO_AM_I = 0x11;
    public static final int ARE_YOU_THERE = 0x12;
    public static final int DISCOVER = 0x13;
    public static final int REPLY_DATA = 0x25;

    public static RAction handleData(int room, int channel, byte[] payload, ActionSource source) {
        // Frames given this way carry no unique id, so it is recorded as -1.
        return handleData(room, channel, -1, payload, source);
    }

    /**
     * A wired frame: raw is the sender's room (2 bytes), channel and unique id (2 bytes), data the
     * payload.
     */
    public static RAction handleData(byte[] raw, byte rssi, byte[] data, ActionSource source) {
        // Room is little-endian, so raw bytes 0x34, 0x12 give 0x1234; too short a raw gives room
        // 0, channel 0 and unique id -1.
        int room = raw.length > 1 ? (raw[0] & 0xff) | (raw[1] & 0xff) << 8 : 0;
        int channel = raw.length > 2 ? raw[2] & 0xff : 0;
        int uniqueId = raw.length > 4 ? (raw[3] & 0xff) | (raw[4] & 0xff) << 8 : -1;
        return handleData(room, channel, uniqueId, data, source);
    }

    private static RAction handleData(int room, int channel, int uniqueId, byte[] payload, ActionSource source) {
        RAction action;
        // An empty payload gives -1, which matches no command and yields a plain RAction; a null
        // payload throws NullPointerException.
        switch (payload.length > 0 ? payload[0] & 0xff : -1) {
            case ACK:
                action = new RActionAk();
                break;
            case WHO_AM_I:
                action = new RActionWhoAmI();
                break;
            case REPLY_DATA:
                action = new RActionReplyData();
                break;
            default:
                action = new RAction();
        }
        // The payload array is stored as given, not copied.
        action.set(source, room, channel, uniqueId, payload);
        return action;
    }
}
