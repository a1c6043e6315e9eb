/*
 * Keeps a list of control devices (bridges) and routes connection, transfer, command and status
 * calls through them. findControlDevices fills the list from HID, UDP and RAHH discovery.
 * isCapable then chooses a device by ability, and the first match in list order wins. connect
 * keeps one device connected at a time, publishes it in a static lookup and records it as primary
 * if it is primary-capable. notConnected and notConnectedToDevice make sure a device is connected,
 * asking through an optional CommsHelper at most once per ability every 4 seconds. Transfers get
 * RacomTransferDetails from the default Lookup's RacomTransfer and hand them to EepromReader or
 * EepromTransfer, which share the static progress handle.
 */
package com.dradelio.racom;

import com.dradelio.action.CAN_AK_WITH_ROOMCHAN;
import com.dradelio.action.RAction;
import com.dradelio.action.RActionAk;
import com.dradelio.action.RActionWhoAmI;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.CAN;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.ControlDeviceException;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.DeviceStatus;
import com.dradelio.raapi.DeviceStatusType;
import com.dradelio.raapi.DeviceVersionType;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.EthernetDevice;
import com.dradelio.raapi.NFCDevice;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.RacomInterface;
import com.dradelio.raapi.RacomTransfer;
import com.dradelio.raapi.RacomTransferDetails;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.SkippedTranferException;
import com.dradelio.raapi.StringDevice;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.NfcDeviceInfo;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.rasoft.CommsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * Most state is static (lookup, primary device, progress handle, lock), so every instance shares
 * it; only the device list and the ask-throttle map belong to one instance.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class RacomImpl implements RacomInterface {

    // Created lazily by checkIC together with lookup; connect writes the connected device here so
    // lookup listeners can see it.
    private static InstanceContent instanceContent;
    private static AbstractLookup lookup;

    // Shared by all instances; setPrimaryDevice sets it, and disconnect clears it only when passed
    // this same object.
    private static ControlDevice _primaryDevice;
    // findNewDevices calls start and progress on this handle directly, so a handle must be set
    // through setProgressMonitor before discovery runs.
    private static ProgressHandle progress;
    private static final String UI_LOGGER_NAME = "com.dradelio.racom";

    // Returned as-is by getCustomBridges, so every caller holds the same mutable list.
    public static final List CUSTOM_BRIDGES = new ArrayList();
    // Discovery updates this list in place and getControlDevices returns it directly, so list
    // order decides which device every "first capable" lookup returns.
    private final List devices;
    // Static, so getCanAK calls are serialized across all instances, not just within one.
    private static final Lock lock = new ReentrantLock();

    // Builds an INFO record whose message is the action key and whose parameters are the values;
    // for example, a successful connect logs CONNECT with [true, the device's simple class name].
    private static void logAction(String action, Object[] parameters) {
        LogRecord rec = new LogRecord(Level.INFO, action);
        rec.setParameters(parameters);
        rec.setLoggerName(UI_LOGGER_NAME);
        Logger.getLogger(UI_LOGGER_NAME).log(rec);
    }

    public RacomImpl() {
        this.devices = new ArrayList();
    }

    // Rebuilds both objects if either is missing, so the lookup always wraps the current
    // InstanceContent.
    private void checkIC() {
        if (instanceContent == null || lookup == null) {
            instanceContent = new InstanceContent();
            lookup = new AbstractLookup(instanceContent);
        }
    }

    public Object getLookupAsObject() {
        checkIC();
        return lookup;
    }

    public ControlDevice getPrimaryDevice() {
        return _primaryDevice;
    }

    // isCapable has already checked that a SEND_COMMAND device implements ControlDeviceCommands,
    // so the cast cannot fail.
    public ControlDeviceCommands getConnectedCommandsDevice() {

        ControlDevice capable = getCapableConnectedDevice(ControlDeviceAbility.SEND_COMMAND);

        if (capable == null) {
            return null;
        } else {
            return (ControlDeviceCommands) capable;
        }
    }

    // Returns the first connected CAN_BUS device; isCapable has already checked the
    // ControlDeviceWired type, so the cast is sound.
    @Override
    public ControlDeviceWired getConnectedWiredDevice() {

        ControlDevice capable = getCapableConnectedDevice(ControlDeviceAbility.CAN_BUS);

        if (capable != null) {
            return (ControlDeviceWired) capable;
        } else {
            return null;
        }
    }

    // Same pattern for SEND_NFC, returning the first connected device that implements
    // ControlDeviceNfc.
    public ControlDeviceNfc getConnectedNfcDevice() {

        ControlDevice capable = getCapableConnectedDevice(ControlDeviceAbility.SEND_NFC);

        if (capable == null) {
            return null;
        } else {
            return (ControlDeviceNfc) capable;
        }
    }

    // A device qualifies only if it is available and declares the ability. For the three abilities
    // that the casts above rely on, it must also implement the matching interface; a mismatch is
    // printed to stderr and rejected.
    private boolean isCapable(ControlDevice controlDevice, ControlDeviceAbility capability) {
        if (controlDevice.isAvailable()) {

            if (!controlDevice.isCapable(capability)) {
                return false;
            }

            // Other abilities, such as PRIMARY, need only the declared flag.
            if (capability.equals(ControlDeviceAbility.CAN_BUS)
                    && !(controlDevice instanceof ControlDeviceWired)) {
                System.err.println(controlDevice.getDeviceName() + " Is not Wired");
                return false;
            }
            if (capability.equals(ControlDeviceAbility.SEND_NFC)
                    && !(controlDevice instanceof ControlDeviceNfc)) {
                System.err.println(controlDevice.getDeviceName() + " Is not Nfc");
                return false;
            }
            if (capability.equals(ControlDeviceAbility.SEND_COMMAND)
                    && !(controlDevice instanceof ControlDeviceCommands)) {
                System.err.println(controlDevice.getDeviceName() + " Is not Commands");
                return false;
            }

            return true;
        }
        return false;
    }

    // Ignores connection state, unlike getCapableConnectedDevice below; it returns the first
    // qualifying device in list order, or null.
    public ControlDevice getCapableDevice(ControlDeviceAbility capability) {

        for (Iterator it = this.devices.iterator(); it.hasNext();) {
            ControlDevice device = (ControlDevice) it.next();
            if (isCapable(device, capability)) {
                return device;
            }
        }
        return null;
    }

    // Both checks must pass; a device that qualifies but is disconnected is skipped, so a later
    // connected device can be returned instead.
    @Override
    public ControlDevice getCapableConnectedDevice(ControlDeviceAbility capability) {

        for (Iterator it = this.devices.iterator(); it.hasNext();) {
            ControlDevice device = (ControlDevice) it.next();
            if (isCapable(device, capability) && device.isConnected()) {
                return device;
            }
        }
        return null;
    }

    // True exactly when a primary device reference is held, whether or not that device is still
    // connected.
    public boolean deviceset() {
        if (_primaryDevice != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * *********Comms************************
     */
    public boolean connect(ControlDevice controlDevice) {

        //disconnect all other devices
        for (Iterator it = this.devices.iterator(); it.hasNext();) {
            // Every available, connected device is disconnected first, including the target itself
            // if it was connected, so after this call at most the target is connected.
            ControlDevice deviceInfo = (ControlDevice) it.next();
            if (deviceInfo.isAvailable()) {
                if (deviceInfo.isConnected()) {
                    deviceInfo.disconnect();
                }
            }
        }
        // instanceContent is used below, so it must exist before the connect result is published.
        checkIC();
        if (controlDevice instanceof ControlDeviceImpl) {
            ControlDeviceImpl impl = (ControlDeviceImpl) controlDevice;
            // The progress handle is passed before connect so the device can report progress
            // during connection.
            impl.setProgressMonitor(progress);

        }
        boolean returnVal = controlDevice.connect();

        if (controlDevice instanceof ControlDeviceImpl) {
            ControlDeviceImpl impl = (ControlDeviceImpl) controlDevice;
            // The house id check runs after every connect attempt, successful or not.
            impl.checkHouseId();

        }

        if (returnVal) {

            // On success the lookup holds exactly this one device, replacing what it held before;
            // on failure it is emptied, so listeners never see a stale device.
            instanceContent.set(Collections.singleton(controlDevice), null);
            // A device that is not primary-capable leaves _primaryDevice pointing at the previous
            // device, which the loop above has disconnected.
            if (controlDevice.isCapable(ControlDeviceAbility.PRIMARY)) {
                setPrimaryDevice(controlDevice);
            }
        } else {
            instanceContent.set(Collections.EMPTY_LIST, null);

        }

        logAction("CONNECT", new Object[]{returnVal, controlDevice.getClass().getSimpleName()});
        return returnVal;
    }

    @Override
    public void disconnect(ControlDevice controlDevice) {

        // A null device is ignored, so callers can pass getPrimaryDevice() without checking it.
        if (controlDevice == null) {
            return;
        }

        // Identity comparison: the primary is cleared only when this exact object is disconnected.
        if (_primaryDevice == controlDevice) {
            _primaryDevice = null;
        }

        controlDevice.disconnect();
    }

    /**
     * Find and list control devices attached to the system
     */
    public List findControlDevices() {

        // Devices are never removed; each one starts out unavailable, so only those that a
        // discovery step marks available again will pass isCapable afterwards.
        for (Iterator it = this.devices.iterator(); it.hasNext();) {
            ControlDevice deviceInfo = (ControlDevice) it.next();
            deviceInfo.setAvailable(false);
        }

        // This is the same list object, not a copy, so each discovery step edits this.devices
        // directly.
        List tempList = this.devices;

        // Each discovery step has its own try, so an error or exception in one step, including an
        // Error, is reported and the remaining steps still run.
        try {
            HidConnector.updateDevices(tempList);

        } catch (Throwable t) {
            Exceptions.printStackTrace(t);
        }

        try {
            UDPDiscover.find(tempList, true, true);

        } catch (Throwable t) {
            Exceptions.printStackTrace(t);
        }

        // A missing native library only skips RAHH discovery, with no report.
        try {
            RAHHDevice.find(tempList);
        } catch (UnsatisfiedLinkError ule) {
            // native HID library not available
        } catch (Throwable t) {
            Exceptions.printStackTrace(t);
        }
        return this.devices;
    }

    // Keeps the same list object and replaces its contents, so references returned by
    // getControlDevices see the new devices.
    public void testAddControlDevice(List newDevices) {
        devices.clear();
        devices.addAll(newDevices);
    }

    // A null argument clears the primary; a non-null ControlDeviceImpl is also told, through
    // primarySet, that it has become primary.
    public void setPrimaryDevice(ControlDevice controlDevice) {
        if (controlDevice == null) {
            _primaryDevice = null;
        } else {
            _primaryDevice = controlDevice;
            if (controlDevice instanceof ControlDeviceImpl) {
                ControlDeviceImpl impl = (ControlDeviceImpl) _primaryDevice;
                impl.primarySet();
            }
        }
    }

    // Null until checkIC has run once, through getLookupAsObject or connect.
    public InstanceContent getIc() {
        return instanceContent;
    }

    public List getControlDevices() {
        return this.devices;
    }

    // Checks run in a fixed order and the first match wins. Transfer-capable devices use the
    // primary; NFC-only devices use the NFC bridge; an NFCDevice uses the NFC bridge only when its
    // uid equals the bridge's current uid; then wired uses the CAN bridge and wireless the command
    // bridge; anything else falls back to the primary.
    protected ControlDevice getControlDeviceForOnline(Device d) {
        if (d.isCapable(Ability.CONTROL_DEVICE_TRANSFER)) {
            return _primaryDevice;
        }

        if (d.isCapable(Ability.NFC)
                && !d.isCapable(Ability.WIRELESS)
                && !d.isCapable(Ability.WIRED)) {
            return getCapableConnectedDevice(ControlDeviceAbility.SEND_NFC);
        }
        // For example, an NFCDevice that is also WIRED with uid matching the bridge's current uid
        // gets the NFC bridge; if the uid differs or is null, the code falls through to the wired
        // check.
        if (d instanceof NFCDevice && d.isCapable(Ability.NFC)) {
            NFCDevice nFCDevice = (NFCDevice) d;
            String nfcUid = nFCDevice.getNfcUid();
            if (nfcUid != null) {
                ControlDevice device = getCapableConnectedDevice(ControlDeviceAbility.SEND_NFC);
                if (device != null && device instanceof ControlDeviceNfc) {
                    ControlDeviceNfc nfcDevice = (ControlDeviceNfc) device;
                    if (nfcUid.equals(nfcDevice.getCurrentUid())) {
                        return nfcDevice;
                    }
                }

            }
        }
        if (d.isCapable(Ability.WIRED)) {
            // get the connected wired device
            return getCapableConnectedDevice(ControlDeviceAbility.CAN_BUS);

        }
        if (d.isCapable(Ability.WIRELESS)) {
            return getCapableConnectedDevice(ControlDeviceAbility.SEND_COMMAND);
        }
        return _primaryDevice;
    }

    // Sums count × length over the device's locations, skipping EEPROMloc entries that do not need
    // a download; other location types are always counted. For example, locations of 4×16 and 2×8,
    // plus an EEPROMloc that needs no download, give 80.
    public int totalSize(Device deviceInfo) {
        int totalSize = 0;
        for (TransferLocation transferLocation : deviceInfo.getEPROMlocs()) {
            if (!(transferLocation instanceof EEPROMloc) || ((EEPROMloc) transferLocation).isDownloadRequired()) {
                totalSize += transferLocation.getCount() * transferLocation.getLength();
            }
        }

        return totalSize;
    }

    // Transfer details are requested with false as the first argument; an IOException there is
    // rewrapped as TransferFailException, while failures inside EepromReader propagate unchanged.
    public void downloadDevice(Device deviceInfo, TransferLocation transferLocation, TransferOption transferOption, AtomicBoolean cancelState)
            throws TransferFailException, IOException, SkippedTranferException {
        RacomTransfer rct = Lookup.getDefault().lookup(RacomTransfer.class);
        EepromReader ei = new EepromReader(progress);

        RacomTransferDetails rcTD;
        try {
            rcTD = rct.getTransferDetails(false, deviceInfo, transferLocation, transferOption, false);
        } catch (IOException ex) {
            throw new TransferFailException(transferLocation, "Failed to get transfer details #RI0", ex);
        }

        ei.downloadToDevice(rcTD, transferLocation, cancelState);
    }

    // Same detail lookup as downloadDevice, but the bytes read from the device are returned to the
    // caller instead of being handled by the reader.
    public byte[] downloadData(RoomChannel deviceInfo, TransferLocation location, TransferOption transferOption, AtomicBoolean cancelState)
            throws TransferFailException, IOException, SkippedTranferException {
        RacomTransfer rct = Lookup.getDefault().lookup(RacomTransfer.class);
        EepromReader ei = new EepromReader(progress);

        RacomTransferDetails rcTD;
        try {
            rcTD = rct.getTransferDetails(false, deviceInfo, location, transferOption, false);
        } catch (IOException ex) {
            throw new TransferFailException(location, "Failed to get transfer details #RI0", ex);
        }

        return ei.readDeviceData(rcTD, location, cancelState);
    }

    // Requests details with true as the first argument. Failing to get details (#RI0), or getting
    // null (#RI1), becomes TransferFailException.
    public void uploadDevice(Device deviceInfo, TransferLocation location, TransferOption transferOption, AtomicBoolean cancelState)
            throws TransferFailException, SkippedTranferException {
        RacomTransfer rct = Lookup.getDefault().lookup(RacomTransfer.class);
        EepromTransfer eth = new EepromTransfer(progress);
        RacomTransferDetails rcTD;
        try {
            rcTD = rct.getTransferDetails(true, deviceInfo, location, transferOption, false);
        } catch (IOException ex) {
            throw new TransferFailException(location, "Failed to get transfer details #RI0", ex);
        }
        if (rcTD == null) {
            throw new TransferFailException(location, "Failed to get transfer details #RI1");
        }
        try {
            // Cancellation is checked only once, before any data moves, and returns without an
            // exception; later checks are left to EepromTransfer through cancelState.
            if (cancelState.get()) {
                return;
            }
            Device uploadToDevice;

            // The target is the RoomChannel from the details, not the deviceInfo argument. The
            // IllegalArgumentException is not caught below, because only IOException is, so it
            // reaches the caller unwrapped.
            if (rcTD.getRoomChannel() instanceof Device) {
                uploadToDevice = (Device) rcTD.getRoomChannel();

            } else {
                throw new IllegalArgumentException("Non devices can't be downloaded");
            }

            TransferOption to = rcTD.getTransferOption();
            ControlDevice controlDevice = rcTD.getCurrentDevice();
            RoomChannel roomChannel = rcTD.getRoomChannel();

            // A missing option or a missing connected control device fails before any transfer
            // starts.
            if (to == null) {
                throw new TransferFailException(location, "No Transfer Option");
            } else if (controlDevice == null) {
                throw new TransferFailException(location, "No Suitable Connected Control Device");
            } else if (to.equals(TransferOption.WIRELESS)) {
                eth.transferDevice(uploadToDevice, location, rcTD, cancelState);
            } else {
                RaStructure datas;
                // Uses -1 and false as getData arguments; a null structure or a structure with
                // null data counts as "No Data".
                datas = uploadToDevice.getData(location, -1, false);
                if (datas != null && datas.getData() != null) {
                    byte[] data = datas.getData();
                    eth.transferBytes(to, controlDevice, roomChannel, location.getSource(), location.getAddress(), data, data.length, cancelState);
                } else {
                    throw new TransferFailException(location, "No Data");
                }
            }
        } catch (IOException ex) {
            // The IOException message is kept when present, so callers see the transport's own
            // error text.
            if (ex.getMessage() != null) {
                throw new TransferFailException(location, ex.getMessage(), ex);
            } else {
                throw new TransferFailException(location, "IO Error, Retrying", ex);
            }
        }
    }

    // Sends all of b, length b.length, to the location's source and address. Any IOException
    // becomes "Uploader IO Fail" with the cause attached.
    public void uploadData(RoomChannel datas, TransferLocation location, byte[] b, TransferOption transferOption, AtomicBoolean cancelState)
            throws TransferFailException, SkippedTranferException {
        RacomTransfer rct = Lookup.getDefault().lookup(RacomTransfer.class);
        EepromTransfer eth = new EepromTransfer(progress);
        RacomTransferDetails rcTD;
        try {
            rcTD = rct.getTransferDetails(true, datas, location, transferOption, false);
        } catch (IOException ex) {
            throw new TransferFailException(location, "Failed to get transfer details #RI0", ex);
        }
        try {

            if (cancelState.get()) {
                return;
            }
            eth.transferBytes(rcTD.getTransferOption(), rcTD.getCurrentDevice(), rcTD.getRoomChannel(), location.getSource(), location.getAddress(), b, b.length, cancelState);

        } catch (IOException ex) {
            throw new TransferFailException(location, "Uploader IO Fail", ex);
        }
    }

    // The argument is cast to ProgressHandle, so any other type throws ClassCastException.
    public void setProgressMonitor(Object o) {
        setProgressMonitor((ProgressHandle) o);
    }

    // Resets the shared Racom.currentProgress counter. Only connected ControlDeviceImpl devices
    // receive the handle now; others get it when connect is called.
    public void setProgressMonitor(ProgressHandle o) {
        Racom.currentProgress = 0;
        progress = o;
        for (Iterator it = this.devices.iterator(); it.hasNext();) {
            ControlDevice device = (ControlDevice) it.next();
            if (device.isConnected()) {
                if (device instanceof ControlDeviceImpl) {
                    ControlDeviceImpl deviceImpl = (ControlDeviceImpl) device;

                    deviceImpl.setProgressMonitor(o);
                }
            }
        }
    }

    public byte[] getCommDeviceVersion() throws IOException {
        // notConnected(null) accepts any available device, yet the version is read from the
        // primary, so there is none without a primary.
        if (notConnected(null) || _primaryDevice == null) {
            return null;
        } else {
            // An IOException from reading the version propagates to the caller.
            return _primaryDevice.getCommsVersion();

        }
    }

    // Only two cases are matched: an EthernetDevice matches an available TCP device with an equal
    // MAC address, and an FTDI-capable device matches the first available RAHHDevice. Anything
    // else gets null.
    @Override
    public ControlDevice findRealDevice(Device d) {
        if (devices == null || devices.isEmpty()) {
            return null;
        }
        if (d instanceof EthernetDevice) {
            EthernetDevice eDevice = (EthernetDevice) d;
            for (Iterator it = this.devices.iterator(); it.hasNext();) {
                ControlDevice device = (ControlDevice) it.next();
                if (device instanceof TCPControlDeviceImpl && device.isAvailable()) {
                    TCPControlDeviceImpl deviceImpl = (TCPControlDeviceImpl) device;
                    if (eDevice.getMacAddress().equals(deviceImpl.getMacAddress())) {
                        return device;
                    }
                }
            }
        } else if (d.isCapable(Ability.FTDI_DEVICE)) {
            for (Iterator it = this.devices.iterator(); it.hasNext();) {
                ControlDevice device = (ControlDevice) it.next();
                if (device instanceof RAHHDevice && device.isAvailable()) {
                    return device;
                }
            }

        }
        return null;
    }

    /**
     * **Commands to send to the devices
     **
     */
    public List getCanAK(ControlDeviceWired controlDevice, Device device) throws ControlDeviceException {

        // The lock is taken before the try/finally, so unlock in finally runs only once the lock
        // is actually held.
        try {
            // Waits up to a second for another check to finish; a check still running then, or
            // an interrupt, fails this one.
            if (!this.lock.tryLock(1, TimeUnit.SECONDS)) {
                throw new ControlDeviceException("Wired communication busy");
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new ControlDeviceException(ie);
        }

        try {
            // This only checks that some wired device is connected; the query itself goes to the
            // controlDevice argument.
            ControlDevice capableDevice = getCapableConnectedDevice(ControlDeviceAbility.CAN_BUS);

            if (capableDevice == null) {
                throw new ControlDeviceException("Not connected to Wired Communication device");
            } else if (device.getRoom() != null && device.getChannel() != null) {
                if (!device.isCapable(Ability.WIRED)) {
                    throw new ControlDeviceException("Device is not wired");
                } else {
                    // send the AreYouThere
                    try {
                        if (!CAN.areYouThere(controlDevice, device.getRoom(), device.getChannel())) {
                            throw new ControlDeviceException("Failed to send");
                        }
                    } catch (IOException ex) {
                        throw new ControlDeviceException(ex);
                    }
                    // Only acknowledgements are kept from the packets returned after the query;
                    // other packet types are dropped.
                    List acks = new ArrayList();
                    for (RAction a : (List<RAction>) controlDevice.getPackets()) {
                        if (a instanceof RActionAk) {
                            RActionAk ack = (RActionAk) a;
                            acks.add(ack);
                        }
                    }
                    // Exactly one acknowledgement updates the device's version record; zero or
                    // several leave it unchanged but are still returned, and getOnlineCan reports
                    // several as a conflict.
                    if (acks.size() == 1 && device instanceof DeviceVersionType) {
                        DeviceVersionType dvt = (DeviceVersionType) device;
                        dvt.recieveCanAcknowlege((RActionAk) acks.get(0));
                    }

                    return acks;
                }
            } else {
                throw new ControlDeviceException("Room or Channel not set");

            }
        } finally {
            // Runs on every exit, including thrown exceptions, so the next caller can get the
            // lock.
            this.lock.unlock();
        }

    }

    //warning does not check which device to send to - uses whichever wired device is connected.
    public List getCanAK(Device device) throws ControlDeviceException {

        // If no wired device is connected, the argument is null, but getCanAK throws "Not
        // connected" before using it, because it checks the same first connected CAN_BUS device.
        return getCanAK(getConnectedWiredDevice(), device);

    }
    // Maps an ability to the time, in milliseconds, that the user was last asked about it. A null
    // ability is stored under PRIMARY because ConcurrentHashMap rejects null keys.
    private Map lastAsked = new ConcurrentHashMap();

    // True when the last ask for this ability was under 4000 ms ago; for example, after an ask at
    // t=10000, a call at 13999 returns true and a call at 14000 returns false.
    private boolean isAskedTooRecent(ControlDeviceAbility disconnectedCapability) {
        if (disconnectedCapability == null) {
            disconnectedCapability = ControlDeviceAbility.PRIMARY;
        }
        if (lastAsked.containsKey(disconnectedCapability)) {
            long last = (Long) lastAsked.get(disconnectedCapability);
            long curr = System.currentTimeMillis();
            long difference = curr - last;
            if (difference < 4000) {
                return true;
            }
        }
        return false;
    }

    private void setLastAsked(ControlDeviceAbility disconnectedCapability) {
        if (disconnectedCapability == null) {
            disconnectedCapability = ControlDeviceAbility.PRIMARY;
        }
        long current = System.currentTimeMillis();
        lastAsked.put(disconnectedCapability, current);
    }

    // Returns true when there is no usable connection. Devices that are not transfer-capable
    // return true at once; otherwise the result depends on whether the matching real device is the
    // current primary.
    @Override
    public boolean notConnectedToDevice(Device d) {
        if (!d.isCapable(Ability.CONTROL_DEVICE_TRANSFER)) {
            return true;
        }
        CommsHelper commsHelper = Lookup.getDefault().lookup(CommsHelper.class);
        try {

            ControlDevice realDevice = findRealDevice(d);
            ControlDevice pri = _primaryDevice;
            if (realDevice != null && pri == realDevice) {
                // this is our primary device - check our primary and ask if none..
                if (!realDevice.isConnected()) {
                    // Both branches share the RAW_DATA throttle key, so any second attempt within
                    // 4 s returns true without prompting or connecting.
                    boolean isAsked = isAskedTooRecent(ControlDeviceAbility.RAW_DATA);
                    if (isAsked) {
                        return true;
                    }
                    setLastAsked(ControlDeviceAbility.RAW_DATA);
                    // Without a helper to ask, the primary is reconnected as notConnected does.
                    ControlDevice chosen = commsHelper == null ? realDevice : commsHelper.askConnect(Collections.singletonList(realDevice));
                    if (chosen == null) {
                        return true;
                    }
                    // Calls the device's own connect rather than this.connect, so other devices
                    // stay connected and the lookup is not updated.
                    boolean success = realDevice.connect();
                    if (!success) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                // With no helper to ask, a device that is not the primary is reported as
                // connected.
                if (commsHelper == null) {
                    return false;
                } else {
                    boolean isAsked = isAskedTooRecent(ControlDeviceAbility.RAW_DATA);
                    if (isAsked) {
                        return true;
                    }
                    setLastAsked(ControlDeviceAbility.RAW_DATA);
                    // The helper receives the matched real device, which may be null, the current
                    // primary and the target device, and returns the device to use, or null if the
                    // user cancels.
                    ControlDevice chosen = commsHelper.ensureConnected(realDevice, pri, d);

                    if (chosen == null) {
                        return true;
                    } else {
                        // The old primary is dropped and given 500 ms before connect, which in
                        // turn disconnects any other connected device.
                        if (pri != null) {
                            disconnect(pri);
                            Thread.sleep(500);
                        }
                        boolean success = connect(chosen);
                        if (!success) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }

            }
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
            Thread.currentThread().interrupt();
        }
        // only an interrupted wait gets here, after the primary was dropped
        return true;
    }

    /**
     *
     * @param capability ability type
     * @return True if action failed or cancelled, false if we are connected
     */
    @Override
    public boolean notConnected(ControlDeviceAbility capability) {

        CommsHelper commsHelper = Lookup.getDefault().lookup(CommsHelper.class);

        // Takes the first connected device with the ability, not necessarily the primary; the
        // house warning below, however, is about _primaryDevice.
        ControlDevice primaryDevice = getCapableConnectedDevice(capability);

        if (capability != null && primaryDevice != null) {
            if (commsHelper != null) {
                // The warning shows at most once every 4 s per ability; the result is false either
                // way.
                if (!isAskedTooRecent(capability)) {
                    setLastAsked(capability);
                    commsHelper.warnWrongHouse(_primaryDevice);
                }
            }
            return false;
        } else {
            // Collects available, capable, disconnected devices, and returns false as soon as any
            // capable device is already connected.
            ArrayList availibleDevices = new ArrayList();
            while (true) {
                for (Iterator it = this.devices.iterator(); it.hasNext();) {
                    ControlDevice selectedDevice = (ControlDevice) it.next();
                    if (selectedDevice.isAvailable()) {
                        if (capability == null || isCapable(selectedDevice, capability)) {
                            if (selectedDevice.isConnected()) {
                                return false;
                            } else {
                                availibleDevices.add(selectedDevice);
                            }

                        }
                    }
                }
                // A rescan happens only when the list is empty, so candidates are never collected
                // twice. Because the ask time is recorded first, a second empty pass within 4 s
                // returns true, which ends the loop unless a rescan takes longer than that.
                if (this.devices == null || availibleDevices.isEmpty()) {
                    if (commsHelper == null || isAskedTooRecent(capability)) {
                        return true;
                    } else {
                        setLastAsked(capability);
                        boolean rescan = commsHelper.nothingFoundAskRefresh();
                        if (rescan) {
                            findControlDevices();
                        } else {
                            return true;
                        }
                    }
                } else {
                    break;
                }
            }
            // A primary outside the candidate list that is disconnected is reconnected first. Only
            // its availability is checked afterwards, so a failed connect to a still-available
            // primary falls through to candidate selection.
            if (_primaryDevice != null && !availibleDevices.contains(_primaryDevice) && !_primaryDevice.isConnected()) {
                connect(_primaryDevice);
                if (!_primaryDevice.isAvailable()) {
                    if (commsHelper == null || isAskedTooRecent(capability)) {
                        // not available - assume it is not connected
                        return true;
                    } else {
                        setLastAsked(capability);
                        commsHelper.warnCommunicationLost();
                        return true;
                    }
                }
            }
            if (!availibleDevices.isEmpty()) {
                ControlDevice selectedDevice;
                // Without a helper, or within 4 s of the last ask, the first candidate in list
                // order is chosen without prompting; a null choice from the helper means the user
                // cancelled.
                if (commsHelper == null || isAskedTooRecent(capability)) {
                    selectedDevice = (ControlDevice) availibleDevices.get(0);
                } else {
                    setLastAsked(capability);
                    selectedDevice = commsHelper.askConnect(availibleDevices);
                }
                if (selectedDevice == null) {
                    return true;
                } else {
                    // Disconnecting the old primary also clears _primaryDevice, so it never points
                    // at a device that was dropped here.
                    if (selectedDevice.isCapable(ControlDeviceAbility.PRIMARY) && getPrimaryDevice() != null) {
                        //disconnect current primary device if there is one
                        disconnect(getPrimaryDevice());
                    }
                    if (!connect(selectedDevice)) {
                        return true;
                    }
                    if (selectedDevice.isCapable(ControlDeviceAbility.PRIMARY)) {
                        setPrimaryDevice(selectedDevice);
                    }
                }
            }
        }
        return false;
    }

    public void findTCPControlDevice(List availibleDevices) throws IOException {
        UDPDiscover.find(availibleDevices, true, true);
    }

    public void checkControlDevice(ControlDevice cd) throws IOException {
        UDPDiscover.checkControlDevice(cd, true);
    }

    // Returns false when no connection can be made, which may include a prompt, or when the send
    // throws IOException, which is printed; otherwise it returns the device's own result.
    public boolean sendCommand(int room, int channel, int command) {

        if (notConnected(ControlDeviceAbility.SEND_COMMAND)) {
            return false;
        } else {
            ControlDeviceCommands controlDevice = getConnectedCommandsDevice();
            try {
                return controlDevice.sendCommand(room, channel, command);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        return false;

    }

    // Same connect-then-send pattern as sendCommand, for scenes.
    public boolean sendScene(int roomNumber, int channelNumber, int scene) {

        if (notConnected(ControlDeviceAbility.SEND_COMMAND)) {
            return false;
        } else {
            ControlDeviceCommands controlDevice = getConnectedCommandsDevice();
            try {
                return controlDevice.sendScene(roomNumber, channelNumber, scene);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        return false;
    }

    // A null subAddress, 0 or 1 sends a plain level; any other value sends sub-command 52 with the
    // subAddress and level. For example, subAddress 2 and level 100 become sendSubCommand(room,
    // channel, 52, 2, 100). The comparisons with int literals unbox, so values are compared rather
    // than references.
    public boolean sendLevel(int roomNumber, int channelNumber, int level, Integer subAddress) {
        if (notConnected(ControlDeviceAbility.SEND_COMMAND)) {
            return false;
        } else {
            ControlDeviceCommands controlDevice = getConnectedCommandsDevice();
            try {
                if (subAddress != null && subAddress != 0 && subAddress != 1) {
                    return controlDevice.sendSubCommand(roomNumber, channelNumber, 52, subAddress, level);
                } else {
                    return controlDevice.sendLevel(roomNumber, channelNumber, level);
                }
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        return false;
    }

    public List findNewDevices(AtomicBoolean cancelled) throws ControlDeviceException {
        ControlDevice capableDevice = getCapableConnectedDevice(ControlDeviceAbility.CAN_BUS);

        if (capableDevice == null) {
            throw new ControlDeviceException("Not Connected");
        } else {
            ControlDeviceWired controlDevice = getConnectedWiredDevice();

            List whoAmIs = null;

            boolean secondPassPending = true;
            try {
                // The first discovery pass runs with false; its list is consumed below, one
                // room/channel pair per loop turn.
                whoAmIs = CAN.discover(controlDevice, false);
            } catch (IOException ex) {
                throw new ControlDeviceException(ex);
            }

            // Shared with the collector thread, so each add here is synchronized on the list.
            final List packets = new ArrayList();

            BridgeCollectorThread bridgeCollectorThread = new BridgeCollectorThread(packets);
            bridgeCollectorThread.start();

            // The collector thread has already been started even when this returns null.
            if (whoAmIs == null) {
                return null;

            } else {

                int step = 0;

                progress.start();
                // Progress total is 7 plus two steps per first-pass response; for example, 5
                // responses give 17.
                int tot = 7 + (whoAmIs.size() << 1);
                progress.switchToDeterminate(tot);

                // dont look at any duplicate responses
                while (whoAmIs != null) {
                    if (cancelled.get()) {
                        return null;
                    }
                    // When the first discovery list is used up, one more discovery pass is run
                    // with the flag set; clearing secondPassPending guarantees this second pass
                    // happens at most once, after which an empty list ends the loop.
                    if (secondPassPending && whoAmIs.isEmpty()) {
                        progress.progress("Checking for missed devices", step++);
                        try {
                            whoAmIs = CAN.discover(controlDevice, true);
                            secondPassPending = false;
                        } catch (IOException ex) {
                            throw new ControlDeviceException(ex);
                        }
                    }
                    progress.progress(step++);
                    int room = 0;
                    int channel = 0;
                    RActionWhoAmI who = null;
                    // Keeps any entry whose room is at least the current room; failing that, it
                    // keeps an entry whose channel is greater than the current channel. For
                    // example, (3,1) then (2,5) selects (3,1) first and then (2,5), ending with
                    // room 2, channel 5.
                    for (Iterator it = whoAmIs.iterator(); it.hasNext();) {
                        RActionWhoAmI inf = (RActionWhoAmI) it.next();
                        if (inf.getOutputRoom() >= room) {
                            who = inf;
                            room = inf.getOutputRoom();
                            channel = inf.getOutputChannel();
                        } else if (inf.getOutputChannel() > channel) {
                            room = inf.getOutputRoom();
                            channel = inf.getOutputChannel();
                            who = inf;
                        }
                    }

                    // An empty list, or a selection with room 0 or channel 0, ends the scan, even
                    // if other entries remain.
                    if (who != null && !whoAmIs.isEmpty() && room != 0 && channel != 0) {
                        // got one to check

                        // remove this and any other with this room and channel
                        whoAmIs.remove(who);
                        Iterator it = whoAmIs.iterator();
                        while (it.hasNext()) {
                            RActionWhoAmI inf = (RActionWhoAmI) it.next();
                            if (room == inf.getOutputRoom() && channel == inf.getOutputChannel()) {
                                it.remove();
                            }
                        }
                        try {
                            CAN.areYouThere(controlDevice, who);
                        } catch (IOException ex) {
                            throw new ControlDeviceException(ex);
                        }
                        progress.progress(step++);

                        // Each acknowledgement is tagged with the unique id, room and channel of
                        // the response that was queried, so the caller can tell which device
                        // answered.
                        for (RAction a : (List<RAction>) controlDevice.getPackets()) {
                            if (cancelled.get()) {
                                return null;
                            }
                            if (a instanceof RActionAk) {
                                RActionAk ak = (RActionAk) a;
                                synchronized (packets) {
                                    packets.add(new CAN_AK_WITH_ROOMCHAN(ak, who.getOutputUniqueId(), who.getOutputRoom(), who.getOutputChannel()));
                                }
                            }
                        }

                    } else {

                        // nothing left to check
                        break;
                    }
                }

                try {
                    if (cancelled.get()) {
                        return null;
                    }
                    // join waits at most 1.5 s and does not stop the thread; the packets list is
                    // returned after that wait either way.
                    bridgeCollectorThread.join(1500);

                } catch (InterruptedException ex) {
                    Exceptions.printStackTrace(ex);
                }

                logAction("FIND_NEW", new Object[]{packets.size()});

                return packets;
            }
        }
    }

    // Pauses 250 ms before sending. Child devices are mapped to their parent, so each parent gets
    // one reset; for example, two channels of parent A plus a standalone B produce two sends.
    public void restartDevice(List<RoomChannel> devices) throws IOException {
        final ControlDeviceCommands controlDevice = getConnectedCommandsDevice();
        if (controlDevice == null) {
            throw new IOException("Not connected to a command device");
        }

        try {
            Thread.sleep(250);
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
        }

        List<RoomChannel> doneDevices = new ArrayList<RoomChannel>();
        for (RoomChannel roomChannel : devices) {
            final RoomChannel toSend;
            if (roomChannel instanceof Device){
                Device d = (Device)roomChannel;
                if (d.getParentDevice() != null){
                    toSend = d.getParentDevice();
                } else {
                    toSend = roomChannel;
                }
            } else {
                toSend = roomChannel;
            }
            if (!doneDevices.contains(toSend)){
                doneDevices.add(toSend);


                // Transfer-capable devices are reset by a string sent through the connected
                // primary-capable device; all others get a sub-command sent to the room and
                // channel of the mapped target.
                if (roomChannel instanceof Device && ((Device)roomChannel).isCapable(Ability.CONTROL_DEVICE_TRANSFER)){
                    StringDevice sd = (StringDevice) getCapableConnectedDevice(ControlDeviceAbility.PRIMARY);
                    sd.sendString("RESET 170");
                } else {
                    controlDevice.sendSubCommand(toSend.getRoom(), toSend.getChannel(), 0xf4, -86, 0x55);
                }
            }

        }
    }

    // Dispatch order: NFC without WIRED, or an assigned NFCDevice with no channel, goes to the NFC
    // check; then transfer-capable devices; then wired devices. Anything else reports UNKNOWN.
    public DeviceStatus getDeviceOnline(Device d) throws IOException {
        if ((d.isCapable(Ability.NFC) && !d.isCapable(Ability.WIRED))
                || (d instanceof NFCDevice && ((NFCDevice) d).isAssigned() && d.getChannel() == null)) {
            return getOnlineNfc(d);
        } else if (d.isCapable(Ability.CONTROL_DEVICE_TRANSFER)) {
            ControlDevice controlDeviceForOnline = getControlDeviceForOnline(d);
            DeviceStatus s = new DeviceStatus();
            if (controlDeviceForOnline == null || !controlDeviceForOnline.isConnected()) {
                //this is not a suitable device to check anything.
                s.setStatusMessage("Not Connected");
                s.setStatus(DeviceStatusType.OFFLINE);
                s.setVersion(null);
                return s;
            } else {
                s.setStatusMessage("Directly Connected");
                s.setStatus(DeviceStatusType.ONLINE);
                // For a direct connection, the version is the control device's own comms version,
                // and the type comes from the device record rather than from a reply.
                s.setVersion(controlDeviceForOnline.getCommsVersion());
                s.setType(CAN.getType(d));
                return s;
            }
        } else if (d.isCapable(Ability.WIRED)) {
            return getOnlineCan(d);
        } else {
            DeviceStatus deviceStatus = new DeviceStatus();
            deviceStatus.setStatus(DeviceStatusType.UNKNOWN);
            deviceStatus.setStatusMessage("Unknown");
            deviceStatus.setVersion(null);
            return deviceStatus;
        }
    }

    // A failed checkNFC marks the device OFFLINE; a failed or null EEPROM read leaves it UNKNOWN
    // with a message. The fresh false AtomicBoolean means the read cannot be cancelled from
    // outside.
    private DeviceStatus getOnlineNfc(Device d) {
        DeviceStatus deviceStatus = new DeviceStatus();
        deviceStatus.setStatus(DeviceStatusType.UNKNOWN);
        ControlDeviceNfc cnd = getConnectedNfcDevice();
        if (cnd == null) {
            deviceStatus.setStatusMessage("No Nfc Comms.");
        } else {

            try {
                cnd.checkNFC(d);
            } catch (TransferFailException ex) {
                deviceStatus.setStatus(DeviceStatusType.OFFLINE);
                deviceStatus.setStatusMessage(ex.getMessage());
                return deviceStatus;
            }

            byte[] data;
            try {
                data = cnd.readNfcEeprom(32, 32, new AtomicBoolean(false));
            } catch (TransferFailException ex) {
                deviceStatus.setStatusMessage(ex.getMessage());
                return deviceStatus;
            }
            if (data == null) {
                deviceStatus.setStatusMessage("Read Nfc Fail");
                return deviceStatus;
            }

            NfcDeviceInfo info = new NfcDeviceInfo();
            info.setData(data);
            return getOnlineNfc(d, info);
        }
        return deviceStatus;
    }

    // Builds the version from the three info fields, each narrowed to a byte, and sets the type
    // before validating it.
    private DeviceStatus getOnlineNfc(Device d, final NfcDeviceInfo info) {
        DeviceStatus deviceStatus = new DeviceStatus();
        deviceStatus.setStatus(DeviceStatusType.UNKNOWN);
        deviceStatus.setVersion(new byte[]{(byte) info.getVersionMaj(),
                    (byte) info.getVersionMin(),
                    (byte) info.getVersionRev()});

        deviceStatus.setType(CAN.translateType(info.getDeviceType(), info.getDeviceSubType()));
        int deviceType = info.getDeviceType();
        int deviceSubType = info.getDeviceSubType();
        // Only both values equal to 0xff count as corrupted; if either differs, the type name is
        // checked.
        if (deviceType != 0xff || deviceSubType != 0xff) {
            final String name = CAN.translateTypeString(deviceType, deviceSubType);

            // Only a matching type marks the device ONLINE and pushes the status to it; a wrong
            // type stays UNKNOWN and is not pushed.
            if (d.isType(name)) {
                deviceStatus.setStatus(DeviceStatusType.ONLINE);
                deviceStatus.setStatusMessage("Detected Version " + info.getVersionMaj() + "." + info.getVersionMin() + "." + info.getVersionRev());
                d.updateDeviceStatus(deviceStatus);
                return deviceStatus;
            } else {
                deviceStatus.setStatusMessage("Wrong Type " + name);
                return deviceStatus;

            }

        } else {
            deviceStatus.setStatusMessage("Corrupted Device");
        }
        return deviceStatus;
    }

    // Each result except a communication error is pushed to the device through statusUpdated; a
    // ControlDeviceException is only returned, as UNKNOWN.
    private DeviceStatus getOnlineCan(Device d) {
        DeviceStatus deviceStatus = new DeviceStatus();
        deviceStatus.setStatus(DeviceStatusType.UNKNOWN);

        ControlDeviceWired wiredDevice = getConnectedWiredDevice();
        if (wiredDevice == null) {
            deviceStatus.setStatusMessage("No Comms to check");
            return deviceStatus;
        }

        List allLast;

        try {
            allLast = getCanAK(wiredDevice, d);
        } catch (ControlDeviceException ex) {
            System.err.println(ex);

            // The cause's message is shown when there is one, so a transport error text reaches
            // the user; otherwise the message is "Comms Error".
            if (ex.getCause() != null && ex.getCause().getMessage() != null) {
                deviceStatus.setStatus(DeviceStatusType.UNKNOWN);
                deviceStatus.setStatusMessage(ex.getCause().getMessage());
            } else {
                deviceStatus.setStatusMessage("Comms Error");
            }
            return deviceStatus;
        }
        if (allLast == null || allLast.isEmpty()) {
            deviceStatus.setStatusMessage("Not Found");
            deviceStatus.setStatus(DeviceStatusType.OFFLINE);
            d.statusUpdated(deviceStatus);
        } else {
            for (Iterator it = allLast.iterator(); it.hasNext();) {

                RActionAk ack = (RActionAk) it.next();
                Logger.getAnonymousLogger().log(Level.INFO, "Type: {0} Subtype: {1} Version:{2}", new Object[]{ack.getDevType(), ack.getDevSubType(), ack.getVersion()});
            }

            // Several acknowledgements for one room and channel mean an address clash; for
            // example, 3 replies give "Found Multiple: 3" with CONFLICT.
            if (allLast.size() > 1) {
                deviceStatus.setStatusMessage("Found Multiple: " + allLast.size());
                deviceStatus.setStatus(DeviceStatusType.CONFLICT);
                d.statusUpdated(deviceStatus);
            } else {
                RActionAk ack = (RActionAk) allLast.get(0);
                CanType type = CAN.translateType(ack.getDevType(), ack.getDevSubType());
                deviceStatus.setType(type);
                String deviceName = type.toString();
                // A single reply of the wrong type is a CONFLICT whose message is the reported
                // type's name.
                if (!d.isType(deviceName)) {
                    deviceStatus.setStatusMessage(type.name());
                    deviceStatus.setStatus(DeviceStatusType.CONFLICT);
                } else {
                    byte[] version = ack.getVersion();
                    // Version bytes are printed as signed Java bytes; for example, {1,2,3} gives
                    // "Online: Version 1.2.3".
                    deviceStatus.setStatusMessage("Online: Version " + version[0] + "." + version[1] + "." + version[2]);
                    deviceStatus.setStatus(DeviceStatusType.ONLINE);
                    deviceStatus.setVersion(version);
                }
                d.statusUpdated(deviceStatus);

            }
        }
        return deviceStatus;
    }

    // Does nothing when there is no primary, or when the primary is not a ControlDeviceImpl.
    public void updateHouseNumber(Integer group, Integer house) throws IOException {
        ControlDevice primaryDevice = getPrimaryDevice();
        if (primaryDevice == null) {
            return;
        }
        if (primaryDevice instanceof ControlDeviceImpl) {
            ControlDeviceImpl primaryDeviceImpl = (ControlDeviceImpl) primaryDevice;
            primaryDeviceImpl.setHouseID(group, house);
        }
    }

    // Unlike the status checks, a missing NFC device here is an IOException rather than a status
    // message.
    public String getCurrentNfcId() throws IOException {
        ControlDevice capableRawDevice = getCapableConnectedDevice(ControlDeviceAbility.SEND_NFC);
        if (capableRawDevice == null) {
            throw new IOException("No NFC Control Device");
        }
        ControlDeviceNfc nfc = (ControlDeviceNfc) capableRawDevice;
        return nfc.getCurrentUid();
    }

    public List discoverSonosDevices() throws IOException {
        return DeviceUpgrader.discoverDevices();
    }

    // Returns the shared static list itself, not a copy.
    public List getCustomBridges() {
        return CUSTOM_BRIDGES;
    }
}
