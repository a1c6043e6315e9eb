/*
 * Drives a USB HID wand used for NFC tag work: connectCore opens the HID connector, selects the
 * protocol through the transfer object and starts a repeating poll task on a timer shared by all
 * wands, and disconnectCore closes the connector and stops that timer. Reads and writes of tag
 * EEPROM go through racomNfc, with IOExceptions rewrapped as TransferFailException. A firmware
 * upgrade checks the file header before handing the stream to a firmware uploader. foundUid and
 * lostUid hand tag events over to the Swing event thread.
 */
package com.dradelio.racom;

import com.dradelio.nfc.NFCVInventory;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.NFCDevice;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.TransferFailException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;

public class NfcWand extends ControlDeviceImpl implements  ControlDeviceNfc{
    /**
     * These IDs are exposed only through getVidStatic and getPidStatic, narrowed to short; 0xd0d0
     * is 53456, which as a short becomes 53456 - 65536 = -12080.
     */
    private static final int VendorId = 0x0483;
    private static final int ProductId1 = 0xd0d0;
    private static final int ProductId2 = 0x2105;
    /**
     * Report type bytes: the OUT values tag outgoing reports, and the IN values are what replies
     * must carry in their first byte, as RacomWirelessLink.sendRequest checks.
     */
    private static final int HID_TYPE_NFC_OUT = 0x01;
    public static final byte HID_TYPE_RACOM_OUT = 0x02;
    public static final byte HID_TYPE_EEPROM_OUT = 0x03;
    public static final byte HID_TYPE_NFC_IN = 0x07;
    public static final byte HID_TYPE_RACOM_IN = 0x08;
    public static final byte HID_TYPE_EEPROM_IN = 0x09;
    private RAIOProvider raioProvider;
    RaInputOutput ioLog = null;
    
    /**
     * Holds the one vendor ID twice, so this list has the same length as the product ID list.
     */
    public static List getVidStatic() {
        return Arrays.asList((short) VendorId, (short) VendorId);
    }

    public static List getPidStatic() {
        return Arrays.asList((short) ProductId1, (short) ProductId2);
    }


    @Override
    public boolean isAvailable() { 
        return super.isAvailable();
    }

    @Override
    public byte[] getCommsVersion() {
        return new byte[] {1,1,1};
    }

