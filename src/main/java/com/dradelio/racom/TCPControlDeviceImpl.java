/*
 * Drives a bridge over TCP port 9761 through a Netty channel, sending text commands ended by a
 * carriage return and reading replies line by line. connectCore first sends a UDP release datagram
 * to the same address and port, waits a second, then start() opens the socket and tryConnectUDP
 * attaches the shared UDP helper. Wired CAN traffic goes through sendTCAN's prompt-and-reply
 * exchange, and feedback lines starting with '*' are turned into actions by parsePacket. EEPROM
 * transfers prefer the static udpDevice when it allows read/write and otherwise fall back to the
 * string transport. A closed channel schedules a reconnect unless stop() or start() has set
 * disconnectRequested.
 */
package com.dradelio.racom;

import com.dradelio.action.ActionHandler;
import com.dradelio.action.ActionSource;
import com.dradelio.action.RAction;
import com.dradelio.action.RActionReplyData;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.CAN;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.TcpControlDevice;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.VersionType;
import com.dradelio.raapi.structures.ActionStructure;
import com.dradelio.raapi.structures.BridgeWebAppConfig;
import com.dradelio.raapi.structures.UpgradeableControlDevice;
import com.dradelio.util.Raw;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;

public class TCPControlDeviceImpl extends StringInternalTransferImpl implements ControlDeviceWired, TcpControlDevice, UpgradeableControlDevice, DeviceSettings {

    /**
     * Target of the TCP connect in start() and of the datagram in udpDisconncet, both on port
     * 9761.
     */
    InetAddress address;
    private String fName;
    private String fDescription;
    /**
     * Last raw value passed to setInUseBy; getInUseBy returns it only while inUseBy is null.
     */
    private String inUseByIP = null;
    String inUseBy = null;
    private final Timer timer;
    /**
     * Static, so every instance shares one timestamp; the tcan path can set it up to 20 s ahead of
     * the clock.
     */
    static Long lastMessageTime = null;
    private String macAddress;
    private boolean passwordProtected;
    /**
     * Null until start() runs; getActive treats a null group on a connected device as a lost
     * connection.
     */
    EventLoopGroup group = null;
    Channel channel;
    private String discoveredMacAddress = null;
    private String discoveredName = null;
     private BridgeWebAppConfig bridgeConfig = null;

    /**
     * One worker thread, so overlapping UDP connect requests queue and run one at a time.
     */
    private final ExecutorService udpExecutor = Executors.newFixedThreadPool(1);


    /**
     * Shared by all instances; the EEPROM and read-size methods use it only while
     * allowsReadWrite() is true.
     */
    static volatile UDPDevice udpDevice;

    /**
     * One static structure reused by every parsePacket call: setData loads the bytes, then
     * getQuickText formats them.
     */
    private static final ActionStructure actionStructure = new FixedStartActionStructure();
    /**
     * Feedback output window, created once in connectCore and reopened on later connects;
     * parsePacket writes to it.
     */
    private static RaInputOutput ioString = null;
    /**
     * Set by stop() and while start() tears down an old group, so their channel closes do not
     * trigger scheduleReconnect.
     */
    private final AtomicBoolean disconnectRequested = new AtomicBoolean(false);

    TCPControlDeviceImpl() {
        timer = new Timer();
        // First run after 8000 ms, then once every 1000 ms for the life of the timer.
        timer.schedule(new KeepAliveTask(this), 8000L, 1000L);
    }

    /**
     * Reports true only while connected and the event loop group has neither begun shutting down
     * nor terminated; a connected flag with no group calls OnDisconnect so the two states agree
     * again.
     */
    public Boolean getActive() {
        if (isConnected() == false) {
            return false;
        }

        if (group == null) {
            if (isConnected()) {
                OnDisconnect();
            }
            return false;
        }
        return !group.isShutdown() && !group.isTerminated();
    }

    @Override
    public void setDeviceName(final String name) {
        final String parsedName = UDPDiscover.parseBridgeName(name, this);
        if (parsedName == null) {
            super.setDeviceName(name);
            return;
        }
        super.setDeviceName(parsedName);
    }

