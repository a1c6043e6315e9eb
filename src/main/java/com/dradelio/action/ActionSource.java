/*
 * Tells whether an action arrived over the radio or the wired bus.
 */
package com.dradelio.action;

public enum ActionSource {
    WIRELESS, WIRED
}
