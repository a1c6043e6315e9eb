/*
 * An NFC device's UID and whether it is assigned, as returned by ControlDeviceNfc.checkNFC.
 */
package com.dradelio.raapi;

public interface NFCDevice {

    String getNfcUid();

    boolean isAssigned();
}
