package com.dradelio.racom;

/**
 * Return from the low-level USB subsystem, with the meta data returned from the
 * HID transfer.
 *
 */
public final class HidResponse {

    /**
     * The data array may be longer than length; only the first length bytes are valid.
     */
    final byte command;
    final byte[] data;
    final int length;

    public HidResponse(byte command, byte[] data, int length) {
        this.command = command;
        this.data = data;
        this.length = length;
    }

}
