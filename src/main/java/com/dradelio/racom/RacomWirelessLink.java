package com.dradelio.racom;

import com.dradelio.raapi.structures.RacomWirelessIn;

import java.io.IOException;

/**
 * Handles Racom wireless configuring protocol.
 *
 */
abstract public class RacomWirelessLink {

    /**
     * Sends one framed request of the given type and returns the raw reply bytes; the reply's
     * first byte is its type and the payload starts at index 2.
     */
    public abstract byte[] transceive(byte type, byte[] data, int timeoutmS) throws IOException;

    /**
     * Writes the command and polls status for up to 2500 ms; true only once a status reply
     * reports a transmit count of zero, false on timeout.
     */
    public final boolean sendConfigAndConfirm(int room, int channel, int instruction, int data, int subData, int retry) throws IOException {
        // Leading byte 1 marks a configuration write; each value is truncated to one byte, so
        // values above 255 wrap.
        sendRequest(NfcWand.HID_TYPE_RACOM_OUT, new byte[] {1, (byte) room, (byte) channel, (byte) instruction, (byte) data, (byte) subData, (byte) retry});
        long timeStarted = System.currentTimeMillis();
        while (System.currentTimeMillis() - timeStarted < 2500) {
            RacomWirelessIn r = readStatus();
            if (r != null && r.getTxCount() == 0) {
                return true;
            }
        }
        return false;
    }

    public final RacomWirelessIn readStatus() throws IOException {
        // Leading byte 0 asks for status; with this selector the reply type is not checked.
        return sendRequest(NfcWand.HID_TYPE_RACOM_OUT, new byte[] {0});
    }

    /** Sends a request and accepts the reply only if its type matches the request. */
    private RacomWirelessIn sendRequest(byte type, byte[] req) throws IOException {
        byte[] in = transceive(type, req, 1000);
        RacomWirelessIn out = null;
        if (in != null) {
            // A reply needs at least the type byte, one more header byte and one data byte to be
            // usable.
            if (in.length < 3) {
                return null;
            }
            if (req[0] == 1) {
                if (in[0] != NfcWand.HID_TYPE_NFC_IN) {
                    return null;
                }
            } else if (req[0] == 2) {
                if (in[0] != NfcWand.HID_TYPE_RACOM_IN) {
                    return null;
                }
            } else if (req[0] == 3) {
                if (in[0] != NfcWand.HID_TYPE_EEPROM_IN) {
                    return null;
                }
            }
            out = new RacomWirelessIn();
            // Drops the two header bytes, e.g. a 10-byte reply yields 8 data bytes.
            byte[] buffer = new byte[in.length - 2];
            System.arraycopy(in, 2, buffer, 0, in.length - 2);
            out.setData(buffer);
        }
        return out;
    }
}