    @Override
    protected boolean connectCore() {
            // Any RacomIoException from opening, protocol selection or scheduling is printed to
            // the feedback log if one exists, and the connector is closed before false is
            // returned.
            try {
                if (hidTalk.open()) {
                    try {
                        // Waits 600 ms after a successful open before selecting the protocol; an
                        // interrupt only prints the trace and the connect carries on.
                        Thread.sleep(600L);
                    } catch (InterruptedException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    racomNfc.selectProtocol();
                    // The timer is static, so cancelling it here stops a poll task left by any
                    // earlier connect, of this wand or another, before one new task is started.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    timer = new Timer();
                    // Polls at once and then every 500 ms on the timer's own thread.
                    timer.schedule(new NfcWandPollTask(this, this), 0L, 500L);
                    // Opens the feedback window whose log the constructor fetched, but only if a
                    // provider was found.
                    if (raioProvider != null)
                        raioProvider.openIfClosed("NFC Feedback", ioLog);
                } else {
                    return false;
                }
            } catch (RacomIoException closedEx) {
                if (ioLog != null)
                    ioLog.getErr().println(closedEx.toString());
                HidConnector.close();
                return false;
            }
        // Reached only after a successful open; the result still comes from the connector's open
        // state.
        setAvailable(true);
        return HidConnector.isOpen();
    }

    @Override
    protected boolean disconnectCore() {
        // Always reports success; stopping the shared timer ends polling for any wand.
        HidConnector.close();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        return true;
    }
    /**
     * A RacomIoException becomes an "NFC Error" transfer failure, and any other IOException
     * becomes an "IO Error" one.
     */
    public void upgradeNfcDevice(Device d, File file, AtomicBoolean cancel) throws TransferFailException {
        final NfcWandFirmwareUploader uploader = new NfcWandFirmwareUploader(this, this);
        try {
            upgrade(d, file, cancel, uploader);
        } catch (RacomIoException ex) {
            throw new TransferFailException(null, "NFC Error", ex);
        } catch (IOException ex) {
            throw new TransferFailException(null, "IO Error", ex);
        }
    }
    private void upgrade(Device d, File file, AtomicBoolean cancel, FirmwareUploader uploader) throws RacomIoException, IOException {
        // The read-ahead limit of 2 covers exactly the two header characters read before the
        // reset.
        BufferedReader br = new BufferedReader(new FileReader(file));
        br.mark(2);
        // Accepts only files whose first two characters are '#': "##..." passes, while "#A" or an
        // empty file (read returns -1) is rejected, and a first character that is not '#' stops
        // the check before the second read.
        if (br.read() == '#' && br.read() == '#') {
            // Rewinds so the uploader also receives the two '#' characters.
            br.reset();

            try {
                uploader.upload(br, cancel, getProgressMonitor());
            } finally {
                // Closes the reader whether the upload finishes, is cancelled or throws.
                br.close();
            }
        } else {
            br.close();
            throw new IOException("Invalid Firmware File");
        }
    }

    /** DOWNLOAD EEPROM */
    public void uploadEEProm(Device d, int address, byte[] data, int length, AtomicBoolean cancel) throws TransferFailException {
        // Passes the device through toNfcDevice before any block is written.
        RacomTransferBase.toNfcDevice(d);
        try {
            // Unlike putNfcEeprom, a false result from writeBlocks becomes an exception here, and
            // both failure paths carry the same message.
            if (!racomNfc.writeBlocks(address, data, length, cancel))
                throw new TransferFailException(null, "putNfcEeprom Failed");
        } catch (IOException ex) {
            throw new TransferFailException(null, "putNfcEeprom Failed", ex);
        }
    }
    /**
     * Class Constructor:
     * Looks up the IO provider (optional) and creates the HID connector and transfer handler.
     */
    public NfcWand() {
        // Looks up the IO provider; without one, ioLog stays null and nothing is logged.
        if (raioProvider == null) {
            raioProvider = Lookup.getDefault().lookup(RAIOProvider.class );
            if (raioProvider != null)
                ioLog = raioProvider.getIO("NFC Feedback", false);
        }
        hidTalk = new NfcWandHidConnector(this);
        racomNfc = new NfcWandTransferCallback(this);
    }

    final HidConnector hidTalk;
    /**
     * Static, so one poll timer is shared by every NfcWand instance; connectCore replaces it and
     * disconnectCore cancels it.
     */
    private static Timer timer = null;
    final RacomTransferBase racomNfc;

    public RacomTransferBase getInternalRacomNfc() {
        return racomNfc;
    }
    
    @Override
    public boolean isCapable(ControlDeviceAbility cda) {
        return ControlDeviceAbility.SEND_NFC.equals(cda) || ControlDeviceAbility.DOWNLOAD.equals(cda) || ControlDeviceAbility.PRIMARY.equals(cda);
    }
    
    final void foundUid(final NFCVInventory uid) {
        // Posts to the Swing event thread and returns at once; the runnable runs later, in order
        // with other queued UI events.
        SwingUtilities.invokeLater(new NfcWandFoundRunnable(this, uid));
    }

    final void lostUid() {
        SwingUtilities.invokeLater(new NfcWandLostRunnable(this));
    }

    @Override
    public String getCurrentUid() {
        // Reads the UID through a static on RacomTransferBase rather than this wand's racomNfc, so
        // every wand reports the same value.
        return RacomTransferBase.getNfcUid();
    }

    /**
     * Does nothing for this device.
     */
    @Override
    protected void internalHouseUpdate(Integer houseId, Integer extended) throws IOException {
    }

    @Override
    public boolean putNfcEeprom(int address, byte[] data, int length, AtomicBoolean cancel) throws TransferFailException {
        try {
            // Returns the writeBlocks result as it is, so false reaches the caller instead of an
            // exception.
            return racomNfc.writeBlocks(address, data, length, cancel);
        } catch (IOException ex) {
            throw new TransferFailException(null, "IO Error", ex);
        }
    }

    @Override
    public byte[] readNfcEeprom(int address, int len, AtomicBoolean cancel) throws TransferFailException {
        try {
            // The cancel flag is not passed on, so a read runs to completion once started.
            return racomNfc.readBlocks(address, len);
        } catch (IOException ex) {
            throw new TransferFailException(null, "IO Error", ex);
        }
    }

    @Override
    public NFCDevice checkNFC(Device d) throws TransferFailException {
        return RacomTransferBase.toNfcDevice(d);
    }
    
    /**
     * Returns a new array in reverse order, e.g. {1,2,3} becomes {3,2,1}; null
     * gives null.
     */
    public static byte[] reverse(byte[] original) {
        if (original == null)
            return null;
        byte[] out = new byte[original.length];
        // For an empty array last is -1 and the loop body never runs, so an empty array is
        // returned.
        final int last = out.length-1;
        for (int i = 0; i < out.length; i++) {
            out[i] = original[last-i];
        }
        return out;
    }
}
