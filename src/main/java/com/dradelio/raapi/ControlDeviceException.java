/*
 * Checked exception for control device failures, built from either a message or a wrapped cause.
 */
package com.dradelio.raapi;

public class ControlDeviceException extends Exception {

    public ControlDeviceException(String message) {
        super(message);
    }

    public ControlDeviceException(Throwable cause) {
        super(cause);
    }
}
