package com.dradelio.raapi.structures;

/**
 * a bridge's channel record.
 */
public class RAPacketChannelBlock extends RaStructure {

    public RAPacketChannelBlock() {
        // A channel record is 16 bytes, all zero until data is set.
        super(16);
    }
}
