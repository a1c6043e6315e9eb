/*
 * Names the numeric result a device reports after processing a firmware image; fromCode checks
 * every constant for an exact code match.
 */
package com.dradelio.racom;

/**
 * Result code reported by the device after processing a firmware image
 */
public enum FirmwareStatus {

    DEFAULTRC(0),
    FLASHOK(1),
    BADCRC(2),
    BADLENGTH(3),
    MISALIGNED(4),
    WRONG_DEVICE(5),
    WRONG_SUBDEV(6),
    UNKNOWN_ERROR(255);
    private final int code;

    private FirmwareStatus(int code) {
        this.code = code;
    }

    public static FirmwareStatus fromCode(int code) {
        for (FirmwareStatus st : FirmwareStatus.values()) {
            if (st.code == code) {
                return st;
            }
        }
        // Any code with no matching constant, such as 7, maps to UNKNOWN_ERROR, the same as 255.
        return FirmwareStatus.UNKNOWN_ERROR;
    }

}
