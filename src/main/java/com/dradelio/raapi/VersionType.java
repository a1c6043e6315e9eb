/*
 * Plain holder for a control device's type name and version bytes; both start null, and the array
 * is stored and returned without copying.
 */
package com.dradelio.raapi;

/**
 * A control device's type name and version.
 */
public class VersionType {

    private String type;
    private byte[] version;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }
}
