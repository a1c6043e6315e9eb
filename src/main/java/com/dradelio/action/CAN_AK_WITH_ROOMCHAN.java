package com.dradelio.action;

/**
 * An acknowledgement together with the address and unique id of the device that gave it.
 */
public class CAN_AK_WITH_ROOMCHAN {

    /**
     * All fields are set once; room, channel and uniqueId are stored as given and never read from
     * ak.
     */
    private final RActionAk ak;
    private final int uniqueId;
    private final int room;
    private final int channel;

    public CAN_AK_WITH_ROOMCHAN(RActionAk ak, int uniqueId, int room, int channel) {
        this.ak = ak;
        this.uniqueId = uniqueId;
        this.room = room;
        this.channel = channel;
    }

    public RActionAk getAk() {
        return ak;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public int getRoom() {
        return room;
    }

    public int getChannel() {
        return channel;
    }
}
