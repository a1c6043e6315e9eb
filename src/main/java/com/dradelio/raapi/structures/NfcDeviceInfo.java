/*
 * Reads an NFC device's info block by fixed offsets: type and subtype at 0 and 1, bootloader
 * version at 2 to 4, and version at 5 to 7; offsets 8 and 9 are not read.
 */
package com.dradelio.raapi.structures;

import com.dradelio.raapi.CAN;

/**
 * The 10-byte info block of an NFC device: type, subtype, bootloader version, version, 2 spare.
 */
public class NfcDeviceInfo extends RaStructure {

    public NfcDeviceInfo() {
        super(10);
    }

    public int getDeviceType() {
        return getByte(0);
    }

    public int getDeviceSubType() {
        return getByte(1);
    }

    public int getBlVersionMaj() {
        return getByte(2);
    }

    public int getBlVersionMin() {
        return getByte(3);
    }

    public int getBlVersionRev() {
        return getByte(4);
    }

    public int getVersionMaj() {
        return getByte(5);
    }

    public int getVersionMin() {
        return getByte(6);
    }

    public int getVersionRev() {
        return getByte(7);
    }

    public byte[] getVersion() {
        // The cast to byte turns any value above 127 negative in the array, for example 200
        // becomes -56.
        return new byte[]{(byte) getVersionMaj(), (byte) getVersionMin(), (byte) getVersionRev()};
    }

    public String getTranslatedType() {
        // Type 3 with subtype 2 gives "RSR_DALI", while an unmatched pair such as 9 and 9 gives
        // "Unknown 9:9".
        return CAN.translateTypeString(getDeviceType(), getDeviceSubType());
    }
}
