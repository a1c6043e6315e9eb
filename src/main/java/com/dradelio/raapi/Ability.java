/*
 * Kinds of link or transfer a house device can support, queried through Device.isCapable.
 */
package com.dradelio.raapi;

public enum Ability {
    NFC, WIRED, WIRELESS, TCP_TRANSFER, CONTROL_DEVICE_TRANSFER, FTDI_DEVICE
}
