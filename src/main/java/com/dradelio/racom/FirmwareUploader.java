package com.dradelio.racom;

import com.dradelio.raapi.ApplicationVersion;
import com.dradelio.raapi.CAN;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.structures.NfcDeviceInfo;
import com.dradelio.util.Raw;
import com.dradelio.util.Versions;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;

/**
 * Base implementation of code for uploading a firmware file. The functions
 * that perform the actual write operations need to be provided by the
 * inheriting class.
 */
public abstract class FirmwareUploader {

    /**
     * -1 marks the device type as not yet read from a ##TYPE tag; S= records are refused while
     * either field still holds it.
     */
    private int deviceType = -1;
    private int deviceSubType = -1;
    private String typeName;
    private String versionRequirement;
    private int imageLength;

    public abstract void writeBlock(int address, byte[] data, int length,
            AtomicBoolean cancel) throws TransferFailException;

    public abstract byte[] readBlock(int address, int byteCount,
            AtomicBoolean cancel) throws TransferFailException;

    public abstract void reportStatus(String status);

    public abstract void onUploadDone();
    /**
     * Read the device information containing the device type details and
     * bootloader version
     *
     * @param cancel caller can cancel this operation
     * @return the device info if successful or null if an error occured
     */
    private NfcDeviceInfo readDeviceInfo(AtomicBoolean cancel) {
        try {
            byte[] rb;
            // Reads 0x0A bytes from address 0x20, the block holding device type, subtype and
            // bootloader version.
            if ((rb = readBlock(0x20, 0x0A, cancel)) == null) {
                return null;
            }
            NfcDeviceInfo deviceInfo = new NfcDeviceInfo();
            deviceInfo.setData(rb);
            return deviceInfo;
        } catch (TransferFailException ex) {
            // Notify about failures here
            reportStatus(ex.getMessage());
            return null;
        }
    }

