/*
 * Binds the generic HID connector to the RAMPI by returning the RAMPI vendor and product id lists
 * for matching.
 */
package com.dradelio.racom;

import java.util.List;

/**
 * RAMPI HID operations class.
 */
final class RampiHidConnector extends HidConnector {

    RampiHidConnector(RAMPI rampi) {
    }

    @Override
    public List getVendorIds() {
        return RAMPI.getVidStatic();
    }

    @Override
    public List getProductIds() {
        return RAMPI.getPidStatic();
    }
}
