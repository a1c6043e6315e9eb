/*
 * Mutable holder for an online check's outcome: status type, message, version bytes and the
 * recognised wired type, each null until set.
 */
package com.dradelio.raapi;

/**
 * The result of checking whether a device is online.
 */
public class DeviceStatus {

    private DeviceStatusType status;
    private String statusMessage;
    private byte[] version;
    private CanType type;

    public DeviceStatusType getStatus() {
        return status;
    }

    public void setStatus(DeviceStatusType status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public CanType getType() {
        return type;
    }

    public void setType(CanType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints "null: null" when nothing has been set.
        return status + ": " + statusMessage;
    }
}
