package com.dradelio.raapi;

/**
 * A control device reached over TCP.
 */
public interface TcpControlDevice extends ControlDevice {
}
