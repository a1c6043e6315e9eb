/*
 * Contract every control device shares: name and type setters, availability, connect and
 * disconnect returning success, ability checks, and a comms version read that can fail with
 * IOException.
 */
package com.dradelio.raapi;

import java.io.IOException;

public interface ControlDevice {

    String getDeviceName();

    void setDeviceName(String deviceName);

    void setDeviceType(String deviceType);

    boolean isAvailable();

    void setAvailable(boolean available);

    boolean isConnected();

    boolean connect();

    boolean disconnect();

    boolean isCapable(ControlDeviceAbility ability);

    byte[] getCommsVersion() throws IOException;
}
