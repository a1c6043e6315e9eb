/*
 * Reads an NFC device's address block by fixed offsets: a UID printed from byte 7 down to byte 0,
 * then extended house, house, room and channel, with the two-byte fields low byte first.
 */
package com.dradelio.raapi.structures;

/**
 * An NFC device's address block: 8 UID bytes, extended house, house (2), room (2), channel.
 */
public class NfcDeviceAddress extends RaStructure implements DeviceAddress {

    public NfcDeviceAddress() {
        super(14);
    }

    public String getUid() {
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            sb.append(String.format("%02X", getByte(i)));
        }
        return sb.toString();
    }

    @Override
    public int getExtendedHouse() {
        return getByte(8);
    }

    @Override
    public int getHouse() {
        // Shift binds tighter than |, so bytes 9=0x34 and 10=0x12 give 0x1234, which is 4660.
        return getByte(9) | getByte(10) << 8;
    }

    @Override
    public int getRoom() {
        return getByte(11) | getByte(12) << 8;
    }

    @Override
    public int getChannel() {
        return getByte(13);
    }
}
