/*
 * Finds and checks bridges over UDP by sending a one-byte "D" or two-byte "DX" probe to port 9761
 * and reading the text replies. find walks each up, non-loopback, non-virtual IPv4 interface,
 * probes the link-local broadcast and then a broadcast from a socket bound to that interface, and
 * leaves reply handling to checkBirdgeOnSocket. checkBirdgeOnSocket updates or adds devices in the
 * caller's list, matched by sender address. checkControlDevice probes one known TCP device
 * directly, and parseBridgeName splits a reply into name, MAC address, password and busy fields.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDevice;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.Exceptions;

public class UDPDiscover {

    /**
     * Returns true as soon as any reply arrives within one second, even a reply of two bytes or
     * less, which leaves the name and availability unchanged. Non-TCP devices, socket creation
     * failures and timeouts give false.
     */
    public static boolean checkControlDevice(ControlDevice cd, boolean getName) {

        if (!(cd instanceof TCPControlDeviceImpl)) {
            return false;
        }

        TCPControlDeviceImpl tcpDevice = (TCPControlDeviceImpl) cd;

        DatagramSocket ss;
        try {
            ss = new DatagramSocket();
        } catch (SocketException ex) {
            return false;
        }
        try {
            // The probe goes to the device's own stored address, not to a broadcast address.
            InetAddress broadcastAddr = tcpDevice.getAddress();
            byte[] sendData = null;
            if (getName) {
                sendData = new byte[2];
                sendData[0] = 'D';
                sendData[1] = 'X';
            } else {
                sendData = new byte[1];
                sendData[0] = 'D';
            }
            DatagramPacket sp = new DatagramPacket(sendData, sendData.length, broadcastAddr, 9761);

            ss.setSoTimeout(1000);
            ss.send(sp);

            byte[] rDataBuff = new byte[64];
            DatagramPacket resp = new DatagramPacket(rDataBuff, rDataBuff.length);
            ss.receive(resp);
            if (resp.getLength() > 2) {
                tcpDevice.setDeviceName(new String(resp.getData(), 0, resp.getLength()));
                tcpDevice.setAvailable(true);
            }
            return true;
        } catch (IOException ex) {
        } finally {
            // Closes the socket on every path, including after the early return true.
            ss.close();
        }

        return false;
    }

    public static void checkBirdgeOnSocket(DatagramSocket ss, List devices, boolean deviceName, boolean isTCP) throws IOException, UnknownHostException, SocketException {
        // The probe target comes from the racom.broadcast.address system property and defaults to
        // the limited broadcast 255.255.255.255.
        InetAddress broadcastAddr = InetAddress.getByName(System.getProperty("racom.broadcast.address", "255.255.255.255"));
        checkBirdgeOnSocket(ss, devices, deviceName, isTCP, broadcastAddr);
    }

    /**
     * After a successful send it never returns normally. It keeps receiving until receive throws,
     * and with the 500 ms timeout a SocketTimeoutException reaches the caller once bridges have
     * been silent for half a second. A failed broadcast send returns quietly instead.
     */
    public static void checkBirdgeOnSocket(DatagramSocket ss, List devices, boolean deviceName, boolean isTCP, InetAddress broadcastAddr) throws IOException, UnknownHostException, SocketException {

        byte[] sendData = null;
        if (deviceName) {
            sendData = new byte[2];
            sendData[0] = 'D';
            sendData[1] = 'X';
        } else {
            sendData = new byte[1];
            sendData[0] = 'D';
        }
        DatagramPacket sp = new DatagramPacket(sendData, sendData.length, broadcastAddr, 9761);

        ss.setSoTimeout(500);
        try {
            ss.send(sp);
        } catch (IOException ex) {
            return;
        }

        // Each address in RacomImpl.CUSTOM_BRIDGES also gets the probe by unicast. A failure there
        // is printed, and the remaining addresses are still tried.
        for (InetAddress i : (List<InetAddress>) RacomImpl.CUSTOM_BRIDGES) {
            try {
                ss.send(new DatagramPacket(sendData, sendData.length, i, 9761));
            } catch (Exception ex) {
                System.err.println(ex);
            }
        }

        while (true) {
            // Each reply gets a fresh 256-byte buffer, and a longer datagram is cut to 256 bytes.
            byte rDataBuff[] = new byte[256];
            DatagramPacket resp = new DatagramPacket(rDataBuff, rDataBuff.length);
            ss.receive(resp);
            if (resp.getLength() > 0) {
                String s = new String(resp.getData(), 0, resp.getLength());
                boolean found = false;
                // Matching is by sender address, so repeated replies from one bridge update its
                // entry instead of adding a duplicate. Every matching TCP or UDP entry takes the
                // raw reply as its name.
                for (Object d : devices) {
                    ControlDevice cd = (ControlDevice) d;
                    if (cd instanceof TCPControlDeviceImpl) {
                        if (resp.getAddress().equals(((TCPControlDeviceImpl) cd).getAddress())) {
                            found = true;
                            cd.setAvailable(true);
                            cd.setDeviceName(s);
                            ((TCPControlDeviceImpl) cd).setDiscoveredName(s);
                        }
                    }
                    if (cd instanceof UDPDevice) {
                        if (resp.getAddress().equals(((UDPDevice) cd).getAddress())) {
                            found = true;
                            cd.setAvailable(true);
                            cd.setDeviceName(s);
                            ((UDPDevice) cd).setDiscoveredName(s);
                        }
                    }
                }
                // Only an unmatched sender creates an entry: a TCPControlDeviceImpl when isTCP is
                // set, otherwise a UDPDevice, both typed "Bridge" and marked available.
                if (!found) {
                    if (isTCP) {
                        TCPControlDeviceImpl cd = new TCPControlDeviceImpl();
                        cd.setAddress(resp.getAddress());
                        cd.setDeviceName(s);
                        cd.setDeviceType("Bridge");
                        cd.setAvailable(true);                        
                        cd.setDiscoveredName(s);
                        devices.add(cd);
                    } else {
                        UDPDevice cd = new UDPDevice();
                        cd.setAddress(resp.getAddress());
                        cd.setDeviceName(s);
                        cd.setDeviceType("Bridge");
                        cd.setAvailable(true);
                        cd.setDiscoveredName(s);
                        devices.add(cd);
                    }
                }
                
            }
        }
    }
    
    public static String parseBridgeName(String ss, DeviceSettings cd) {
        // The pattern expects a name, CRLF, six two-digit hex pairs joined by hyphens, and CRLF,
        // then an optional AUTH, an optional BUSY@ and an optional dotted IPv4 address. Case is
        // ignored, and find lets other text surround the match.
        String regex = "(.*?)\\r\\n((?:[0-9A-F][0-9A-F]-){5}(?:[0-9A-F][0-9A-F]))\\r\\n(AUTH)?\\r?\\n?(BUSY@)?((?:[0-9][0-9]?[0-9]?\\.){3}(?:[0-9][0-9]?[0-9]?))?";
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(ss);


        String res = null;

        // Without a match, cd is left untouched and null is returned. Group 1 is lazy under
        // DOTALL, so the name runs up to the first CRLF that is followed by a MAC address, and it
        // is then trimmed.
        if (matcher.find()) {
            String controlname = matcher.group(1);
            String macaddress = matcher.group(2);
            String auth = matcher.group(3);
            String busy = matcher.group(4);
            String busyIP = matcher.group(5);
            res = controlname.trim();
            cd.setDeviceName(res);
            cd.setMacAddress(macaddress);
            // In-use is set only when BUSY@ is present, and BUSY@ with no address after it still
            // gives null. Password protection is simply whether AUTH appeared.
            if (busy == null) {
                cd.setInUseBy(null);
            } else {
                cd.setInUseBy(busyIP);
            }
            cd.setPasswordProtected(auth != null);
        }
        return res;
    }

    public static void find(List devices, boolean deviceName, boolean isTcp) throws IOException {

        // Set by any bind failure and by any end of a bound-socket search, including the normal
        // timeout. It decides whether the final fallback probe runs.
        boolean done = false;

        try {
            //Loop through the network interfaces
            Enumeration enumNetworks = NetworkInterface.getNetworkInterfaces();
            while (enumNetworks.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) enumNetworks.nextElement();
                System.out.println(networkInterface.getDisplayName());
                if (networkInterface.isLoopback()) {
                    continue;
                }
                if (!networkInterface.isUp()) {
                    continue;
                }
                if (networkInterface.isVirtual()) {
                    continue;
                }

                Enumeration<InetAddress> enumAddresses = networkInterface.getInetAddresses();
                for (InetAddress addr : Collections.list(enumAddresses)) {
                    // Only four-byte IPv4 addresses are probed, so IPv6 entries are skipped.
                    if (addr.getAddress().length != 4) {
                        continue;
                    }
                    DatagramSocket ss = null;
                    // The first probe goes from an ephemeral port to the link-local broadcast
                    // taken from racom.linklocal.address, default 169.254.255.255. Every
                    // IOException here is swallowed, including the closing timeout.
                    try {
                        //dont specify port
                        ss = new DatagramSocket();
                        checkBirdgeOnSocket(ss, devices, deviceName, isTcp, InetAddress.getByName(System.getProperty("racom.linklocal.address", "169.254.255.255")));
                    } catch (IOException ex) {
                        // the link-local search ends with a receive timeout
                    } finally {
                        if (ss != null) {
                            ss.close();
                        }
                    }

                    ss = null;
                    try {
                        // Tries local ports 10855 to 10999 on this interface address and keeps the
                        // first that binds. Each failure is logged and sets done. If every port
                        // fails, ss stays null and the second probe is skipped.
                        for (int start = 10855; start < 11000; start++) {
                            try {
                                ss = new DatagramSocket(new InetSocketAddress(addr, start));
                                System.out.println("use port" + start);
                                break;
                            } catch (BindException ex) {
                                done = true;
                                Logger.getAnonymousLogger().warning("port " + start + ex.toString());
                            } catch (SocketException ex) {
                                done = true;
                                Logger.getAnonymousLogger().warning(ex.toString());
                            }
                        }
                        if (ss != null) {
                            checkBirdgeOnSocket(ss, devices, deviceName, isTcp);
                        }
                    } catch (IOException ex) {
                        // The timeout is the normal end of a search and is absorbed. Other
                        // IOExceptions are rethrown after the socket closes, but a rethrown
                        // SocketException is then caught and printed by the outer handler.
                        done = true;
                        if (!(ex instanceof SocketTimeoutException)) {
                            throw ex;
                        }
                    } finally {
                        if (ss != null) {
                            ss.close();
                        }
                    }
                }
                System.out.println("--------");
            }
        } catch (SocketException ex) {
            Exceptions.printStackTrace(ex);
        } finally {
            // When done is set, a last probe to the default broadcast runs from an ephemeral
            // socket and ends on its timeout. This happens even while a rethrown exception is on
            // its way out.
            if (done) {
                try (DatagramSocket ss = new DatagramSocket()) {
                    checkBirdgeOnSocket(ss, devices, deviceName, isTcp);
                } catch (SocketTimeoutException ex) {
                }
            }
        }

    }
}
