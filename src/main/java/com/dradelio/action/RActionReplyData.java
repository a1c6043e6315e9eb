package com.dradelio.action;

import java.util.Arrays;

/**
 * Memory read back from a device.
 */
public class RActionReplyData extends RAction {

    /**
     * The command byte is dropped, so a payload holding only the command gives an empty array.
     */
    public byte[] getReplyData() {
        return Arrays.copyOfRange(getPayload(), 1, getPayload().length);
    }
}
