/*
 * Talks to a USB HID device with vendor ID 0x04D8 and product ID 0x1110 through a HidConnector.
 * Outgoing text commands end in CR, are encoded as windows-1252 and are split into eight-byte
 * reports. readLine drains incoming reports and rebuilds them into lines for handlerecievedata;
 * lines it does not handle, and every ">" character, are queued in reda. connectCore and
 * disconnectCore send the device's open and close reports around opening and closing the
 * connector.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDeviceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.openide.util.Exceptions;

public class USBDevice extends StringDeviceImpl {

    private final HidConnector hidTalk;

    public static List getVidStatic() {
        Short vid = 0x04D8;
        return Arrays.asList(new Short[]{vid});
    }

    public static List getPidStatic() {
        Short pid = 0x1110;
        return Arrays.asList(new Short[]{pid});
    }
    private StringBuilder readBuffer = new StringBuilder();

    public USBDevice() {
        hidTalk = new UsbDeviceIdSource(this);
    }

    @Override
    public boolean sendStringCore(String message) {
        try {
            // A carriage return ends each command. Encoding or device errors give false.
            return sendBytes(message.concat("\r").getBytes("windows-1252"));
        } catch (UnsupportedEncodingException ex) {
            DeviceUpgrader.reportException(ex);
        } catch (ControlDeviceException ex) {
            Exceptions.printStackTrace(ex);
        }
        return false;
    }

    /**
     * Send a sequence of bytes to a device, at most seven bytes per report.
     *
     * @param cmd byte array of data
     */
    public boolean sendBytes(byte[] cmd) throws ControlDeviceException {

        if (!hidTalk.isOpen()) {
            return false;
        }
        // Each report is a header byte of (count << 4) + 4 followed by seven data bytes, so a
        // 10-byte command goes out as 0x74 with bytes 0 to 6, then 0x34 with bytes 7 to 9. The
        // buffer is reused, so unused tail slots of a short last report still hold bytes from the
        // previous report.
        byte[] out = new byte[8];
        int remaining = cmd.length;
        for (int i = 0; i < cmd.length; i = i + 7) {
            System.arraycopy(cmd, i, out, 0, Math.min(remaining, 7));
            try {
                hidTalk.send((byte) 0x00, new byte[]{(byte) ((Math.min(remaining, 7) << 4) + 4), out[0], out[1], out[2], out[3], out[4], out[5], out[6]});
            } catch (IOException ex) {
                // A failed write drops the connection before the exception is thrown.
                disconnect();
                ioLog.getErr().println(ex);
                throw new ControlDeviceException("Error communicating with RA-USB.");
            }
            remaining = remaining - Math.min(remaining, 7);
        }
        // An empty array also reaches this point: no report is sent, but the result is still true.
        setAvailable(true);
        return true;

    }

    private void processStringInput(byte[] raw_buffer, int length) {
        for (int i = 0; i < length; i++) {
            String read = "";
            try {
                // Bytes are decoded one at a time, which works because windows-1252 maps each byte
                // to one character.
                read = new String(raw_buffer, i, 1, "windows-1252");
                if (read.equals(">")) {
                    reda.add(">");
                    ioLog.getErr().print(">\n");
                } else if (read.equals("\r") || read.equals("\n")) {
                    if (readBuffer.length() != 0) {
                        String processMe = readBuffer.toString();
                        readBuffer = new StringBuilder();
                        ioLog.getErr().println(processMe);
                        if (!handlerecievedata(processMe)) {
                            reda.add(processMe);
                        }
                    }
                } else {
                    readBuffer.append(read);
                }

            } catch (UnsupportedEncodingException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    @Override
    protected void internalHouseUpdate(Integer newHouse, Integer newExtendedHouse) throws IOException {
        // A false from sendString becomes an IOException, so callers see that the house change
        // failed.
        boolean sent = sendString("ho " + newHouse);
        if (!sent) {
            throw new IOException("House not set");
        }
    }

    @Override
    protected boolean readLine(StringDeviceImpl sdi) throws IOException {
        while (true) {
            // Reads reports until a 250 ms read returns null, then returns false, so it never
            // returns true. The report's command field is passed as the byte count, and reports
            // with command 8 are skipped.
            HidResponse resp = hidTalk.readResponse(250L);
            if (resp == null) {
                return false;
            }
            if ((resp.data != null) && (resp.length != 0) && resp.command != 8) {
                processStringInput(resp.data, resp.command);
            }
        }
    }

    @Override
    protected int readCharCore() throws IOException {
        // Always -1, since input arrives through readLine rather than character by character.
        return -1;
    }

    @Override
    protected boolean isReadReadyCore() throws IOException {
        return true;
    }

    @Override
    protected boolean isReadValidCore() {
        // hidTalk is final and set in the constructor, so this is true for every constructed
        // device.
        if (hidTalk != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean connectCore() {
        if (!super.connectCore()) {
            return false;
        }
        if (!hidTalk.open()) {
            return false;
        }
        try {
            // The {5, 32} report is sent only after the connector opens. If the send fails, the
            // connector is closed again and false is returned.
            hidTalk.send((byte) 0x00, new byte[]{5, 32});
        } catch (IOException ex) {
            ioLog.getErr().println(ex);
            hidTalk.close();
            return false;
        }
        setConnected(true);
        setAvailable(true);
        return true;

    }

    @Override
    public boolean disconnectCore() {
        // Sends {5, 0}, waits 100 ms, then closes the connector. Errors are ignored, and the
        // result is always true.
        super.disconnectCore();
        try {
            hidTalk.send((byte) 0x00, new byte[]{5, 0});
            Thread.sleep(100);
        } catch (Exception ex) {
        } // errors while shutting down are ignored
        setConnected(false);
        hidTalk.close();
        return true;
    }
}
