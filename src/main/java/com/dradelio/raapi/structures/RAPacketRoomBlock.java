package com.dradelio.raapi.structures;

/**
 * a bridge's room record.
 */
public class RAPacketRoomBlock extends RaStructure {

    public RAPacketRoomBlock() {
        // A room record is 16 bytes, all zero until data is set.
        super(16);
    }
}
