/*
 * Sends each line the user types in an output window to the device held in the static
 * StringDeviceImpl.currentDevice; send errors and the case of no device are printed to the shared
 * error log rather than thrown.
 */
package com.dradelio.racom;

import com.dradelio.raapi.RaOutWindowCallback;

import java.io.IOException;

final class OutWindowTextCallback extends RaOutWindowCallback
{

    OutWindowTextCallback(StringDeviceImpl device) {
    }

    public final void userEnteredText(String sendString) {
        if (StringDeviceImpl.currentDevice != null) {
            try {
                StringDeviceImpl.currentDevice.sendString(sendString, false);
            } catch (IOException ex) {
                StringDeviceImpl.ioLog.getErr().println(ex.getClass().getName() + ": " + ex.getMessage());
            }
        } else {
            StringDeviceImpl.ioLog.getErr().println("Not connected to appropiate device.");
        }
    }
}
