/*
 * Binds the generic HID connector to the NFC wand by supplying the wand's vendor and product id
 * lists for device matching.
 */
package com.dradelio.racom;

import java.util.List;

/**
 * NFC Wand HID connector code
 */
final class NfcWandHidConnector extends HidConnector {

    NfcWandHidConnector(NfcWand wand) {
    }

    @Override
    public List getVendorIds() {
        return NfcWand.getVidStatic();
    }

    @Override
    public List getProductIds() {
        return NfcWand.getPidStatic();
    }
    
}
