/*
 * Base for control devices driven by text commands. Commands go out through the subclass's
 * sendStringCore. Incoming lines are read by readLine, which either consumes them as status
 * reports or queues them in reda for the sending thread to poll. sendString clears that queue,
 * sends, and then waits for both an echo and an OK. Room and channel selections are cached in
 * currentroom and currentchannel so repeated commands skip them; -1 means unknown and forces a
 * resend. connectCore must run before commands so the shared reader exists and points at this
 * device.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.StringDevice;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;

public abstract class StringDeviceImpl extends ControlDeviceImpl implements ControlDeviceCommands, StringDevice {

    /**
     * Last room and channel the device is known to have selected; -1 means unknown, so
     * sendRoomHouse or sendChannel sends it.
     */
    protected int currentroom = -1;
    protected int currentchannel = -1;
    /**
     * Last EEPROM page (address >> 8) selected with EADD by the transfer subclass; -1 forces the
     * next transfer to select it again.
     */
    protected int lastAdd = -1;
    /**
     * Static, so only the first instance constructed sets up the diagnostics output, and every
     * later instance shares ioLog.
     */
    private static boolean ioLogReader = false;
    protected static RaInputOutput ioLog = null;
    /**
     * Device most recently connected, shared by all instances and cleared on disconnect.
     */
    static StringDeviceImpl currentDevice = null;
    /**
     * One reader is shared by every instance; connectCore creates it and its thread once and
     * afterwards only repoints it at the connecting device.
     */
    protected static ReadThread backRead;
    private static Thread readerThread;
    /**
     * Time the last DA write was confirmed, used to space wireless EEPROM writes; it starts at 0,
     * so the first write never waits.
     */
    private long lastSendTime;
    /**
     * Lines read from the device that were not status reports, held here for sendString and the
     * read methods to poll; capacity 100.
     */
    protected final LinkedBlockingQueue reda = new LinkedBlockingQueue(100);

    public StringDeviceImpl() {
        if (ioLogReader == false && ioLog == null) {
            ioLogReader = true;

            RAIOProvider provider = Lookup.getDefault().lookup(RAIOProvider.class);
            // Without a registered RAIOProvider, output goes to a local RaInputOutputImpl instead
            // of a diagnostics window.
            if (provider != null) {
                ioLog = provider.getIO("Diagnostics", false);

                OutWindowTextCallback outWindowTextCallback = new OutWindowTextCallback(this);
                provider.runOutputWindow(ioLog,outWindowTextCallback);
            } else {
                ioLog = new RaInputOutputImpl();
            }
           
        }
    }

    abstract boolean sendStringCore(String s);

    /**
     * Sends the text and waits for the device's echo and OK; see the two-argument form.
     */
    @Override
    public boolean sendString(String s) throws IOException {
        return sendString(s, true);
    }

    /**
     * With waitfor false, success only means sendStringCore accepted the text. With waitfor true,
     * lines are polled until one contains s (the echo) and one is OK, or for BWRI commands ends
     * with '>'. Each poll waits up to 1250 ms, and a silence returns false.
     */
    public boolean sendString(String s, boolean waitfor) throws IOException {
        long startTime = System.currentTimeMillis();
        ioLog.getOut().println("SND: ".concat(s));

        // Dropping queued lines first keeps replies to earlier commands from being taken as this
        // command's echo or OK.
        reda.clear();

        if (!(sendStringCore(s))) {
            return false;
        }

        if (waitfor) {
            int gotOk = 0;
            int remaining = 50;
         boolean gotEcho = false;
          String  readbuff = "";
            while ((gotEcho == false || gotOk == 0) && ((readbuff = recieveString()) != null)) {
                // The counter is decremented before the line is examined, so at most 49 replies
                // are checked and the 50th returns false.
                if (--remaining <= 0) {
                    return false;
                }
                // A device rejection throws rather than returning false, unlike a timeout.
                if (readbuff.startsWith("Invalid!")) {
                    throw new IOException("Invalid Command");
                }
                
                if (readbuff.contains(s)) {
                    gotEcho = true;
                }
                // A BWRI command is acknowledged by a prompt ending in '>' instead of OK.
                if (readbuff.equals("OK") || (s.startsWith("BWRI") && readbuff.endsWith(">"))) {
                    gotOk = 1;
                }
            }
            
            if (gotEcho == false || gotOk == 0) {
                gotOk = 0;
            }
            
            long endTime   = System.currentTimeMillis();
long totalTime = endTime - startTime;
System.out.println("verify: " + totalTime + "ms") ;
            
            if (gotOk != 0 && gotEcho != false) {
            return true;
            }
        
            else {
                return false;
            }
        
        
        }

        return true;
    }

    /**
     * Waits up to 1250 ms for the next queued line and returns null on timeout or interruption.
     */
    public final String recieveString() {
        return redaPoll(1250);
    }


    public final String recieveString(int timeout) {
        return redaPoll(1250);
    }

    @Override
    public boolean sendCommand(int room, int channel, int command) throws IOException {
        // Only command codes up to 15 go through co. Room is selected before channel because a
        // room change clears the cached channel.
        if (command <= 15) {
            if (sendRoomHouse(room) == false) {
                return false;
            }
            if (sendChannel(channel) == false) {
                return false;
            }
            return sendCo(command);
        } else {
            throw new IllegalArgumentException("Send Command can only be used for basic commands");
        }
    }

    /**
     * Data bytes are sent as their low 8 bits, so data1 300 becomes 44. When both are zero, only
     * data1 is sent, as 'SUBC cmd,0'.
     */
    @Override
    public final boolean sendSubCommand(int room, int channel, int command, int data1, int data2) throws IOException {
        if (sendRoomHouse(room) == false) {
            return false;
        }
        if (sendChannel(channel) == false) {
            return false;
        }
        if (data2 == 0 && data1 == 0) {
            return sendString("SUBC " + Integer.toString(command) + "," + Integer.toString(data1 & 0xFF));
        } else {
            return sendString("SUBC " + Integer.toString(command) + "," + Integer.toString(data1 & 0xFF) + "," + Integer.toString(data2 & 0xFF));
        }
    }

    @Override
    public boolean sendLevel(int room, int channel, int lev) throws IOException {
        if (sendRoomHouse(room) == false) {
            return false;
        }
        if (sendChannel(channel) == false) {
            return false;
        }
        return sendLev(lev);
    }

    @Override
    public boolean sendScene(int room, int channel, int sc) throws IOException {
        if (sendRoomHouse(room) == false) {
            return false;
        }
        if (sendChannel(channel) == false) {
            return false;
        }
        // Scene 0 is sent as the off command rather than 'sc 0'.
        if (sc == 0) {
            return sendString("off");
        } else {
            return sendString("sc " + Integer.toString(sc));
        }
    }

    public boolean supportsTxCount() {
        return false;
    }

    private boolean sendCo(int command) throws IOException {
        return sendString("co " + Integer.toString(command));
    }

    private boolean sendLev(int level) throws IOException {
        return sendString("lev " + Integer.toString(level));
    }

    protected boolean sendTCAN(byte[] data, int startIndex, AtomicBoolean cancel) throws IOException {
        return true;
    }

    /**
     * Recognises a status report such as 'HO:5 RO:12 CH:3 GR:0' anywhere in the line, ignoring
     * case. It adopts that report's room (group 5) and channel (group 8) as the cached selection,
     * so later sends skip reselecting them. Returns true only on a match.
     */
    private boolean handleST(String data) {
        Pattern pattern = Pattern.compile(
         "(HO:)"                // Word 1 (1)
       + "(\\d+)"                // Integer Number 1 (2)
       + "(\\s+)"              // Whitespace (3)
       + "(RO:)"                // Word 2 (4)
       + "(\\d+)"                // Integer Number 2 (5)
       + "( )"                  // Space (6)
       + "(CH:)"                // Word 3 (7)
       + "(\\d+)"                // Integer Number 3 (8)
       + "( )"                  // Space (9)
       + "(GR:|EH:)"                // Word 4 (10)
       + "(\\d+)"                // Integer Number 4 (11)
       + ".*?",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );
        
        Matcher matcher = pattern.matcher(data);

        if (matcher.find()) {
           String room = matcher.group(5);
           String channel = matcher.group(8);
            
            currentroom = Integer.parseInt(room);
                currentchannel = Integer.parseInt(channel);
                return true;
        }

        return false;
    }

    /**
     * Returning true marks the line as consumed; readLine queues only the lines for which this
     * returns false.
     */
    public boolean handlerecievedata(String data) {
        return handleST(data);
    }

    /**
     * Makes at most two attempts, 200 ms apart, and returns true without sending if the room is
     * already cached. Rooms above 255 are sent as the low byte plus the top two bits, so room 300
     * sends 'ro 44,1'. Any room change clears the cached channel first, so the next sendChannel
     * resends it.
     */
    protected final boolean sendRoomHouse(int r) {
        for (int t = 0; t < 2; t++) {
            checkHouseId();
            if (r < 0 || r > 1023) {
                throw new IllegalArgumentException("Room must be between 0 and 1023");
            }
            if (currentroom == r) {
                return true;
            }
            currentchannel = -1;
            boolean resultOk;
            try {
                if (r>255) {
                    resultOk = sendString("ro " + Integer.toString(r & 0xFF) + "," + Integer.toString((r >> 8) & 0x3));
                }
                else {
                    resultOk = sendString("ro " + Integer.toString(r));
                }
            } catch (IOException ex) {
                resultOk = false;
            }
            if (resultOk) {
                currentroom = r;
                return true;
            }
            // A failed send leaves the room unknown so the next call sends it again.
            currentroom = -1;

            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Exceptions.printStackTrace(ex);
            }
        }

        return false;
    }

    @Override
    protected boolean connectCore() {
        currentDevice = this;
        propertyChangeSupport.firePropertyChange("PROP_CONNECTED", false, true);

        // Clearing the room, channel and page caches makes the first commands after connecting
        // select them afresh.
        currentroom = -1;
        currentchannel = -1;
        lastAdd = -1;

        // backRead is built from the first device that connects and is then repointed by setDevice
        // on each later connect.
        if (backRead == null) {
            backRead = new ReadThread(this);
        }
        if (readerThread == null) {
            readerThread = new Thread(backRead);
            readerThread.start();
        }
        backRead.setDevice(this);

        RAIOProvider provider = Lookup.getDefault().lookup(RAIOProvider.class);
        if (provider != null) {
            provider.openIfClosed("Diagnostics", ioLog);
            provider.openIfClosed("UDP Feedback", UDPDevice.ioUDP);
        }

        return true;
    }

    @Override
    protected boolean disconnectCore() {
        // Only detaches the shared reader from any device; the reader thread is not stopped here.
        currentDevice = null;
        setConnected(false);

        if (backRead != null) {
            backRead.setDevice(null);
        }

        return false;
    }

    /**
     * The channel is recorded before sending. After a failed send it is unknown again, so the next
     * call sends it.
     */
    protected final boolean sendChannel(int c) {
        // Accepts only channels 0 to 255. Makes up to two sends, 200 ms apart, and returns without
        // sending if the channel is already cached.
        if (c >= 0 && c < (256)) {
            if (currentchannel == c) {
                return true;
            }
            currentchannel = c;

            for (int t = 0; t < 2; t++) {
                try {
                    if (sendString("ch " + Integer.toString(c))) {
                        return true;
                    }
                } catch (IOException ex) {
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
            currentchannel = -1;
            return false;
        } else {
            throw new IllegalArgumentException("Room must be between 0 and 255");
        }
    }

    @Override
    public boolean isCapable(ControlDeviceAbility ability) {
        // Only SEND_COMMAND and PRIMARY are reported as supported.
        if ((ControlDeviceAbility.SEND_COMMAND.equals(ability)) || (ControlDeviceAbility.PRIMARY.equals(ability))) {
            return true;
        }

        return false;
    }

    /**
     * Writes one byte over the wireless link as an ADD command followed by a DA command, keeping
     * only the low 8 bits of each value. The DA is held back until 280 ms after the previous DA:
     * if the ADD finishes 100 ms after it, the thread sleeps 180 ms. The timestamp is taken once
     * the DA is confirmed.
     */
    private void sendEEPromWrite(int address, int data) throws IOException {
        if (sendString(String.format("ADD: %d", address & 0xFF)) == false) {
            throw new IOException("Wireless upload failed #A4");
        }
        long now = System.currentTimeMillis();
        long dif = now - lastSendTime;
        if (dif <= 280) {
            try {
                System.out.println(dif);
                Thread.sleep(280 - dif);
            } catch (InterruptedException ex) {
            }
        }
        if (sendString(String.format("DA: %d", data & 0xFF)) == false) {
            throw new IOException("Wireless upload failed #A5");
        }
        lastSendTime = System.currentTimeMillis();
    }

    private boolean sendEEPromWrite(int room, int channel, int address, byte data) throws IOException {
        if (!sendRoomHouse(room) || !sendChannel(channel)) {
            return false;
        }
        sendEEPromWrite(address, data);
        return true;
    }

    @Override
    public boolean uploadWirelessEEProm(int room, int channel, int address, byte[] data, AtomicBoolean cancel) throws IOException {
        // The device's memory ends at 255, and sendEEPromWrite keeps just the low byte of each
        // address.
        if (address > 255 || (data != null && address + data.length > 256)) {
            throw new IOException("Data Out Of Range");
        }
        if (data == null) {
            throw new IOException("No Data To Upload #1");
        }
        if (sendRoomHouse(room) == false) {
            throw new IOException("Failed to set Room or House");
        }
        if (sendChannel(channel) == false) {
            throw new IOException("Failed to set Channel");
        }

        // cancel is checked before each byte, so a cancelled upload may have written part of the
        // range and then returns false; progress advances by one per byte.
        for (int i = 0; i < data.length; i++) {
            if (cancel.get()) {
                return false;
            }

            sendEEPromWrite(address + i, data[i]);
            Racom.currentProgress++;
            progress.progress(Racom.currentProgress);
        }

        return true;
    }

    /**
     * Sends ver without waiting, then scans queued lines for the one holding the controller's
     * banner text. Returns null if the send fails or 1250 ms pass with no line.
     */
    public String getCommsVersionString() {
       try {
    sendString("ver", false);
    } catch (IOException ex) {
        return null;
    }
        String read = "";
       while ((read = recieveString()) != null) {
           if (read.contains("RAKO Controls")) {
               return read;
           }
       }
       
       return null;
    }
    
    /**
     * Takes the text after the first 'V' in the banner and parses three dot-separated numbers, so
     * 'V2.10.5' gives {2, 10, 5}. Each value keeps only its low 8 bits, and a missing or malformed
     * part surfaces as an IOException.
     */
    @Override
    public byte[] getCommsVersion() throws IOException {
        try {
            String vers = getCommsVersionString();
            
            if (vers == null) {
                return null;
            }
            
            String[] parts = vers.split("V", 2);
            String[] ver = parts[1].split("\\.", 3);
            
            byte[] ret = new byte[3];
            
            ret[0] = (byte)(int)Integer.valueOf(ver[0]);
            ret[1] = (byte)(int)Integer.valueOf(ver[1]);
            ret[2] = (byte)(int)Integer.valueOf(ver[2]);
            
            return ret;
            
            
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * An interruption is reported as null, the same as a timeout.
     */
    protected String redaPoll(int time) {
        try {
            return (String) reda.poll(time, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            return null;
        }
    }

    /**
     * Subclass I/O hooks. readLine treats a readCharCore result of -1 as the end of input and uses
     * isReadReadyCore to tell whether more can be read now.
     */
    protected abstract int readCharCore() throws IOException;
    protected abstract boolean isReadReadyCore() throws IOException;
    protected abstract boolean isReadValidCore();

    /**
     * Reads one line from port and ends it at CR or LF after text, at a '>' prompt (kept in the
     * line), or once text exists and nothing more is ready. Returns true only when readCharCore
     * gives -1; timeouts and empty lines give false, and other I/O errors disconnect this device.
     */
    protected boolean readLine(StringDeviceImpl port) throws IOException {
        StringBuilder message = new StringBuilder();
        int c;
        try {
            while (true) {
                if (message.length() > 0 && !port.isReadReadyCore()) {
                    break;
                }
                c = port.readCharCore();

                if (c != -1) {
                    if (c == '\n' || c == '\r') {
                        if (message.length() > 0) {
                            break;
                        }
                    } else {
                        message.append((char) c);
                        if (c == '>') {
                            break;
                        }
                    }
                } else {
                    return true;
                }
            }
        } catch (SocketTimeoutException ex) {
            return false;
        } catch (IOException ex) {
            System.err.print(ex);
            OnDisconnect();
            return false;
        }
        if (message.length() == 0) {
            return false;
        }
        String s = message.toString();
        ioLog.getErr().println(s);

        if (port.handlerecievedata(s) == false) {
            // When the queue is nearly full the oldest line is dropped first, so add does not fail
            // on a full queue and the newest replies are kept.
            if (port.reda.remainingCapacity() < 2) {
                port.reda.remove();
            }
            port.reda.add(s);
        }

        return false;
    }

    /**
     * Acts only while connected, so repeated read errors report and disconnect just once.
     */
    public void OnDisconnect() {
        if (isConnected()) {
            ioLog.getOut().println("Control Device Disconnected!");
            RacomInterfaceLocator.getInstance().disconnect(this);
            setConnected(false);
            propertyChangeSupport.firePropertyChange("PROP_CONNECTED", true, false);
        }
    }
}
