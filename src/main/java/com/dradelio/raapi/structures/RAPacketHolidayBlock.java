package com.dradelio.raapi.structures;

/**
 * a bridge's holiday record.
 */
public class RAPacketHolidayBlock extends RaStructure {

    public RAPacketHolidayBlock() {
        // A holiday record is 22 bytes, all zero until data is set.
        super(22);
    }
}
