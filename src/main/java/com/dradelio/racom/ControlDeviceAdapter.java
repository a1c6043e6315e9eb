/*
 * Connects the upgrade logic to whatever device the owning DeviceUpgrader holds, and checks on
 * each call which device interface that device implements. EEPROM writes need the
 * internal-transfer interface and CAN messages need the wired interface; without it they throw
 * IOException. String sends fall back to false and the progress handle to null. A CAN send that
 * fails with IOException reports the message on the progress handle and returns false, and the
 * upload loops treat that as a reason to retry.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.StringDevice;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.netbeans.api.progress.ProgressHandle;

final class ControlDeviceAdapter extends UpgradeHandler{

    /**
     * The device is read from owner on every call, not cached here.
     */
    private DeviceUpgrader owner;
    ControlDeviceAdapter(DeviceUpgrader owner) {
        this.owner = owner;
    }

    /**
     * Null unless the device is a ControlDeviceImpl; every caller in the upgrade code checks for
     * null before use.
     */
    @Override public final ProgressHandle getProgressHandle(){
        if (owner.device instanceof ControlDeviceImpl) {
            return ((ControlDeviceImpl)owner.device).progress;
        }
        return null;
    }
    @Override public final void writeEeprom(int address, EEPROMSource eepromSource, byte[] chunk, int chunk_length, boolean chunk_full, AtomicBoolean cancel) throws IOException{
        if (!(owner.device instanceof ControlDeviceInternalTransfer)) {
            throw new IOException("Control Device must be ControlDeviceInternalTransfer");
        }
        ((ControlDeviceInternalTransfer)owner.device).putCommsDeviceEEProm(address, eepromSource, chunk, chunk_length, chunk_full, cancel);
    }
    @Override public final boolean sendString(String s) {
        if (owner.device instanceof StringDevice) {
            try {
                return ((StringDevice)owner.device).sendString(s);
            } catch (IOException ex) {
                return false;
            }
        }
        return false;
    }
    
    @Override
    public final boolean sendMessage(int canId, int targetAddress, byte[] canData) throws IOException{
        if (!(owner.device instanceof ControlDeviceWired)) {
            throw new IOException("Control Device must be ControlDeviceWired");
        }
        try {
            return ((ControlDeviceWired)owner.device).sendMessage(0x3f0, targetAddress, canData);
        } catch (IOException ex) {
            if (null!=getProgressHandle()) {
                getProgressHandle().progress(ex.getMessage());
            }
        }
        return false;
    }

    
    @Override
    public final PrintWriter getErrorWriter() {
        return StringDeviceImpl.ioLog.getErr();
    }

    
}
