/*
 * Control device with an NFC reader: it checks a house device's tag, reports the current tag UID,
 * and writes or reads tag EEPROM, failing with TransferFailException.
 */
package com.dradelio.raapi;

import java.util.concurrent.atomic.AtomicBoolean;

public interface ControlDeviceNfc extends ControlDevice {

    NFCDevice checkNFC(Device device) throws TransferFailException;

    String getCurrentUid();

    boolean putNfcEeprom(int address, byte[] data, int length, AtomicBoolean cancel) throws TransferFailException;

    byte[] readNfcEeprom(int address, int length, AtomicBoolean cancel) throws TransferFailException;
}
