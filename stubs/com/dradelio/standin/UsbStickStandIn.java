/*
 * Stand-in for the RA-USB stick (a USB radio device): the bridge stand-in's text protocol carried
 * in 8-byte reports. Written reports hold a header (byte count in the high nibble) and 7 bytes;
 * replies carry up to 7 bytes with the byte count as their command byte. 5,32 and 5,0 switch the
 * stick on and off.
 */
package com.dradelio.standin;

import com.dradelio.rahid.HidDevice;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class UsbStickStandIn extends HidDevice {

    /** The text protocol and the state it keeps (house, room, channel, wireless memory). */
    public final BridgeStandIn text = new BridgeStandIn(InetAddress.getLoopbackAddress(), "RA-USB", "00-00-00-00-00-00", null);
    public volatile boolean on;
    private final StringBuilder line = new StringBuilder();

    public UsbStickStandIn() {
        super(0x04D8, 0x1110, "RA-USB");
    }

    @Override
    protected synchronized void received(byte report, byte[] d) {
        if (d[0] == 5) {
            on = d[1] != 0;
            return;
        }
        for (int i = 1; i <= (d[0] & 0xff) >> 4 && i < d.length; i++) {
            char c = (char) (d[i] & 0xff);
            if (c != '\r') {
                line.append(c);
            } else if (line.toString().trim().length() > 0) {
                StringBuilder out = new StringBuilder();
                for (String l : text.handleLine(line.toString().trim(), null)) {
                    out.append(l).append("\r\n");
                }
                line.setLength(0);
                byte[] bytes = out.toString().getBytes(StandardCharsets.ISO_8859_1);
                for (int at = 0; at < bytes.length; at += 7) {
                    byte[] part = new byte[Math.min(7, bytes.length - at)];
                    System.arraycopy(bytes, at, part, 0, part.length);
                    reply(part.length, part);
                }
            }
        }
    }
}
