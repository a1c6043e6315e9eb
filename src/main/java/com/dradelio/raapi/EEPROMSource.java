/*
 * Memory areas a transfer targets; getSourceId gives each a numeric id, and NFCInternal and
 * External both have id 1.
 */
package com.dradelio.raapi;

public enum EEPROMSource {
    Internal(0), External(1), Status(2), NFCInternal(1);

    private final int sourceId;

    EEPROMSource(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getSourceId() {
        return sourceId;
    }
}
