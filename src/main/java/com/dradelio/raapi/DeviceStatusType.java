/*
 * Outcomes of an online check, stored in DeviceStatus.
 */
package com.dradelio.raapi;

public enum DeviceStatusType {
    ONLINE, OFFLINE, UNKNOWN, CONFLICT
}
