package com.dradelio.raapi.structures;

/**
 * A raw action frame: the frame's bytes from getActionStart() on are shown as hex.
 */
public class ActionStructure extends RaStructure {

    public int getActionStart() {
        return 0;
    }

    public void getQuickText(StringBuilder sb) {
        // Upper-case hex, two digits per byte with no separators, so bytes 0x0A, 0xFF give "0AFF".
        for (int i = getActionStart(); i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
        }
    }
}
