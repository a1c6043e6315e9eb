package com.dradelio.raapi;

import com.dradelio.action.ActionHandler;
import com.dradelio.action.RActionWhoAmI;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wired (CAN) bus requests and device types.
 */
public class CAN {

    /**
     * Asks every wired device who it is (again=true asks only those not yet answered) and returns
     * the who-am-I answers.
     */
    public static List discover(ControlDeviceWired wired, boolean again) throws IOException {
        // Sent to room 0, channel 0, with the second byte 1 for again; a failed send becomes
        // IOException.
        if (!wired.sendMessage(0, 0, new byte[]{ActionHandler.DISCOVER, (byte) (again ? 1 : 0)})) {
            throw new IOException("Discover failed");
        }
        List whoAmIs = new ArrayList();
        // Anything but who-am-I answers, acknowledgements included, is left out.
        for (Object o : wired.getPackets()) {
            if (o instanceof RActionWhoAmI) {
                whoAmIs.add(o);
            }
        }
        return whoAmIs;
    }

    /**
     * Asks the device that answered who-am-I, by its unique id, to acknowledge.
     */
    public static boolean areYouThere(ControlDeviceWired wired, RActionWhoAmI who) throws IOException {
        int id = who.getOutputUniqueId();
        // The unique id goes low byte first, so 0x1234 is sent as 0x34, 0x12.
        return wired.sendMessage(who.getOutputRoom(), who.getOutputChannel(),
                new byte[]{ActionHandler.ARE_YOU_THERE, (byte) id, (byte) (id >> 8)});
    }

    /**
     * Asks every device at room and channel to acknowledge.
     */
    public static boolean areYouThere(ControlDeviceWired wired, int room, int channel) throws IOException {
        return wired.sendMessage(room, channel, new byte[]{ActionHandler.ARE_YOU_THERE});
    }

    /**
     * Returns null for a pair that is not in CanType.
     */
    public static CanType translateType(int type, int subType) {
        for (CanType ct : CanType.values()) {
            if (ct.getType() == type && ct.getSubType() == subType) {
                return ct;
            }
        }
        return null;
    }

    public static String translateTypeString(int type, int subType) {
        CanType ct = translateType(type, subType);
        // An unknown pair reads like "Unknown 4:0".
        return ct == null ? "Unknown " + type + ":" + subType : ct.toString();
    }

    /**
     * Matched by enum name through isType; the first match in declaration order wins, and none
     * gives null.
     */
    public static CanType getType(Device d) {
        for (CanType ct : CanType.values()) {
            if (d.isType(ct.toString())) {
                return ct;
            }
        }
        return null;
    }
}
