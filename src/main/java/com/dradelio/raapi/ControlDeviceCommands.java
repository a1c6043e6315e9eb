/*
 * Control device that sends commands, sub-commands, levels and scenes to a room and channel, and
 * uploads wireless EEPROM data with an AtomicBoolean cancel flag; each call returns success as a
 * boolean.
 */
package com.dradelio.raapi;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public interface ControlDeviceCommands extends ControlDevice {

    boolean sendCommand(int room, int channel, int command) throws IOException;

    boolean sendSubCommand(int room, int channel, int command, int data1, int data2) throws IOException;

    boolean sendLevel(int room, int channel, int level) throws IOException;

    boolean sendScene(int room, int channel, int scene) throws IOException;

    boolean uploadWirelessEEProm(int room, int channel, int address, byte[] data, AtomicBoolean cancel) throws IOException;
}
