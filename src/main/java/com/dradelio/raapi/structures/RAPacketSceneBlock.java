package com.dradelio.raapi.structures;

/**
 * a bridge's scene record.
 */
public class RAPacketSceneBlock extends RaStructure {

    public RAPacketSceneBlock() {
        // A scene record is 16 bytes, all zero until data is set.
        super(16);
    }
}
