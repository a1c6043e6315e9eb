package com.dradelio.raapi.structures;

/**
 * a bridge's scene cache record.
 */
public class RAPacketSceneCache extends RaStructure {

    public RAPacketSceneCache() {
        // A scene cache record is 128 bytes, all zero until data is set.
        super(128);
    }
}
