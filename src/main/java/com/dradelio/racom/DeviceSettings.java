/*
 * Setter contract for a device's MAC address, in-use marker, password flag and name.
 */
package com.dradelio.racom;

public interface DeviceSettings {
    public void setMacAddress(final String s);
    public void setInUseBy(final String s);
    public void setPasswordProtected(boolean b);
    public void setDeviceName(final String s);
}
