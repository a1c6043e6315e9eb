/*
 * Holds one SSDP search reply: the address it came from and the LOCATION header read from its
 * text.
 */
package com.dradelio.racom;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * A player that answered the SSDP search: its address and the LOCATION of its description.
 */
public class SonosDeviceImpl {

    private final InetAddress address;
    private String location;

    SonosDeviceImpl(DatagramPacket reply) {
        this.address = reply.getAddress();
        String text = new String(reply.getData(), reply.getOffset(), reply.getLength());
        // Lines may end in CRLF or LF. The header name is matched case-insensitively, and a later
        // LOCATION line replaces an earlier one. With no such line, location stays null.
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("LOCATION")) {
                location = line.substring(colon + 1).trim();
            }
        }
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getLocation() {
        return location;
    }
}
