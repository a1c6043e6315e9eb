package com.dradelio.action;

/**
 * A device's answer to who-am-I: the room and channel it is set to.
 */
public class RActionWhoAmI extends RAction {

    /**
     * Little-endian payload bytes 1 and 2, so 0x05, 0x01 give 261.
     */
    public int getOutputRoom() {
        return payloadByte(1) | payloadByte(2) << 8;
    }

    public int getOutputChannel() {
        return payloadByte(3);
    }

    /**
     * This comes from the frame header, not the payload, and is -1 when the frame had none.
     */
    public int getOutputUniqueId() {
        return getRcvUniqueId();
    }
}
