package com.dradelio.action;

/**
 * One received action: where it came from, its address and its payload (command byte first).
 */
public class RAction {

    private ActionSource source;
    private int room;
    private int channel;
    /**
     * These defaults make getCommand and getRcvUniqueId give -1 before set is called.
     */
    private int rcvUniqueId = -1;
    private byte[] payload = new byte[0];

    /**
     * Package-private, so only this package, such as ActionHandler, fills an action in.
     */
    void set(ActionSource source, int room, int channel, int rcvUniqueId, byte[] payload) {
        this.source = source;
        this.room = room;
        this.channel = channel;
        this.rcvUniqueId = rcvUniqueId;
        this.payload = payload;
    }

    public int getRoom() {
        return room;
    }

    public int getChannel() {
        return channel;
    }

    public int getCommand() {
        return payload.length > 0 ? payload[0] & 0xff : -1;
    }

    /**
     * This is the stored array itself, so changes to it show in this action.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * The sender's unique id, or -1 when the frame carries none.
     */
    public int getRcvUniqueId() {
        return rcvUniqueId;
    }

    /**
     * Bytes past the end read as 0, so a short payload gives zero fields instead of throwing.
     */
    int payloadByte(int index) {
        return index < payload.length ? payload[index] & 0xff : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + source + " Room:" + room + " Channel:" + channel + " Command:" + getCommand();
    }
}
