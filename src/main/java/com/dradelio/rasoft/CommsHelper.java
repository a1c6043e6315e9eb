/*
 * Lets communication code hand connection choices and warnings about control devices to the host's
 * user interface, getting back the device the user picks or confirms.
 */
package com.dradelio.rasoft;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.Device;
import java.util.List;

/**
 * The host's dialogs about connecting control devices.
 */
public interface CommsHelper {

    ControlDevice askConnect(List devices);

    ControlDevice ensureConnected(ControlDevice realDevice, ControlDevice primary, Device device);

    boolean nothingFoundAskRefresh();

    void warnCommunicationLost();

    void warnWrongHouse(ControlDevice device);
}
