/*
 * Something reachable over Ethernet that reports its MAC address.
 */
package com.dradelio.raapi;

public interface EthernetDevice {

    String getMacAddress();
}
