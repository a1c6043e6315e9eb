package com.dradelio.racom;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.rahid.HidDevice;
import com.dradelio.rahid.RaHid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.openide.util.Exceptions;

/**
 * Base class for writing HID transciever code
 *
 */
public abstract class HidConnector {

    /**
     * HID device handle
     */
    private static volatile HidDevice device;
    /**
     * Timer object for polling
     */
    private static Timer pollTimer = null;
    /**
     * Reusable data buffer
     */
    private static final byte[] buffer = new byte[64];

    /**
     * Get the HID manufacturer ids
     *
     * @return The list of vendor IDs
     */
    public abstract List getVendorIds();

    /**
     * Get the HID product ids
     *
     * @return The list of product IDs
     */
    public abstract List getProductIds();

    /**
     * Check if this device is attached
     *
     * @param vids vendor id list
     * @param pids product id list
     * @return true if an attached device matches a vendor and product id pair
     */
    public static boolean isAttached(List vids, List pids) {
        // Pairs vids and pids by index, so pids must be at least as long as vids.
        RaHid hidManager = RaHid.getManager();
        List<HidDevice> devices = hidManager.getAttachedHidDevices();

        for (HidDevice dev : devices) {
            for (int x = 0; x < vids.size(); x++) {
                Short vid = (Short) vids.get(x);
                Short pid = (Short) pids.get(x);
                // Short == compares by reference unless the accessor returns a primitive, in which
                // case the Short is unboxed.
                if (vid == dev.getVendorId()
                        && pid == dev.getProductId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Update the availability of the known USB devices in the list and add
     * entries for attached devices that are not in it yet.
     *
     */
    public static void updateDevices(List devices) {
        // Every listed device of a known USB class is first marked unavailable, then re-enabled if
        // a matching HID device is attached.
        RaHid hidManager = RaHid.getManager();
        List<HidDevice> hidDevices = hidManager.getAttachedHidDevices();

        // Make it easy to add another type of device later
        List<Class<? extends ControlDevice>> deviceTypes
                = new ArrayList<Class<? extends ControlDevice>>();
        List<List<Short>> vidClasses
                = new ArrayList<List<Short>>();
        List<List<Short>> pidClasses
                = new ArrayList<List<Short>>();
        deviceTypes.add(RAMPI.class);
        vidClasses.add(RAMPI.getVidStatic());
        pidClasses.add(RAMPI.getPidStatic());
        deviceTypes.add(USBDevice.class);
        vidClasses.add(USBDevice.getVidStatic());
        pidClasses.add(USBDevice.getPidStatic());
        deviceTypes.add(NfcWand.class);
        vidClasses.add(NfcWand.getVidStatic());
        pidClasses.add(NfcWand.getPidStatic());

        // Hide old devices from view
        for (Object dev : devices) {
            Class<? extends Object> devClass = dev.getClass();
            // Only exact class matches are hidden; subclasses of these types are left untouched.
            if (deviceTypes.contains(devClass)) {
                // Set all of this type to be un-available
                ControlDevice r = (ControlDevice) dev;
                r.setAvailable(false);
            }
        }

        for (HidDevice dev : hidDevices) {
            for (int x = 0; x < deviceTypes.size(); x++) {
                List<Short> vids = vidClasses.get(x);
                for (int y = 0; y < vids.size(); y++) {
                    Short vid = vids.get(y);
                    Short pid = pidClasses.get(x).get(y);
                    Class<? extends Object> deviceClass = deviceTypes.get(x);
                    if (vid == dev.getVendorId()
                            && pid == dev.getProductId()) {
                        String desc = dev.getProduct();
                        // Search through devicelist to find existing
                        boolean found = false;
                        // Every existing entry of the matched class is marked available, not just
                        // one, so several entries of one class all follow a single attached
                        // device.
                        for (Object obj : devices) {
                            if (deviceClass.isInstance(obj)) {
                                found = true;
                                // Mark this device as available
                                ControlDevice r = (ControlDevice) obj;
                                r.setAvailable(true);
                                // If has a description, try to save it
                                if (desc != null && !desc.isEmpty()) {
                                    // This product string is shown under the name RA-NFC.
                                    if (desc.equals("STM32 Mass Storage")) {
                                        r.setDeviceName("RA-NFC");
                                    } else {
                                        r.setDeviceName(desc.trim());
                                    }
                                } else {
                                    desc = "ERR";
                                }
                            }
                        }

                        // No matching system controller on the system, add one
                        if (!found) {

                            ControlDevice newDevice = null;
                            try {
                                // A new entry needs a public no-argument constructor; if creation
                                // fails, the device is only logged and left out.
                                newDevice = (ControlDevice) deviceClass.newInstance();
                                newDevice.setDeviceName(desc);
                                if (desc == null) {
                                    newDevice.setDeviceName(" ");
                                } else if (desc.equals("STM32 Mass Storage")) {
                                    newDevice.setDeviceName("RA-NFC");
                                } else {
                                    newDevice.setDeviceName(desc);
                                }
                                newDevice.setDeviceType("USB");
                                newDevice.setAvailable(true);
                                devices.add(newDevice);
                            } catch (InstantiationException ex) {
                                if (newDevice != null) {
                                    System.err.println(newDevice.getClass().toString());
                                }
                                Exceptions.printStackTrace(ex);
                            } catch (IllegalAccessException ex) {
                                if (newDevice != null) {
                                    System.err.println(newDevice.getClass().toString());
                                }
                                Exceptions.printStackTrace(ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null on a timeout or a failed read. Otherwise byte 0 becomes the command and the
     * remaining bytesRead - 1 bytes are the data.
     */
    public static HidResponse readResponse(long timeoutMillis) throws IOException {
        final RaHid manager = RaHid.getManager();

        if (manager.isDeviceOpen(device)) {
            // The buffer is shared and static, so concurrent reads would overwrite each other.
            int bytesRead = manager.read(buffer, (int) timeoutMillis);
            if (bytesRead <= 0) {
                return null;
            }

            HidResponse r = new HidResponse(buffer[0],
                    new byte[bytesRead],
                    bytesRead - 1);
            System.arraycopy(buffer, 1, r.data, 0, bytesRead - 1);
            return r;
        } else {
            throw new IOException("Not connected");
        }
    }

    protected final void send(byte recipient, byte[] out) throws IOException {
        final RaHid manager;

        manager = RaHid.getManager();
        if (out != null) {
            if (manager.isDeviceOpen(device)) {
                // A write that reports more than one byte is counted one lower, so that amt can be
                // compared with out.length.
                int amt = manager.write(out, out.length, recipient);
                if (amt > 1) {
                    amt = amt - 1;
                }
                // A negative count closes the device; a short write throws but leaves the device
                // open.
                if (amt < 0) {
                    manager.close();
                    throw new IOException("Lost Connection");
                } else if (amt < out.length) {
                    throw new IOException("Failed to return");
                }
            } else {
                throw new IOException("Not connected");
            }
        }
    }

    /**
     * The HID device is prepared at this point, it just needs to send the bytes
     *
     * @param command Command type
     * @param out Data to send
     * @param timeout max time in ms to block for
     * @return the response, or null if nothing was read
     * @throws IOException
     */
    protected final HidResponse sendAndRead(byte command,
            byte[] out, long timeout) throws IOException {

        send(command, out);
        return readResponse(timeout);
    }

    /**
     * Open the first attached HID device matching this connector's vendor and
     * product ids
     */
    protected final boolean open() {
        RaHid manager = RaHid.getManager();

        // Disconnect the device if it is opened
        close();

        try {
            List<HidDevice> hidDevices = RaHid.getManager().getAttachedHidDevices();
            HidDevice detectedDevice = null;
            for (HidDevice devInfo : hidDevices) {
                if (this.getVendorIds().contains(devInfo.getVendorId())) {
                    if (this.getProductIds().contains(devInfo.getProductId())) {
                        detectedDevice = devInfo;
                        break;
                    }
                }
            }

            if (detectedDevice == null) {
                // Didn't find anything
                return false;
            }

            // The static handle is set before opening, so it is shared by every connector.
            device = detectedDevice;

            if (!manager.open(device)) {
                return false;
            }

            if (device == null) {
                return false;
            }

        } catch (Exception ex) {
            System.err.println(ex.toString());
            return false;
        }
        return true;
    }

    /**
     * Ensures the device is closed
     *
     * @return always true
     */
    protected static boolean close() {
        RaHid manager = RaHid.getManager();

        if (manager.isDeviceOpen(device)) {
            manager.close();
        }

        return true;
    }

    /**
     * Ask if the device is currently connected
     *
     * @return returns true if open
     */
    public static boolean isOpen() {
        RaHid manager = RaHid.getManager();
        return manager.isDeviceOpen(device);
    }
}
