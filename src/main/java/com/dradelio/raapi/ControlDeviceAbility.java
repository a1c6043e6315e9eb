/*
 * Features a control device may offer, tested with ControlDevice.isCapable.
 */
package com.dradelio.raapi;

public enum ControlDeviceAbility {
    SEND_COMMAND, CAN_BUS, SEND_NFC, PRIMARY, DOWNLOAD, RECIEVE_WIRELESS, DISABLE_RATE, RAW_DATA
}
