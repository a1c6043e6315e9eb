/*
 * Stand-in for the maker's HID layer (not available): a bus of stand-in devices, no USB access.
 * Devices are attached with the system property rahid.attach=RAMPI,NFCWAND,RAUSB (any subset) or
 * by attach().
 */
package com.dradelio.rahid;

import com.dradelio.standin.NfcWandStandIn;
import com.dradelio.standin.RampiStandIn;
import com.dradelio.standin.UsbStickStandIn;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RaHid {

    private static final RaHid MANAGER = new RaHid();
    static final int REPORT_SIZE = 64;

    private final List<HidDevice> attached = new CopyOnWriteArrayList<>();
    private volatile HidDevice open;

    private RaHid() {
        for (String name : System.getProperty("rahid.attach", "").split(",")) {
            switch (name.trim().toUpperCase()) {
                case "RAMPI":
                    attach(new RampiStandIn());
                    break;
                case "NFCWAND":
                    attach(new NfcWandStandIn());
                    break;
                case "RAUSB":
                    attach(new UsbStickStandIn());
                    break;
                default:
            }
        }
    }

    public static RaHid getManager() {
        return MANAGER;
    }

    public void attach(HidDevice device) {
        attached.add(device);
    }

    /**
     * Takes the device off the bus, closing it when it is open.
     */
    public void detach(HidDevice device) {
        attached.remove(device);
        if (open == device) {
            open = null;
        }
    }

    public List<HidDevice> getAttachedHidDevices() {
        return new ArrayList<>(attached);
    }

    public boolean open(HidDevice device) {
        if (!attached.contains(device)) {
            return false;
        }
        device.clearReplies();
        open = device;
        return true;
    }

    public boolean isDeviceOpen(HidDevice device) {
        return device != null && open == device;
    }

    public void close() {
        open = null;
    }

    /**
     * Writes a report to the open device; returns the bytes written plus one (the report id), or
     * -1 when no device is open.
     */
    public int write(byte[] data, int length, byte report) {
        HidDevice device = open;
        if (device == null) {
            return -1;
        }
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        device.received(report, out);
        return length + 1;
    }

    /**
     * Reads the open device's next reply into buffer (command byte first, the rest of the 64-byte
     * report zero); returns the report's length, 0 on a timeout, -1 when no device is open.
     */
    public int read(byte[] buffer, int timeoutMillis) {
        HidDevice device = open;
        if (device == null) {
            return -1;
        }
        try {
            byte[] r = device.nextReply(timeoutMillis);
            if (r == null) {
                return 0;
            }
            int n = Math.min(REPORT_SIZE, buffer.length);
            java.util.Arrays.fill(buffer, 0, n, (byte) 0);
            System.arraycopy(r, 0, buffer, 0, Math.min(r.length, n));
            return n;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }
}
