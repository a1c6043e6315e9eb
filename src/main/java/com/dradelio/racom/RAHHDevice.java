/*
 * Represents a handheld reached through an FTDI USB serial adapter and sends text commands to it.
 * find lists adapters for a fixed vendor and product pair and merges them into a caller's device
 * list, either reviving entries by serial number or adding new ones. connectCore looks the adapter
 * up again by serial, opens and configures it, and then hands over to the string-transfer base
 * class. sendStringCore writes CR-terminated UTF-8 text, and readCharCore reads from the open
 * adapter. Errors in the FTDI layer are reported through DeviceUpgrader and are not thrown.
 */
package com.dradelio.racom;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;
import com.ftdi.Parity;
import com.ftdi.StopBits;
import com.ftdi.WordLength;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.ControlDeviceInternalTransfer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAHHDevice extends StringInternalTransferImpl implements ControlDeviceCommands, ControlDeviceInternalTransfer {
    /**
     * The adapter this entry was found for.
     */
    private FTDevice fTDevice;    
    
    public RAHHDevice() {
        super();
    }

    public static void find(List deviceList) {
        try {
            FTDevice.setVidPid(1027, 43120);
            System.out.println("Send VID");
            List<FTDevice> newFtDeviceList = FTDevice.getDevices();
            System.out.println("getDevices");
            
            newDeviceLoop:
            for (FTDevice newFTDevice : newFtDeviceList) {
                // deviceList is a raw List that is cast on each pass, and entries of other device
                // types are skipped.
                for (ControlDevice d : (List<ControlDevice>)deviceList) {
                    if (d instanceof RAHHDevice) {
                        RAHHDevice handheld = (RAHHDevice)d;
                        // Matches by serial number against the adapter the entry was found for.
                        if (!d.isAvailable() && newFTDevice.getDevSerialNumber().equals(handheld.getFTDIDevice().getDevSerialNumber())) {
                            // Only an entry marked unavailable is revived; an entry still marked
                            // available does not match, so the adapter falls through and gets a
                            // new entry.
                            d.setAvailable(true);
                            // Moves on to the next adapter so that a revived one is not added a
                            // second time.
                            continue newDeviceLoop;
                        }
                    }
                }
                RAHHDevice connectableDevice = new RAHHDevice();
                connectableDevice.setAvailable(true);
                connectableDevice.setDeviceName(newFTDevice.getDevDescription());
                String serialNumber = newFTDevice.getDevSerialNumber();
                // The type comes from the serial, and "MB1" is tested first: a serial holding both
                // "MB1" and "RAH" gives "MB1", and one holding neither gives "FT-USB".
                if (serialNumber.contains("MB1"))
                    connectableDevice.setDeviceType("MB1");                    
                else if (serialNumber.contains("RAH"))
                    connectableDevice.setDeviceType("RAH-SMART");
                else
                    connectableDevice.setDeviceType("FT-USB");
                connectableDevice.setFTDIDevice(newFTDevice);
                deviceList.add(connectableDevice);
            }
        } catch(UnsatisfiedLinkError ex) { 
            // A native library that fails to load ends discovery at INFO level; entries added
            // before the failure stay in the list.
            Logger.getAnonymousLogger().log(Level.INFO, "RAHHDevice", ex);
        } catch(FTD2XXException ex) {
            // Driver errors are reported and not thrown, so the list keeps whatever was added up
            // to that point.
            DeviceUpgrader.reportException(ex);
        }
    }

    @Override
    public boolean connectCore() {
        ioLog.getOut().println("Connecting");
        try {
            System.out.println("open");
            // Returns false without opening anything when no adapter is attached.
            List<FTDevice> newFtDeviceList = FTDevice.getDevices();
            if (newFtDeviceList.isEmpty())
                return false;
            // Opens the listed adapter with this entry's serial number.
            FTDevice d = null;
            for (FTDevice listed : newFtDeviceList) {
                // There is no break, so if two listed adapters share the serial the last one wins.
                if (listed.getDevSerialNumber().equals(fTDevice.getDevSerialNumber()))
                    d = listed;
            }
            if (d == null)
                return false;
            // The stored adapter is replaced by the freshly listed one before it is opened.
            fTDevice = d;
            fTDevice.open();
            
            try {
                // Configures 9600 baud, 8 data bits, one stop bit, no parity and 1000 ms timeouts;
                // if any step fails the adapter is closed before the error is rethrown, so a
                // failed connect does not leave it open.
                fTDevice.setBaudRate(9600);
                fTDevice.setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_NONE);
                fTDevice.setTimeouts(1000, 1000);
            } catch (FTD2XXException ex) {
                fTDevice.close();
                throw ex;
            }
            // Marked connected before the base class connects, so the isConnected checks in
            // sendStringCore and readCharCore already pass; the overall result is whatever the
            // base class returns.
            setConnected(true);
        } catch (FTD2XXException ex) {
            DeviceUpgrader.reportException(ex);
            return false;
        }
        ioLog.getOut().println("Connected!");
        return super.connectCore();
    }

    @Override
    public boolean disconnectCore() {
        // The base class disconnects first, and the adapter is closed even if that step failed;
        // only an error on close makes the result false.
        super.disconnectCore();
        try {
            fTDevice.close();
            return true;
        } catch (FTD2XXException ex) {
            DeviceUpgrader.reportException(ex);
            return false;
        }
    }

    @Override
    boolean sendStringCore(final String ascii) {
        if (!isConnected()) {
            return false;
        }
        // For example, "STATUS" is sent as the bytes of "STATUS\r".
        String asciiCR = ascii.concat("\r");
        byte[] data = asciiCR.getBytes(Charset.forName("UTF-8"));
        try {
            fTDevice.write(data);
            return true;
        } catch (FTD2XXException ex) {
            // A write error is treated as a lost link and triggers the disconnect handling.
            OnDisconnect();
            return false;
        }
    }

    @Override
    public boolean isCapable(ControlDeviceAbility cda) {
        return ControlDeviceAbility.SEND_COMMAND.equals(cda) || ControlDeviceAbility.DOWNLOAD.equals(cda) || ControlDeviceAbility.PRIMARY.equals(cda);
    }

    private void setFTDIDevice(FTDevice fTDevice) {
        this.fTDevice = fTDevice;
    }

    private FTDevice getFTDIDevice() {
        return fTDevice;
    }

    @Override
    protected int readCharCore() throws IOException {
        if (!isConnected()) {
            // -1 means no data while not connected.
            return -1;
        }
        return fTDevice.read();
    }

    @Override
    protected boolean isReadReadyCore() throws IOException {
        // This check and the one in isReadValidCore test only that an adapter object is set, not
        // that it is open.
        if (fTDevice != null) { 
            return true;
        } else
            return false;
    }

    @Override
    protected boolean isReadValidCore() {
        if (fTDevice != null) {
            return true;
        } else
            return false;
    }
    
    @Override
    protected void internalHouseUpdate(Integer houseId, Integer extended) throws IOException {}

    @Override
    boolean useExtendedInternalAddress() {
        return false;
    }

    @Override
    public int getWriteSize() {
        return 64;
    }

    @Override
    public int getReadSize() {
        return 64;
    }
    
}
