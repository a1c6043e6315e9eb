package com.dradelio.racom;

/**
 * A bridge as discovery describes it.
 */
public interface BridgeDeviceInfo extends DeviceSettings {
}
