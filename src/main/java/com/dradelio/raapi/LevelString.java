package com.dradelio.raapi;

public class LevelString {

    /**
     * A level 0-255 as a percentage.
     */
    public static String intAsString(int level) {
        // Float division rounds to the nearest percent: 128 gives "50%" and 255 gives "100%";
        // there is no clamping, so 510 gives "200%".
        return Math.round(level * 100 / 255f) + "%";
    }
}
