package com.dradelio.raapi;

import com.dradelio.action.RActionAk;

/**
 * A bridge listed among the wired devices found, as an acknowledgement of its own.
 */
public class RActionAkBridge extends RActionAk {

    private int devType;
    private int devSubType;
    private String macAddress;

    /**
     * Type and subtype come from these fields, not the payload, and read 0 until set; getVersion
     * still reads the payload.
     */
    @Override
    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    @Override
    public int getDevSubType() {
        return devSubType;
    }

    public void setDevSubType(int devSubType) {
        this.devSubType = devSubType;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
