/*
 * Control device on the wired bus: sendMessage addresses a payload to a room and channel,
 * getPackets returns received frames (CAN.discover keeps the RActionWhoAmI ones), and a bus
 * device's EEPROM is read or written by address.
 */
package com.dradelio.raapi;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public interface ControlDeviceWired extends ControlDevice {

    List getPackets();

    boolean sendMessage(int room, int channel, byte[] message) throws IOException;

    byte[] readEEProm(int room, int channel, int start, EEPROMSource source, int count, AtomicBoolean abort) throws TransferFailException;

    void putEEProm(int room, int channel, int address, EEPROMSource source, byte[] data, int count, AtomicBoolean abort) throws TransferFailException;
}
