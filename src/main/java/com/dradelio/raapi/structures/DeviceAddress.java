/*
 * House, room and channel address of a device; NfcDeviceAddress reads it from fixed byte offsets.
 */
package com.dradelio.raapi.structures;

public interface DeviceAddress {

    int getExtendedHouse();

    int getHouse();

    int getRoom();

    int getChannel();
}
