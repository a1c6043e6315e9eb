/*
 * Gives a HidConnector the vendor and product id lists held statically by USBDevice.
 */
package com.dradelio.racom;

import java.util.List;

final class UsbDeviceIdSource extends HidConnector {

    UsbDeviceIdSource(USBDevice device) {
    }

    @Override
    public final List getVendorIds() {
        return USBDevice.getVidStatic();
    }

    @Override
    public final List getProductIds() {
        return USBDevice.getPidStatic();
    }
    
}
