package com.dradelio.raapi;

/**
 * A commands device that reports the radio's transmit count.
 */
public interface ControlDeviceCommandsTxCount extends ControlDeviceCommands {
}
