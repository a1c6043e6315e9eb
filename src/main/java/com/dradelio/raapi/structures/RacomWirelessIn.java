/*
 * Decodes a radio status block made of six header bytes followed by a payload. Every getter reads
 * through getByte, so bytes past the end read as 0 instead of failing.
 */
package com.dradelio.raapi.structures;

/**
 * The radio's status: tx count, new-word flag, room (2), channel, payload length, payload.
 */
public class RacomWirelessIn extends RaStructure {

    public int getTxCount() {
        return getByte(0);
    }

    public boolean isNewWord() {
        return getByte(1) != 0;
    }

    public int getRoom() {
        return getByte(2) | getByte(3) << 8;
    }

    public int getChannel() {
        return getByte(4);
    }

    public byte[] getPayload() {
        // The payload length byte is clamped to the bytes after the header: a 10-byte block
        // claiming 9 gives 4, and a block under 6 bytes gives 0.
        byte[] payload = new byte[Math.min(getByte(5), Math.max(0, data.length - 6))];
        System.arraycopy(data, 6, payload, 0, payload.length);
        return payload;
    }

    public String getStatus() {
        return "Tx:" + getTxCount() + " New:" + isNewWord() + " Room:" + getRoom() + " Channel:" + getChannel();
    }
}
