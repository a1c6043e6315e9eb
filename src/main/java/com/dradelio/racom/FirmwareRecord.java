package com.dradelio.racom;

/**
 * One data record of a firmware file: its address, segment and bytes.
 */
final class FirmwareRecord {

    final int address;
    final int segment;
    final byte[] data;

    /**
     * The data array is held as given, not copied.
     */
    FirmwareRecord(int address, int segment, byte[] data) {
        this.address = address;
        this.segment = segment;
        this.data = data;
    }
}
