/*
 * Stand-in for the NFC wand (a USB device): its NFC reader on report 1, answered on report 7.
 */
package com.dradelio.standin;

import com.dradelio.rahid.HidDevice;

public class NfcWandStandIn extends HidDevice {

    public final NfcReader nfc = new NfcReader();

    public NfcWandStandIn() {
        super(0x0483, 0xD0D0, "STM32 Mass Storage");
    }

    @Override
    protected void received(byte report, byte[] data) {
        if (report == 1) {
            reply(7, nfc.command(data));
        }
    }
}
