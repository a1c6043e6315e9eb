/*
 * Implements Device, NFCDevice and DeviceVersionType for the tests. Memory blocks are kept in a
 * map from TransferLocation to byte arrays: setData stores a block, getData wraps the whole block
 * or one slice in a new RaStructure, and both location queries read the map's keys. Room, channel,
 * nfc uid, parent, last status, last acknowledgement and last imported location are plain fields
 * that tests set or read directly.
 */
package com.dradelio.racom;

import com.dradelio.action.RActionAk;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.DeviceStatus;
import com.dradelio.raapi.DeviceVersionType;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.NFCDevice;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.structures.NfcDeviceAddress;
import com.dradelio.raapi.structures.RaStructure;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The host's side of a device: its abilities, address, type and memory blocks. */
public class TestDevice implements Device, NFCDevice, DeviceVersionType {

    final Set<Ability> abilities;
    final String type;
    Integer room;
    Integer channel;
    String nfcUid;
    final Map<TransferLocation, byte[]> data = new HashMap<>();
    TransferLocation imported;
    DeviceStatus status;
    RActionAk ack;
    Device parent;

    /** The host's device class for type RCI_4L, registered in the lookup, with its address block. */
    public TestDevice() {
        this("RCI_4L", Ability.WIRED, Ability.NFC);
        // The public constructor also stores a 14-byte address block of zeros at 0x40.
        data.put(new EEPROMloc(0x40, "DeviceAddress", NfcDeviceAddress.class, 1), new byte[14]);
    }

    TestDevice(String type, Ability... abilities) {
        this.type = type;
        // EnumSet.copyOf throws on an empty collection, so an empty set is built with noneOf when
        // no abilities are given.
        this.abilities = abilities.length == 0 ? EnumSet.noneOf(Ability.class) : EnumSet.copyOf(List.of(abilities));
    }

    TestDevice at(int room, int channel) {
        this.room = room;
        this.channel = channel;
        return this;
    }

    @Override
    public boolean isCapable(Ability ability) {
        return abilities.contains(ability);
    }

    @Override
    public boolean isType(String type) {
        return this.type.equals(type);
    }

    @Override
    public String getDisplayType() {
        return type;
    }

    @Override
    public List<TransferLocation> getEPROMlocs() {
        // The order follows the HashMap's keys, not the order of insertion.
        return List.copyOf(data.keySet());
    }

    @Override
    public TransferLocation getEPROMloc(String description) {
        // Returns the first location with a matching description, or null if there is none.
        return data.keySet().stream().filter(l -> l.getDescription().equals(description)).findFirst().orElse(null);
    }

    @Override
    public RaStructure getData(TransferLocation location, int index, boolean create) {
        byte[] all = data.get(location);
        RaStructure s = new RaStructure();
        // A negative index gives the whole stored block. Index i gives bytes i × length up to (i +
        // 1) × length; for example, length 16 and index 1 give bytes 16 to 32. copyOfRange pads
        // with zeros past the end of the block.
        s.setData(index < 0 ? all : Arrays.copyOfRange(all, index * location.getLength(), (index + 1) * location.getLength()));
        return s;
    }

    @Override
    public void setData(TransferLocation location, byte[] bytes) {
        data.put(location, bytes);
    }

    @Override
    public void processDataImport(TransferLocation location) {
        imported = location;
    }

    @Override
    public Device getParentDevice() {
        return parent;
    }

    @Override
    public void statusUpdated(DeviceStatus status) {
        this.status = status;
    }

    @Override
    public void updateDeviceStatus(DeviceStatus status) {
        this.status = status;
    }

    @Override
    public Integer getRoom() {
        return room;
    }

    @Override
    public Integer getChannel() {
        return channel;
    }

    @Override
    public String getNfcUid() {
        return nfcUid;
    }

    @Override
    public boolean isAssigned() {
        // A device counts as assigned exactly when an nfc uid is set.
        return nfcUid != null;
    }

    @Override
    public void recieveCanAcknowlege(RActionAk ack) {
        this.ack = ack;
    }
}