    /**
     * Starts the firmware upload with the bufferedreader as the file buffer to
     * upload
     *
     * @param reader file data
     * @param cancel cancellation setting
     * @param progress The progress bar instance to relay messages
     * through
     * @throws IOException The upload is aborted immediately upon IOException
     */
    public final void upload(BufferedReader reader, AtomicBoolean cancel, ProgressHandle progress) throws IOException {

        // Progress is shared through Racom, so it is reset here before any block is reported for
        // this file.
        Racom.currentProgress = 0;

        String line;
        while ((line = reader.readLine()) != null) {
            // Metadata tags describing the file and the device this update
            // applies to
            if (line.startsWith("##")) {
                // The limit of 2 keeps any '=' inside the value; a tag with no '=' leaves parts
                // with one entry and throws ArrayIndexOutOfBoundsException.
                String[] parts = line.substring(2).split("=", 2);
                String key = parts[0];
                String val = parts[1];
                if (key.equals("NAME")) {
                    // File name, not used
                } else if (key.equals("TYPE")) {
                    // target device type:subtype
                    String[] typeparts = val.split(":", 2);
                    // "##TYPE=4:2" gives deviceType 4 and subType 2; a non-numeric part throws
                    // NumberFormatException, which is not an IOException.
                    deviceType = Integer.valueOf(typeparts[0]);
                    deviceSubType = Integer.valueOf(typeparts[1]);
                } else if (key.equals("TYPENAME")) {
                    typeName = val;
                } else if (key.equals("VER")) {
                    // Not used
                } else if (key.equals("TIME")) {
                    long time = Long.valueOf(val);
                } else if (key.equals("FIRSTADD")) {
                    // This updater writes the file sequentially
                    int firstAddress = Integer.valueOf(val);
                } else if (key.equals("LENGTH")) {
                    // The length sets the determinate progress bar's total, so progress units are
                    // expected to be bytes.
                    imageLength = Integer.valueOf(val);
                    if (progress != null) {
                        progress.switchToDeterminate(imageLength);
                    }

                } else if (key.equals("RASOFTREQ")) {
                    versionRequirement = val;
                    ApplicationVersion av
                            = Lookup.getDefault().lookup(ApplicationVersion.class);
                    // Aborts the whole upload before any block is written if this module's version
                    // is below the file's requirement.
                    if (!Versions.isHighEnough(av.getModuleVersion("com.dradelio.racom"), Versions.byteFormat(versionRequirement))) {
                        throw new IOException("Rasoft Pro version is not high enough to perform upgrade");
                    }
                }
            } else if (line.startsWith("S=")) {
                // The target device type must have been given in the file
                if (deviceType == -1 || deviceSubType == -1) {
                    // A TYPE tag must come before the first S= record, otherwise the device cannot
                    // be checked.
                    throw new IOException("Invalid File");
                }

                // Wait for the device to become available
                // Read the device information block, this is where the type
                // subtype is stored
                // Only stop waiting when cancelled
                for (;;) {
                    if (cancel.get()) {
                        return;
                    }

                    NfcDeviceInfo devInfo;
                    if ((devInfo = readDeviceInfo(cancel)) == null) {
                        reportStatus("Device Not Found");
                        // Retries without a delay until the device answers or cancel is set, so a
                        // missing device keeps this thread busy.
                        continue;
                    }

                    // All three bootloader version bytes at 0xFF is treated as an unprogrammed or
                    // unreadable info block.
                    if (devInfo.getBlVersionMaj() == 0xFF
                            && devInfo.getBlVersionMin() == 0xFF
                            && devInfo.getBlVersionRev() == 0xFF) {
                        throw new IOException("The bootloader version is invalid");
                    }

                    // If the device type gathered from the file doesn't match what
                    // the device returns, we fail
                    if (devInfo.getDeviceType() != deviceType
                            || devInfo.getDeviceSubType() != deviceSubType) {
                        throw new IOException("Wrong Device Type "
                                + CAN.translateTypeString(deviceType, deviceSubType)
                                + " != "
                                + devInfo.getDeviceType() + ":"
                                + devInfo.getDeviceSubType());
                    }

                    // Check the bootloader version compatibility
                    CanType ct
                            = CAN.translateType(
                                    devInfo.getDeviceType(),
                                    devInfo.getDeviceSubType());
                    byte[] bootversion;
                    // The minimum bootloader version depends on the device family: 1.0.3, 1.0.5
                    // for the two RSR types, or 1.0.4 for all others.
                    if ((CanType.RCI_4L.equals(ct))
                            || (CanType.RCI_7M.equals(ct))
                            || (CanType.RNC_XXX.equals(ct))
                            ) {
                        bootversion = new byte[]{0x01, 0x00, 0x03};
                    } else if ((CanType.RSR_DMX.equals(ct)
                            || (CanType.RSR_DALI.equals(ct)))
                            ) {
                        bootversion = new byte[]{0x01, 0x00, 0x05};
                    } else {
                        bootversion = new byte[]{0x01, 0x00, 0x04};
                    }

                    // Compare the device version to the required version
                    if (!Versions.isHighEnough(devInfo.getVersion(), bootversion)) {
                        throw new IOException("The bootloader version is not high enough to be upgraded");
                    } else {
                        break;
                    }
                }

                // It's an S record lets deal with it
                String[] str = line.split("=");
                int addr = Integer.valueOf(str[1]);
                // get bytes from hex stream
                line = reader.readLine();

                // If the file ends right after an S= line, line is null here.
                byte[] rb = Raw.hexStringToByteArray(line);
                try {
                    reportStatus("Uploading");
                    writeBlock(addr, rb, rb.length, cancel);
                } catch (TransferFailException ex) {
                    throw new IOException(ex);
                }
            } else if (line.startsWith("=DLY=")) {
                // Wait for the image to process and the device to reset
                reportStatus("Firmware Processing, Please wait.");
                // After 3 s with no verified result, the user is prompted on every pass to act on
                // the device; typeName must have been set by a TYPENAME tag before this point.
                long cutoff = System.currentTimeMillis() + 3000;
                for (;;) {
                    if (cancel.get()) {
                        return;
                    }
                    if (cutoff < System.currentTimeMillis()) {
                        if ("RNC_XXX".equals(typeName)) {
                            reportStatus("User Action Required: Press button on keypad.");
                        } else {
                            reportStatus("User Action Required: Repower device and present.");
                        }
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    // Once the device is back up, read the block that will contain
                    // information telling us if the firmware was flashed properly
                    try {
                        // A not-yet-ready result or a cancel retries; cancel is checked again at
                        // the top of the loop and returns without calling onUploadDone.
                        if (!verifyUpload(cancel)
                                || cancel.get()) {
                            continue;
                        }
                        reportStatus("Successfully Uploaded.");
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException ex) {
                            Exceptions.printStackTrace(ex);
                        }
                    } catch (TransferFailException ex) {
                        reportStatus(ex.getMessage());
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex1) {
                            Exceptions.printStackTrace(ex1);
                        }
                        continue;
                    }

                    reportStatus("Uploading Data.");
                    break;
                }
            }
        }
        // The whole file has been processed
        onUploadDone();
    }

    /**
     * Returns false while the device is busy or unreadable and true on FLASHOK. Any other status
     * throws, so a bad flash stops the upload instead of retrying.
     */
    public boolean verifyUpload(AtomicBoolean cancel) throws IOException, TransferFailException {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
        }
        if (cancel.get()) {
            return false;
        }
        byte[] rb;
        // A fresh flag is used so that a cancel cannot interrupt this read once it has started;
        // cancel is checked just above instead.
        if ((rb = readBlock(0x10, 32, new AtomicBoolean(false))) == null) {
            return false;
        }
        // Byte 0 bit 0 is the busy flag and byte 1 is the FirmwareStatus code, masked to 0..255.
        boolean busy = (rb[0] & 0x01) == 1;
        byte firstLoadVal = rb[1];
        FirmwareStatus status = FirmwareStatus.fromCode(firstLoadVal & 0xFF);
        if (busy) {
            return false;
        }
        if (FirmwareStatus.FLASHOK.equals(status)) {
            return true;
        } else {
            throw new IOException("Firmware failed to process on device: "
                    + status.name());
        }
    }
}
