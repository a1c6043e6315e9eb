package com.dradelio.action;

/**
 * An acknowledgement: device type, subtype and version (major, minor, revision).
 */
public class RActionAk extends RAction {

    /**
     * These read payload bytes 1 to 5, and any that are missing read as 0.
     */
    public int getDevType() {
        return payloadByte(1);
    }

    public int getDevSubType() {
        return payloadByte(2);
    }

    public byte[] getVersion() {
        return new byte[]{(byte) payloadByte(3), (byte) payloadByte(4), (byte) payloadByte(5)};
    }
}
