/*
 * Receives a wired acknowledgement carrying device type, subtype and version.
 */
package com.dradelio.raapi;

import com.dradelio.action.RActionAk;

public interface DeviceVersionType {

    void recieveCanAcknowlege(RActionAk ack);
}
