package com.dradelio.raapi.structures;

/**
 * a bridge's channel scene record.
 */
public class RAPacketChannelScene extends RaStructure {

    public RAPacketChannelScene() {
        // A channel scene record is 20 bytes, all zero until data is set.
        super(20);
    }
}
