/*
 * Result codes that NFCVReturnData.getStatus derives from a reader reply's first byte, each with
 * readable text for display.
 */
package com.dradelio.nfc;

/**
 * Result codes of the NFC reader.
 */
public enum NFCVErrorCode {
    ANSWER_OK("OK"),
    ERROR_NOTAGORWAIT("No tag or frame wait timeout"),
    ERROR_FRAMESTART("Invalid start of frame"),
    ERROR_PROTOCOL("Protocol not selected"),
    ERROR_NOTAGTIMEOUT("No tag answer");

    private final String description;

    NFCVErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
