package com.dradelio.nfc;

/**
 * An inventory reply: flags, DSFID and the 8-byte UID, least significant byte first.
 */
public class NFCVInventory extends NFCVReturnData {

    public String getUid() {
        StringBuilder sb = new StringBuilder();
        // Prints byte 11 down to 4, most significant first; a reply under 12 bytes gives an empty
        // string.
        for (int i = 11; i >= 4 && i < data.length; i--) {
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    public int getDsfid() {
        // This gives -1 when the reply is too short to hold a DSFID.
        return data.length > 3 ? data[3] & 0xff : -1;
    }
}
