package com.dradelio.raapi.structures;

/**
 * a bridge's info record.
 */
public class RAPacketInfoBlock extends RaStructure {

    public RAPacketInfoBlock() {
        // An info record is 6 bytes, all zero until data is set.
        super(6);
    }
}
