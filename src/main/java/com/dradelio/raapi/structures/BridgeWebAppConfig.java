package com.dradelio.raapi.structures;

/**
 * the bridge's web configuration.
 */
public class BridgeWebAppConfig extends RaStructure {

    public BridgeWebAppConfig() {
        // 128 bytes, the length EEPROMloc takes for a block of this class.
        super(128);
    }
}
