/*
 * Control device whose own EEPROM is written and read by address and source, with separate read
 * and write sizes and an AtomicBoolean abort flag on each transfer.
 */
package com.dradelio.raapi;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public interface ControlDeviceInternalTransfer extends ControlDevice {

    int getReadSize();

    int getWriteSize();

    void putCommsDeviceEEProm(int address, EEPROMSource source, byte[] data, int length, boolean internal, AtomicBoolean abort) throws IOException;

    byte[] readCommsDeviceEEProm(int address, EEPROMSource source, int length, AtomicBoolean abort) throws IOException;
}
