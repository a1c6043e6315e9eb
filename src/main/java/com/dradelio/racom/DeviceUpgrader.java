/*
 * Entry point for firmware upgrades and device discovery. An instance wraps one control device and
 * a ControlDeviceAdapter that routes the handler's I/O back to that device. uploadFile and
 * uploadCanFile parse the file with the handler and, unless cancel was set during parsing, pass
 * the records on to its EEPROM or CAN upload. The static helpers check device lists, report
 * exceptions and find devices with an SSDP search on the local network.
 */
package com.dradelio.racom;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.RoomChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Exceptions;

public class DeviceUpgrader {
    
    
    final ControlDevice device;
    final UpgradeHandler handler;
    
    /**
     * Returns true for an empty list, and false as soon as an element is not a Device or reports
     * the ability as null or false.
     */
    public static boolean allCapable(List list, Ability a, boolean defaultValue){
        for (final Object object : list) {
            if (!(object instanceof Device)) {
               return false; 
            }
            Device d = (Device)object;
            Boolean is = d.isCapable(a);
            if (is==null)is = false;
            if (!is) {
                return false;
            }
        }
        return true;
    }
    /**
     * True for an empty list; otherwise true only if every element is an instance of clazz.
     */
    static boolean allInstancesOf(List list, Class clazz, boolean defaultValue){
        boolean found = true;
        for (final Object object : list) {
            found = found && clazz.isInstance(object);
        }
        return found;
    }

    public DeviceUpgrader (ControlDevice d){
        // Either interface is accepted here, but EEPROM upload needs internal transfer and CAN
        // upload needs wired, and the adapter throws IOException otherwise.
        if (!(d instanceof ControlDeviceInternalTransfer) && !(d instanceof ControlDeviceWired)) {
            throw new IllegalArgumentException("Control Device must be Internal Tranfer or Wired");
        }
        // Resets the shared progress counter that uploadFirmware advances during its final wait.
        Racom.currentProgress = 0;
        device = d;   
        handler = new ControlDeviceAdapter(this) ;       
    }

        
    public void uploadCanFile(CanType type, File f, AtomicBoolean cancel) throws FileNotFoundException, IOException {
        List lines = handler.parseFirmware(new BufferedReader(new FileReader(f)));
        // If cancel is set during parsing, the upload is skipped; the CAN type is checked only
        // after the file has parsed.
        if (!cancel.get()) {
            if (type == null) {
                throw new IOException("No CAN Type for device");
            }
            handler.uploadCanFirmware(type, lines, cancel);
        }
    }
    public void uploadFile(File f, AtomicBoolean cancel) throws FileNotFoundException, IOException{
        List lines = handler.parseFirmware(new BufferedReader(new FileReader(f)));
        if (!cancel.get()) {
            handler.uploadFirmware(lines, cancel);
        }
    }
    public static void reportException(Throwable t){
        try {
            Class.forName("org.openide.util.Exceptions");
            Exceptions.printStackTrace(t);
        } catch (ClassNotFoundException ex) {
            t.printStackTrace();
        }
    }
    
    public static List discoverDevices()throws IOException{
        // Binds local UDP port 1900, so the constructor throws if that port is already in use.
        final DatagramSocket sock = new DatagramSocket(1900);
        try {
            // The timeout applies to each receive, so listening goes on until 5 seconds pass
            // without a reply.
            sock.setSoTimeout(5000);
            byte[] sendData = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n".getBytes();
            // The target address can be overridden with the racom.ssdp.address system property;
            // the port stays 1900.
            DatagramPacket packet = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(System.getProperty("racom.ssdp.address", "239.255.255.250")), 1900);
            sock.send(packet);

            return receiveReplies(sock);
        }finally{
            sock.close();
        }
    }

    static List receiveReplies(DatagramSocket socket) throws IOException {
        List lst = new ArrayList();
        try {
            // keep listening for more packets until we reach our timeout
            while ( true ) {
                // A new buffer for each packet means each stored packet keeps its own bytes;
                // replies longer than 1000 bytes are truncated.
                byte[] recvBuf = new byte[1000];
                final DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                socket.receive(receivePacket);
                SonosDeviceImpl sdi = new SonosDeviceImpl(receivePacket);
                lst.add(sdi);
            }
        } catch (SocketTimeoutException e) {
            // OK, finished waiting... We either received no replies or we received from everyone.
        }

        return lst;
    }
}
