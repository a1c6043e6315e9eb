/*
 * Entry point the host uses to find, choose and connect control devices, to move memory blocks
 * between house devices and a control device, and to send commands, scenes and levels. ConsoleHost
 * gets an instance from RacomInterfaceLocator, calls findControlDevices, and then wraps its
 * session in connect and disconnect.
 */
package com.dradelio.raapi;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * How the host calls the communications module.
 */
public interface RacomInterface {

    Object getLookupAsObject();

    ControlDevice getPrimaryDevice();

    ControlDeviceCommands getConnectedCommandsDevice();

    ControlDeviceWired getConnectedWiredDevice();

    ControlDeviceNfc getConnectedNfcDevice();

    ControlDevice getCapableDevice(ControlDeviceAbility capability);

    ControlDevice getCapableConnectedDevice(ControlDeviceAbility capability);

    boolean deviceset();

    /**
     * Returns false when the connection fails; ConsoleHost then exits with status 1.
     */
    boolean connect(ControlDevice controlDevice);

    void disconnect(ControlDevice controlDevice);

    /**
     * Raw List; ConsoleHost casts each element to ControlDevice.
     */
    List findControlDevices();

    void setPrimaryDevice(ControlDevice controlDevice);

    List getControlDevices();

    int totalSize(Device deviceInfo);

    /**
     * The download and upload methods take a TransferLocation for the block, a TransferOption for
     * the link and an AtomicBoolean cancel flag; SkippedTranferException is a checked outcome
     * separate from TransferFailException.
     */
    void downloadDevice(Device deviceInfo, TransferLocation transferLocation, TransferOption transferOption, AtomicBoolean cancelState)
            throws TransferFailException, IOException, SkippedTranferException;

    /**
     * Takes only a RoomChannel address and returns the block's bytes, whereas downloadDevice takes
     * a full Device and returns nothing.
     */
    byte[] downloadData(RoomChannel deviceInfo, TransferLocation location, TransferOption transferOption, AtomicBoolean cancelState)
            throws TransferFailException, IOException, SkippedTranferException;

    void uploadDevice(Device deviceInfo, TransferLocation location, TransferOption transferOption, AtomicBoolean cancelState)
            throws TransferFailException, SkippedTranferException;

    /**
     * Counterpart of downloadData: the caller supplies the bytes b for the block.
     */
    void uploadData(RoomChannel datas, TransferLocation location, byte[] b, TransferOption transferOption, AtomicBoolean cancelState)
            throws TransferFailException, SkippedTranferException;

    void setProgressMonitor(Object o);

    byte[] getCommDeviceVersion() throws IOException;

    ControlDevice findRealDevice(Device d);

    List getCanAK(ControlDeviceWired controlDevice, Device device) throws ControlDeviceException;

    List getCanAK(Device device) throws ControlDeviceException;

    boolean notConnectedToDevice(Device d);

    boolean notConnected(ControlDeviceAbility capability);

    void findTCPControlDevice(List availibleDevices) throws IOException;

    void checkControlDevice(ControlDevice cd) throws IOException;

    boolean sendCommand(int room, int channel, int command);

    boolean sendScene(int roomNumber, int channelNumber, int scene);

    /**
     * Unlike sendCommand and sendScene, this also takes a sub-address as a boxed Integer.
     */
    boolean sendLevel(int roomNumber, int channelNumber, int level, Integer subAddress);

    List findNewDevices(AtomicBoolean cancelled) throws ControlDeviceException;

    void restartDevice(List<RoomChannel> devices) throws IOException;

    DeviceStatus getDeviceOnline(Device d) throws IOException;

    void updateHouseNumber(Integer group, Integer house) throws IOException;

    String getCurrentNfcId() throws IOException;

    List discoverSonosDevices() throws IOException;

    List getCustomBridges();
}
