/*
 * Stand-in for a network bridge (a device, not available here): a program that listens at an
 * address given on its command line (default 127.0.0.2) on TCP 9761 (the text protocol) and UDP
 * 9761 (discovery, memory, commands). It keeps a memory and relays wired (CAN) frames to stand-in
 * wired devices. Start: java -cp target/classes com.dradelio.standin.BridgeStandIn [address]
 */
package com.dradelio.standin;

import com.dradelio.util.Raw;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BridgeStandIn {

    public static final int PORT = 9761;
    static final String BANNER = "RAKO Controls Rako WTC-Bridge V2.4.1";

    private final InetAddress address;
    private final String name;
    private final String mac;
    private final Integer password;
    private ServerSocket server;
    private DatagramSocket udp;
    private volatile Socket client;
    private volatile boolean udpEnabled = true;
    /** Drops the first record packet of each query or memory read, as a lossy network would. */
    public volatile boolean lossy;
    /** Text lines starting with this are refused ("Invalid!"), as by a bridge that cannot do them. */
    public volatile String refused;
    /** A line sent once amid the next memory read's data lines, as a wired device's report. */
    public volatile String interjection;
    public int restarts;
    private final java.util.Map<Integer, byte[]> wirelessMemory = new java.util.concurrent.ConcurrentHashMap<>();

    /** Memory by source: internal, external, status. */
    final byte[][] memory = new byte[3][1 << 20];
    /** Every text line and every UDP request type received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final List<WiredDevice> wiredDevices = new CopyOnWriteArrayList<>();

    private int house = 1;
    private int room;
    private int channel;
    private int page;
    private int add;
    private int source;
    private int wirelessAddress;
    private String pending;

    public BridgeStandIn(InetAddress address, String name, String mac, Integer password) {
        this.address = address;
        this.name = name;
        this.mac = mac;
        this.password = password;
        byte[] config = memory[0];
        config[0] = 0x60;
        String[] macBytes = mac.split("-");
        for (int i = 0; i < 6; i++) {
            config[46 + i] = (byte) Integer.parseInt(macBytes[i], 16);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        BridgeStandIn bridge = new BridgeStandIn(InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2"),
                "StandIn-Bridge", "00-1A-2B-3C-4D-5E", null);
        bridge.wiredDevices.add(new WiredDevice(5, 1, 1, 1, new byte[]{1, 2, 3}, 0x1234));
        bridge.start();
        System.out.println("Bridge stand-in on " + bridge.address.getHostAddress() + ":" + PORT);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, PORT));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address, PORT));
        thread(this::acceptLoop);
        thread(this::udpLoop);
    }

    public void stop() {
        closeClient();
        try {
            server.close();
        } catch (IOException ex) {
            // closing anyway
        }
        udp.close();
    }

    /** Stops answering on UDP, as a bridge whose UDP side is down. */
    public void setUdpEnabled(boolean enabled) {
        udpEnabled = enabled;
    }

    public byte[] read(int source, int address, int length) {
        byte[] out = new byte[length];
        System.arraycopy(memory[source], address, out, 0, length);
        return out;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void closeClient() {
        Socket c = client;
        client = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                // already gone
            }
        }
    }

    // ---------------------------------------------------------------- TCP text protocol

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                closeClient();
                client = s;
                page = 0;
                pending = null;
                thread(() -> serve(s));
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (InputStream in = s.getInputStream()) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    String l = line.toString().trim();
                    line.setLength(0);
                    if (!l.isEmpty()) {
                        List<String> reply = handleLine(l, s.getInetAddress());
                        send(s, reply);
                    }
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException ex) {
            // client gone
        } finally {
            if (client == s) {
                client = null;
            }
        }
    }

    private static synchronized void send(Socket s, List<String> lines) throws IOException {
        OutputStream out = s.getOutputStream();
        for (String l : lines) {
            out.write((l.endsWith(">") ? l : l + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
    }

    synchronized List<String> handleLine(String l, InetAddress from) {
        received.add(l);
        List<String> out = new ArrayList<>();
        out.add(l);
        if (pending != null) {
            String command = pending;
            pending = null;
            byte[] data = Raw.hexStringToByteArray(l);
            if (command.equals("tcan")) {
                out.add("OK");
                for (WiredDevice d : wiredDevices) {
                    out.addAll(d.frame(room, channel, data));
                }
            } else {
                int a = page << 8 | add;
                System.arraycopy(data, 0, memory[source], a, data.length);
                out.add("OK");
            }
            return out;
        }
        String[] w = l.split("[ ,]+");
        String cmd = w[0];
        try {
            if (refused != null && l.startsWith(refused)) {
                throw new IllegalArgumentException();
            }
            switch (cmd.toLowerCase()) {
                case "ro":
                    room = num(w, 1) + (w.length > 2 ? num(w, 2) << 8 : 0);
                    break;
                case "ch":
                    channel = num(w, 1);
                    break;
                case "ho":
                    if (num(w, 1) > 255) {
                        throw new IllegalArgumentException();
                    }
                    house = num(w, 1);
                    break;
                case "co":
                    status(from, num(w, 1), new byte[0]);
                    break;
                case "off":
                    status(from, 0, new byte[0]);
                    break;
                case "sc":
                    status(from, 49, new byte[]{0, (byte) num(w, 1)});
                    break;
                case "lev":
                    status(from, 52, new byte[]{0, (byte) num(w, 1)});
                    break;
                case "subc":
                    status(from, num(w, 1), new byte[]{(byte) num(w, 2), (byte) (w.length > 3 ? num(w, 3) : 0)});
                    for (WiredDevice d : wiredDevices) {
                        if (d.room == room && d.channel == channel) {
                            d.subCommand(num(w, 1), num(w, 2), w.length > 3 ? num(w, 3) : 0);
                        }
                    }
                    break;
                case "add:":
                    wirelessAddress = num(w, 1);
                    break;
                case "da:":
                    wirelessMemory(room, channel)[wirelessAddress & 0xff] = (byte) num(w, 1);
                    status(from, 11, new byte[]{(byte) wirelessAddress, 0, 0, (byte) num(w, 1)});
                    break;
                case "st":
                    out.add("HO:" + house + " RO:" + room + " CH:" + channel + " GR:0");
                    break;
                case "ver":
                    out.add(BANNER);
                    break;
                case "reset":
                    if (num(w, 1) != 170) {
                        throw new IllegalArgumentException();
                    }
                    restarts++;
                    break;
                case "eadd":
                    page = num(w, 1) | (w.length > 2 ? num(w, 2) << 8 : 0);
                    break;
                case "add":
                    add = num(w, 1);
                    break;
                case "bwri":
                    if (num(w, 1) != 55) {
                        throw new IllegalArgumentException();
                    }
                    source = w.length > 2 ? num(w, 2) : 0;
                    out.add(String.format("%02X>", page << 8 | add));
                    pending = "bwri";
                    return out;
                case "bre":
                    int length = w.length > 1 ? num(w, 1) : 64;
                    int src = w.length > 2 ? num(w, 2) : 0;
                    int a = page << 8 | add;
                    // the data comes 16 bytes a line, the first line after the address
                    String hex = Raw.ByteArrayTohexString(read(src, a, length));
                    for (int at = 0; at == 0 || at < hex.length(); at += 32) {
                        out.add((at == 0 ? String.format("%X:", a) : "") + hex.substring(at, Math.min(hex.length(), at + 32)));
                        if (interjection != null) {
                            out.add(interjection);
                            interjection = null;
                        }
                    }
                    break;
                case "tcan":
                    out.add("Data?");
                    pending = "tcan";
                    return out;
                default:
                    throw new IllegalArgumentException();
            }
            out.add("OK");
        } catch (RuntimeException ex) {
            out.add("Invalid!");
        }
        return out;
    }

    private static int num(String[] w, int i) {
        return Integer.parseInt(w[i]);
    }

    /** Reports a command applied to the current room and channel with an 'S' datagram. */
    private void status(InetAddress to, int command, byte[] data) {
        if (udp == null) {
            return;
        }
        // 'S' frame: type, length, room high, room low, channel, command, data, checksum; the
        // checksum makes the bytes after the length add to 0
        byte[] frame = packet('S', new byte[]{(byte) (data.length + 5), (byte) (room >> 8), (byte) room, (byte) channel,
            (byte) command}, data);
        frame[frame.length - 1] += frame[1];
        try {
            udp.send(new DatagramPacket(frame, frame.length, to, PORT));
        } catch (IOException ex) {
            // feedback is best effort
        }
    }

    // ---------------------------------------------------------------- UDP

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                byte[] in = new byte[p.getLength()];
                System.arraycopy(buf, 0, in, 0, in.length);
                if (udpEnabled && in.length > 0) {
                    for (byte[] reply : handleDatagram(in, p.getAddress())) {
                        udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                }
            } catch (IOException | RuntimeException ex) {
                // a bad request, or one from an address the bridge cannot reach, gets no answer
            }
        }
    }

    synchronized List<byte[]> handleDatagram(byte[] in, InetAddress from) {
        received.add("UDP " + (char) in[0]);
        List<byte[]> out = new ArrayList<>();
        switch (in[0]) {
            case 'D':
                Socket c = client;
                String text = name + "\r\n" + mac + "\r\n" + (password != null ? "AUTH\r\n" : "")
                        + (c != null ? "BUSY@" + c.getInetAddress().getHostAddress() : "");
                out.add(text.getBytes(StandardCharsets.ISO_8859_1));
                break;
            case 'T':
                if (in.length > 1 && in[1] == 'D') {
                    closeClient();
                }
                break;
            case 'M':
                memory(in, out);
                break;
            case 'R':
                command(in, from);
                out.add("AOK".getBytes(StandardCharsets.ISO_8859_1));
                break;
            case 'U':
                out.add("AOK".getBytes(StandardCharsets.ISO_8859_1));
                break;
            case 'P':
                if (password != null && ((in[1] & 0xff) << 8 | (in[2] & 0xff)) == password) {
                    out.add("POK".getBytes(StandardCharsets.ISO_8859_1));
                }
                break;
            case 'Q':
                query(in[1], out);
                break;
            default:
        }
        return out;
    }

    /** 'R' frame: applies the command to the room and channel it names and reports it. */
    private void command(byte[] in, InetAddress from) {
        int r = (in[2] & 0x03) << 8 | (in[3] & 0xff);
        int c = in[4] & 0xff;
        int command = in[5] & 0xff;
        byte[] data = new byte[in.length - 7];
        System.arraycopy(in, 6, data, 0, data.length);
        if (command == 11) {
            wirelessMemory(r, c)[data[1] & 0xff] = data[0];
            data = new byte[]{data[1], 0, 0, data[0]};
        }
        room = r;
        channel = c;
        status(from, command, data);
    }

    /** Memory of the wireless device at room and channel, written with command 11. */
    public byte[] wirelessMemory(int room, int channel) {
        return wirelessMemory.computeIfAbsent(room << 8 | channel, k -> new byte[256]);
    }

    /**
     * 'Q' type: records of the bridge's database. Rooms (type 4), channels (8), scenes (16) and
     * levels (32) come as 'X' packets of tagged records; the scene cache (1) as 'C' packets,
     * info (2) as 'V' and holidays (64) as 'H'. A closing 'X' EOF record carries the count.
     */
    private void query(int type, List<byte[]> out) {
        List<byte[]> records = new ArrayList<>();
        int count = 0;
        switch (type) {
            case 1:
                out.add(packet('C', new byte[]{0}, databaseRecord(1, 8)));
                count = 4;
                break;
            case 2:
                out.add(packet('V', databaseRecord(2, 6)));
                break;
            case 64:
                out.add(packet('H', databaseRecord(64, 22)));
                break;
            default:
                int tag = type == 4 ? 1 : type == 8 ? 2 : type == 16 ? 3 : 4;
                for (int i = 0; i < 3; i++) {
                    records.add(packet('X', new byte[]{(byte) tag}, databaseRecord(tag * 10 + i, tag == 4 ? 20 : 16)));
                    count++;
                }
        }
        if (lossy && !records.isEmpty()) {
            records.remove(0);
        }
        out.addAll(records);
        out.add(packet('X', new byte[]{(byte) 0xFF, (byte) (count >> 8), (byte) count, 0}));
    }

    /** Record n of the stand-in's database: its number, then the bytes following it. */
    private static byte[] databaseRecord(int n, int length) {
        byte[] r = new byte[length];
        for (int i = 0; i < length; i++) {
            r[i] = (byte) (n + i);
        }
        return r;
    }

    /** A packet: type, the parts, and a checksum making the bytes after the type add to 0. */
    private static byte[] packet(char type, byte[]... parts) {
        int n = 2;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        out[0] = (byte) type;
        int at = 1;
        byte sum = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
            for (byte b : p) {
                sum += b;
            }
        }
        out[n - 1] = (byte) -sum;
        return out;
    }

    /**
     * 'M' read: M, 0, source, address (3, little-endian), length (2), checksum; answered by 'Z'
     * packets (Z, sequence, source, address (3), data, checksum) and a closing Z, 0xFF. 'M' write:
     * M, 1, source, address (3), length, 0, header checksum, data, data checksum; answered "AOK".
     */
    private void memory(byte[] in, List<byte[]> out) {
        int src = in[2];
        int a = (in[3] & 0xff) | (in[4] & 0xff) << 8 | (in[5] & 0xff) << 16;
        if (in[1] == 0) {
            int length = (in[6] & 0xff) | (in[7] & 0xff) << 8;
            for (int off = 0, seq = 0; off < length; off += 1024, seq++) {
                int n = Math.min(1024, length - off);
                byte[] z = new byte[7 + n];
                z[0] = 'Z';
                z[1] = (byte) (seq % 0xFF);
                z[2] = (byte) src;
                z[3] = (byte) (a + off);
                z[4] = (byte) ((a + off) >> 8);
                z[5] = (byte) ((a + off) >> 16);
                System.arraycopy(memory[src], a + off, z, 6, n);
                out.add(z);
            }
            if (lossy && !out.isEmpty()) {
                out.remove(0);
            }
            out.add(new byte[]{'Z', (byte) 0xFF});
        } else {
            int length = in[6] & 0xff;
            byte sum = 0;
            for (int i = 9; i < 9 + length; i++) {
                sum += in[i];
            }
            if ((byte) (sum + in[9 + length]) == 0) {
                System.arraycopy(in, 9, memory[src], a, length);
                out.add("AOK".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }
}