    /**
     * @return the macAddress
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * @param macAddress the macAddress to set
     */
    @Override
    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * @return the passwordProtected
     */
    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    /**
     * @param passwordProtected the passwordProtected to set
     */
    @Override
    public void setPasswordProtected(final boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    /**
     * Returns false when no channel has been opened yet.
     */
    @Override
    public boolean sendStringCore(final String command) {
        if (channel == null) {
            return false;
        }

        // A "tcan" command pushes the shared timestamp 20 s ahead; plain commands cannot pull it
        // back until the clock passes that point.
        if (command.equals("tcan")) {
            setLastMessageTime(20000);
        } else {
            setLastMessageTime();
        }

        // Sends four fixed lines with 250 ms pauses and does not wait on their write futures, so
        // it returns true even when the catch reports a failure.
        if (command.equalsIgnoreCase("erasebackup")) {
            try {
                Thread.sleep(250);
                ioLog.getOut().println("Preparing to erase");
                channel.writeAndFlush("EADD 0,30\r");
                Thread.sleep(250);
                ioLog.getOut().println("Locating backup compontents 1/2");
                channel.writeAndFlush("ADD 0\r");
                Thread.sleep(250);
                ioLog.getOut().println("Locating backup compontents 2/2");
                channel.writeAndFlush("BWRI 55,0\r");
                Thread.sleep(250);
                ioLog.getOut().println("Processing values");
                channel.writeAndFlush("00\r");
                Thread.sleep(250);
                ioLog.getOut().println("Backup Erased!");
            } catch (Exception e) {
                ioLog.getOut().println("Backup Erase Failed!");
            }
            return true;
        }

        // sync() blocks the caller until the write finishes, so the result reflects the write
        // itself and not a reply.
        final String line = command + '\r';
        ChannelFuture future = channel.writeAndFlush(line); //write to channel
        try {
            future = future.sync();
            return future.isSuccess();
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        }
    }

    /**
     * Leaves a future timestamp untouched; once the clock has passed it, or none is set, records
     * the current time.
     */
    private void setLastMessageTime() {
        if (lastMessageTime != null && lastMessageTime > System.currentTimeMillis()) {
            return;
        }
        lastMessageTime = System.currentTimeMillis();
    }

    /**
     * Only moves the timestamp forward and does nothing while it is still null. Example: now 1000
     * and stored 500 gives 21000 for millis 20000.
     */
    private void setLastMessageTime(final int millis) {
        if (lastMessageTime != null && lastMessageTime <= System.currentTimeMillis() + millis) {
            lastMessageTime = System.currentTimeMillis() + millis;
        }
    }

    /**
     * Finds, anywhere in the text and ignoring case, an optional alphanumeric type, an optional
     * hyphen, then "Bridge V" and three dotted numbers. Example: "...wre-Bridge V2.4.1" gives
     * {"WRE","2","4","1"}; with no type, element 0 is null. Returns null when nothing matches.
     */
    public static String[] getTypeVersion(final String s) {
        final Pattern pattern = Pattern.compile("RAKO Controls Rako ((?:[a-z0-9]+))?-?Bridge V(\\d+)\\.(\\d+)\\.(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(s);
        if (matcher.find()) {
            String type = matcher.group(1);
            if (type != null) {
                type = type.toUpperCase();
            }
            final String major = matcher.group(2);
            final String minor = matcher.group(3);
            final String point = matcher.group(4);
            final String[] out = {type, major, minor, point};
            return out;
        }

        return null;
    }

    /**
     * Reads the version string the device has reported; null when none is held.
     */
    private String[] getTypeVersion() {
        final String string;
        if ((string = this.getCommsVersionString()) == null) {
            return null;
        }
        return getTypeVersion(string);
    }

    @Override
    public byte[] getCommsVersion() throws IOException {
        final String[] version = getTypeVersion();
        if (version == null || version.length < 4) {
            return null;
        }
        return new byte[]{
            (byte) Integer.valueOf(version[1]).intValue(),
            (byte) Integer.valueOf(version[2]).intValue(),
            (byte) Integer.valueOf(version[3]).intValue()
        };
    }

    /**
     * Same parsing as getCommsVersion, plus the upper-cased type, which stays null when the text
     * has no type part.
     */
    public VersionType getType() throws IOException {
        final String[] typeVersion = this.getTypeVersion();
        if (typeVersion == null || typeVersion.length < 4) {
            return null;
        }
        final VersionType type = new VersionType();
        type.setType(typeVersion[0]);
        type.setVersion(new byte[]{(byte) Integer.valueOf(typeVersion[1]).intValue(), (byte) Integer.valueOf(typeVersion[2]).intValue(), (byte) Integer.valueOf(typeVersion[3]).intValue()});
        return type;
    }

    @Override
    public int getReadSize() {
        if (udpDevice != null && udpDevice.allowsReadWrite()) {
            return udpDevice.getReadSize();
        }
        return 64;
    }

    @Override
    public int getWriteSize() {
        return 64;
    }

    @Override
    public void putCommsDeviceEEProm(final int address, final EEPROMSource source, final byte[] data, final int length, final boolean internal, final AtomicBoolean abort) throws IOException {
        if (udpDevice != null && udpDevice.allowsReadWrite()) {
            udpDevice.progress = progress;
            udpDevice.putCommsDeviceEEProm(address, source, data, length, internal, abort);
            return;
        }
        super.putCommsDeviceEEProm(address, source, data, length, internal, abort);
    }

    @Override
    public byte[] readCommsDeviceEEProm(final int address, final EEPROMSource source, final int length, final AtomicBoolean abort) throws IOException {
        //if it's a UDP device use that.
        try {
            if (udpDevice != null && udpDevice.allowsReadWrite()) {
                udpDevice.progress = progress;
                return udpDevice.readCommsDeviceEEProm(address, source, length, abort);
            }
        } catch (final Exception e) {
            System.out.println(e.getMessage());
        }

        try {
            return super.readCommsDeviceEEProm(address, source, Math.min(64, length), abort);
        } catch (final IOException e) {
            return super.readCommsDeviceEEProm(address, source, Math.min(64, length), abort);
        }
    }

    /**
     * Waits at most 5 seconds for the UDP connect task. A timeout, interrupt, failure or null
     * result all give false, and the task is not cancelled, so it may still finish later.
     */
    protected boolean tryConnectUDP(final boolean retry) {
        try {
            final Future future = tryConnectUDPFuture(retry);
            final Boolean status = (Boolean) future.get(5, TimeUnit.SECONDS);
            if (status == null) {
                return false;
            }
            return status;

        } catch (final InterruptedException e) {
            return false;
        } catch (final ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (final TimeoutException e) {
            return false;
        }
    }

    /**
     * closeOld is passed to UdpConnectTask; the single-thread executor queues each request behind
     * any earlier one.
     */
    private Future tryConnectUDPFuture(final boolean closeOld) {
        return udpExecutor.submit(new UdpConnectTask(this, this, closeOld));
    }

    public String getInUseBy() {
        if (inUseBy != null) {
            return inUseBy;
        }
        return inUseByIP;
    }

    public String getDiscoveredMacAddress() {
        return discoveredMacAddress;
    }

    public BridgeWebAppConfig getBridgeWebConfigCache() {
        return bridgeConfig;
    }

    public String getDiscoveredName() {
        return discoveredName;
    }

    /**
     * Keeps the trimmed text before the first CRLF, so "Hall \r\nrest" gives "Hall". Empty text or
     * text without CRLF leaves the old name unchanged.
     */
    public void setDiscoveredName(final String text) {
        if (text.isEmpty()) {
            return;
        }
        final int index = text.indexOf("\r\n");
        if (index == -1) {
            return;
        }
        discoveredName = text.substring(0, index).trim();
    }

    @Override
    protected int readCharCore() throws IOException {
        return -1;  //has it's own method
    }

    @Override
    protected boolean isReadValidCore() {
        return true;
    }

    @Override
    protected boolean isReadReadyCore() throws IOException {
        return false;   //has it's own method
    }

    @Override
    public void setInUseBy(final String inUseBy) {
        if (inUseBy == null) {
            this.inUseBy = null;
            inUseByIP = null;
            return;
        }
        if (this.inUseByIP == null || !this.inUseByIP.equals(inUseBy)) {
            this.inUseBy = inUseBy;
            new Thread(new HostNameResolver(this, inUseBy)).start();
        }
        this.inUseByIP = inUseBy;
    }

    public void upgradeSelf(final File file, final AtomicBoolean abort) throws IOException {

        // Sets up the UDP link, closing any old one, before uploading; its result is not checked.
        tryConnectUDP(true);

        final DeviceUpgrader upgrader = new DeviceUpgrader(this);
        upgrader.uploadFile(file, abort);
    }

    public String[] getUpgradeDeviceNames() {
        final String[] upgradeDeviceNames = {"WREBRIDGE", "WTCBRIDGE", "WRA232"};
        return upgradeDeviceNames;
    }

    public String[] getUpgradeSections() {
        return new String[]{"FIRMWARE", "WEBPAGES"};
    }

    @Override
    protected void internalHouseUpdate(Integer houseId, Integer extended) throws IOException {

    }

    @Override
    boolean useExtendedInternalAddress() {
        return true;
    }

    @Override
    public byte[] readEEProm(final int unit, final int channel, final int start, final EEPROMSource source, final int count, final AtomicBoolean abort) throws TransferFailException {
        if (!sendRoomHouse(unit)) {
            throw new TransferFailException(null, "Wired Read failed #A1");
        }
        if (!sendChannel(channel)) {
            throw new TransferFailException(null, "Wired Read failed #A2");
        }
        final int sourceByte = source.getSourceId();
        final byte[] request = new byte[6];
        request[0] = 0x24;
        request[1] = (byte) (start);
        request[2] = (byte) (start >> 8);
        request[3] = (byte) (start >> 16);
        request[4] = (byte) (sourceByte);
        request[5] = (byte) (count);
        try {
            if (!sendTCAN(request, 6, abort)) {
                return null;
            }

        } catch (final IOException e) {
            throw (new TransferFailException(null, "Wired Read failed #A3", e));
        }
        RAction action = null;
        while ((action = getPacket()) != null) {

            if (action instanceof RActionReplyData) {
                final RActionReplyData replyAction = (RActionReplyData) action;
                // Racom.currentProgress is a shared running total, so progress keeps counting
                // across calls.
                Racom.currentProgress += replyAction.getReplyData().length;
                if (progress != null) {
                    progress.progress(Racom.currentProgress);
                }
                return replyAction.getReplyData();
            }
        }

        return null;
    }

    @Override
    public void putEEProm(final int unit, final int channel, final int address, final EEPROMSource source, final byte[] data, final int count, final AtomicBoolean abort) throws TransferFailException {

        if (!sendRoomHouse(unit) || !sendChannel(channel)) {
            throw new TransferFailException(null, "Wired Upload Failed");
        }
        int messagePointer = 0;
        final byte[] message = new byte[8];
        if (!source.equals(EEPROMSource.External) && !source.equals(EEPROMSource.NFCInternal)) {
            if (count > 5) {
                throw new TransferFailException(null, "Can't Ext write " + count + " bytes");
            }
            message[messagePointer++] = 0x22;
            message[messagePointer++] = (byte) (address);
            message[messagePointer++] = (byte) (address >> 8);
        } else {
            if (count > 4) {
                throw new TransferFailException(null, "Can't Int write " + count + " bytes");
            }
            message[messagePointer++] = 0x23;
            message[messagePointer++] = (byte) (address);
            message[messagePointer++] = (byte) (address >> 8);
            message[messagePointer++] = (byte) (address >> 16);
        }
        // data[0] is always copied; each later byte is added only when count reaches its position.
        message[messagePointer++] = data[0];
        if (count >= 2) {
            message[messagePointer++] = data[1];
        }
        if (count >= 3) {
            message[messagePointer++] = data[2];
        }
        if (count >= 4) {
            message[messagePointer++] = data[3];
        }
        if (count >= 5) {
            message[messagePointer++] = data[4];
        }
        try {
            if (!sendTCAN(message, messagePointer, abort)) {
                throw new TransferFailException(null, "Wired Upload Failed");
            }
        } catch (final IOException e) {
            throw (new TransferFailException(null, "Wired Upload Failed"));
        }
        Racom.currentProgress += count;
        if (progress != null) {
            progress.progress(Racom.currentProgress);
        }

    }

    /**
     * Puts the command byte in front of the payload, so command 5 with {1,2} sends {5,1,2}; any
     * failure becomes an IOException.
     */
    public void sendCommand(final int unit, final int channel, final int command, final byte[] message) throws IOException {
        final byte[] line = new byte[message.length + 1];
        line[0] = (byte) (command);   //put command byte at start
        System.arraycopy(message, 0, line, 1, message.length);
        if (!sendMessage(unit, channel, line)) {
            throw new IOException("Wireless Message failed #SC1");
        }
    }

    @Override
    public boolean sendMessage(final int zone, final int channel, final byte[] message) throws IOException {
        try {
            if (!sendRoomHouse(zone)) {
                throw new IOException("Wired Message failed #W1");
            }
            if (!sendChannel(channel)) {
                throw new IOException("Wired Message failed #W2");
            }
        } catch (final IllegalArgumentException e) {
            throw (new IOException(e.getMessage(), e));
        }
        return sendTCAN(message, message.length, new AtomicBoolean(false));
    }

    @Override
    protected boolean sendTCAN(final byte[] commandData, final int commandDataLength, final AtomicBoolean abort) throws IOException {

        long elapsed = System.currentTimeMillis();

        if (!sendString("tcan", false)) {
            // A lone carriage return ends any half-sent command so the bridge is not left waiting
            // for input.
            sendString("\r");
            return false;

        }
        String line;
        if ((line = recieveString()) == null) {

            return false;
        }

        while (!abort.get()) {

            if (line.startsWith("Data?")) {
                if (!sendString(Raw.ByteArrayTohexString(commandData, commandDataLength), false)) {
                    sendString("\r");
                    return false;
                }

                while (!abort.get()) {

                    if ((line = recieveString()) == null) {
                        elapsed = System.currentTimeMillis() - elapsed;
                        System.out.println("tcan: " + elapsed);
                        return false;
                    }
                    if (line.equals("OK")) {
                        return true;
                    }
                    if (line.equals("BUSY")) {
                        try {

                            ioLog.getErr().println("CAN BUS COMMUNICATION ERROR - CHECK WIRING");
                            Thread.sleep(500);

                            throw new IOException("CAN Fault");

                        } catch (final InterruptedException ex) {
                            return false;
                        }

                    }

                }
                return false;

            }

            if ((line = recieveString()) == null) {
                sendString("\r");
                return false;
            }

        }
        return false;
    }

    /**
     * Sends the 3-byte datagram 'T','D','F' when close is true, else 'T','D','R', from a temporary
     * socket. True means the packet was sent; no reply is awaited.
     */
    public boolean udpDisconncet(final boolean close) {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (final SocketException e) {
            Logger.getAnonymousLogger().warning(e.toString());
            return false;
        }
        final byte[] command = new byte[3];
        command[0] = 'T';
        command[1] = 'D';
        if (close) {
            command[2] = 'F';
        } else {
            command[2] = 'R';
        }

        final DatagramPacket packet = new DatagramPacket(command, command.length, address, 9761);
        try {
            socket.send(packet);
            return true;
        } catch (final IOException e) {
            return false;
        } finally {
            socket.close();
        }
    }

    @Override
    public boolean connectCore() {
        super.connectCore();

        final RAIOProvider ioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
        if (ioProvider != null) {
            if (ioString == null) {
                ioString = ioProvider.getIO("Wired Feedback", false);
            } else {
                ioProvider.openIfClosed("Wired Feedback", ioString);
            }
        } else {
            ioString = new RaInputOutputImpl();
        }

        ioLog.getOut().println("Connecting...");
        try {
            // The UDP release datagram and the 1 s pause come before start(); an exception from
            // start() makes connect fail with false.
            udpDisconncet(true);
            ioLog.getOut().println("Disconnecting remote client...");
            Thread.sleep(1000);
            start();
        } catch (final Exception ex) {
            ex.printStackTrace();
            return false;
        }
        inUseBy = null;
        if (udpDevice != null) {
            udpDevice.setAddress(getAddress());
        }
        ioLog.getOut().println("Connected.");
        try {
            // A blank line starts the session; a failed send is ignored and connect still returns
            // true.
            sendString("", false);   // send a blank line
        } catch (IOException e) {
            // ignored
        }
        tryConnectUDP(false);   // try and connect to UDP
        return true;
    }
    
    /**
     * Reads two 64-byte blocks of internal EEPROM at 0 and 64 and joins them into 128 bytes. Byte
     * 0 is the layout version: 0x60 or 0x61 rebuilds the config and formats bytes 46 to 51 as a
     * lowercase hyphenated MAC of 17 characters. Larger versions are only logged, and others leave
     * the cache unchanged.
     */
    public void updateBridgeWebAppCache(){
        final AtomicBoolean abort = new AtomicBoolean(false);
        try {
            final byte[] lower = this.readCommsDeviceEEProm(0, EEPROMSource.Internal, 64, abort);
            final byte[] higher = this.readCommsDeviceEEProm(64, EEPROMSource.Internal, 64, abort);
            if (lower == null || higher == null) {
                return;
            }
            final byte[] returnData = new byte[128];
            System.arraycopy(lower, 0, returnData, 0, 64);
            System.arraycopy(higher, 0, returnData, 64, 64);

            byte version;
            if ((version = returnData[0]) == 0x61 || version == 0x60) {

                bridgeConfig = new BridgeWebAppConfig();
                bridgeConfig.setData(returnData);
                StringBuilder sb = new StringBuilder(18);
                for (int i = 46; i < 52; i++) {
                    if (sb.length() > 0) {
                        sb.append('-');
                    }
                    sb.append(String.format("%02x", returnData[i]));
                }
                this.discoveredMacAddress = sb.toString();

            } else if (version > 0x61) {
                System.out.println("Bridge version number invalid " + version);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            bridgeConfig = null;
        }
    }
    
    @Override
    public boolean disconnectCore() {
        super.disconnectCore();
        stop();
        return true;
    }

    /**
     * Before opening a new socket, marks the disconnect as requested so the old channel's close
     * does not reconnect, then waits up to 3 s for the old group to stop. The connect blocks for
     * up to 2500 ms and throws on failure.
     */
    public void start() throws Exception {

        if (group != null) {
            disconnectRequested.set(true);
            group.shutdownGracefully();
            if (group.awaitTermination(3, TimeUnit.SECONDS)) {
                group = null;
            }
        }
        disconnectRequested.set(false);
        ioLog.getOut().println("Opening Socket");

        group = new NioEventLoopGroup();
        final Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2500)
                .handler(new ReadTimeoutHandler(4))
                .handler(new TcpPipelineInitializer(this));

        channel = bootstrap.connect(address, 9761).sync().channel();

        ChannelFuture closeFuture = channel.closeFuture();
        // When the channel closes, ConnectionClosedListener is where connectionClosed and the
        // reconnect cycle start.
        closeFuture.addListener(new ConnectionClosedListener(this));
        
        setConnected(true);
        setAvailable(true);
    }

    /**
     * Marks the device disconnected before scheduling, so getActive reports false during the 1500
     * ms wait.
     */
    public void connectionClosed(final ChannelFuture closeFuture) {
        final Channel ch = closeFuture.channel();
        ioLog.getErr().println(String.format("Client connection was closed to %s", ch.remoteAddress()));
        ch.disconnect();
        setConnected(false);
        scheduleReconnect();
    }

    /**
     * Reconnects after 1500 ms on the current group. Nothing is
     * scheduled after stop() or start() has set disconnectRequested.
     */
    public void scheduleReconnect() {
        if (disconnectRequested.get() == false) {
            int delayMillis = 1500;
            ioLog.getErr().println(String.format("Lost connection will try again in %d millis", delayMillis));
            group.schedule(new ReconnectTask(this, this), delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    //Stop and release all resources
    public void stop() {
        // The flag is set before shutdown so the channel close it causes does not schedule a
        // reconnect; the group is kept, so getActive then sees it shut down and reports false.
        disconnectRequested.set(true);
        if (group != null) {
            group.shutdownGracefully();
        }
        setConnected(false);

    }

    @Override
    public boolean handlerecievedata(final String s) {
        RAction action;
        if ((action = parsePacket(s)) != null) {
            new SetActionThread(this, action).start();
            return false;
        }
        return super.handlerecievedata(s);
    }

    /**
     * Parses a feedback line into an action, or returns null if it is not one.
     */
    private RAction parsePacket(final String s) {
        // Expects exactly three comma-separated hex fields, with the first starting with '*'.
        // Example: "*0102,3F,AABB" gives raw {01,02}, rssi 0x3F and data {AA,BB}.
        final String[] split = s.split(",");
        if (split.length != 3) {
            return null;
        }

        if (!split[0].startsWith("*")) {
            return null;
        }

        byte[] raw = Raw.hexStringToByteArray(split[0].substring(1, split[0].length()));
        byte[] data = Raw.hexStringToByteArray(split[2]);
        byte rssi = Raw.hexStringToByte(split[1]);

        final RAction action = ActionHandler.handleData(raw, rssi, data, ActionSource.WIRED);

        // Logs raw plus data as quick text, prefixed by "u:<id> " when the id is not -1; any
        // exception here is only printed, and the action is returned anyway.
        try {
            final byte[] rawAction = new byte[raw.length + data.length];
            System.arraycopy(raw, 0, rawAction, 0, raw.length);
            System.arraycopy(data, 0, rawAction, raw.length, data.length);
            actionStructure.setData(rawAction);
            StringBuilder sb = new StringBuilder();
            if (action.getRcvUniqueId() != -1) {
                sb.append("u:");
                sb.append(action.getRcvUniqueId());
                sb.append(" ");
            }
            actionStructure.getQuickText(sb);
            ioString.getOut().println(sb.toString());

        } catch (final Exception e2) {
            System.err.println("RACTION EXCEPTION" + s);
        }
        return action;
    }

    @Override
    public List getPackets() {
        String line;
        final List returnList = new ArrayList();
        RAction action;
        while (true) {
            if (returnList.isEmpty()) {
                line = redaPoll(1250);
            } else {
                line = redaPoll(100);
            }
            if (line == null) {
                return returnList;
            }
            if ((action = parsePacket(line)) != null) {
                returnList.add(action);
            }
        }
    }

    /**
     * Reads lines until one parses as an action; returns null when recieveString yields null.
     */
    public RAction getPacket() {
        String line;
        RAction action;
        while ((line = recieveString()) != null) {
            if ((action = parsePacket(line)) != null) {
                return action;
            }
        }
        return null;
    }

    public String getName() {
        return fName;
    }

    public String getDescription() {
        return fDescription;
    }

    @Override
    public boolean isCapable(final ControlDeviceAbility ability) {

        if (ControlDeviceAbility.SEND_COMMAND.equals(ability)
                || ControlDeviceAbility.CAN_BUS.equals(ability)
                || ControlDeviceAbility.DOWNLOAD.equals(ability)
                || ControlDeviceAbility.PRIMARY.equals(ability)
                || ControlDeviceAbility.DISABLE_RATE.equals(ability)) {
            return true;
        } else {
            return false;
        }
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getAddressString() {
        return address.getHostAddress();
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    /**
     * Devices with TCP transfer get a fresh UDP link and a file upload; otherwise wired devices
     * get a CAN upload typed by CAN.getType. A device with neither ability gets nothing.
     */
    public void upgradeDevice(final Device device, final File file, final AtomicBoolean abortFlag) throws FileNotFoundException, IOException {
        if (device.isCapable(Ability.TCP_TRANSFER)) {
            tryConnectUDP(true);
        }
        final DeviceUpgrader upgrader = new DeviceUpgrader(this);
        if (device.isCapable(Ability.TCP_TRANSFER)) {
            upgrader.uploadFile(file, abortFlag);
        } else if (device.isCapable(Ability.WIRED)) {
            upgrader.uploadCanFile(CAN.getType(device), file, abortFlag);
        }
    }

}
