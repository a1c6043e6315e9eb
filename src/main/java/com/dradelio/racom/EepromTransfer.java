/*
 * Writes a device's EEPROM locations through the current control device, using one of four
 * transfer options: wired, wireless, NFC or control. transferDevice walks each entry of a
 * location. Segmented devices whose segment use exceeds one are uploaded byte by byte over
 * wireless commands, followed by a control byte. Other devices send either the single active byte
 * of an inactive multi-data entry or the whole entry through transferBytes, which splits it into
 * chunks and dispatches them. Wired and wireless writes are paced against one static last-transfer
 * timestamp, and progress accumulates in the shared Racom.currentProgress counter.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.DeviceSegmentUpload;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.RacomTransferDetails;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.SkippedTranferException;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.MultiDataInterface;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.raapi.structures.SegmentUploadBlock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.netbeans.api.progress.ProgressHandle;

public final class EepromTransfer
{
    private final ProgressHandle progressHandle;
    /**
     * Static, so the pacing delays span every instance and every transfer option. It starts at
     * class load, so the first wired or wireless write may wait.
     */
    private static long lastTransferTime = System.currentTimeMillis();

    public EepromTransfer(final ProgressHandle _progressHandle)
    {
        this.progressHandle = _progressHandle;
        // The returned locator is not kept; the call is made only for whatever getInstance does on
        // first use.
        RacomInterfaceLocator.getInstance();
    }

    void transferDevice(final Device device, final TransferLocation location, final RacomTransferDetails details, final AtomicBoolean cancel) throws TransferFailException, SkippedTranferException, IOException
    {
        final TransferOption transferOption = details.getTransferOption();
        final ControlDevice currentDevice = details.getCurrentDevice();
        // The value of segmentUseForEEProm is also used below as an address: the control byte goes
        // to segmentUse itself, and data byte j goes to segmentUse + 1 + j.
        if(device instanceof DeviceSegmentUpload && ((DeviceSegmentUpload)device).segmentUseForEEProm(location.getDescription()) > 1)
        {
            final ControlDeviceCommands commands = (ControlDeviceCommands)currentDevice;
            final DeviceSegmentUpload segmentDevice = (DeviceSegmentUpload)device;
            final SegmentUploadBlock map = new SegmentUploadBlock();
            map.setData(new byte[segmentDevice.segmentBufferSize() + 1]);
            // Holds the map data of the previous entry, so bytes that repeat from one entry to the
            // next are not uploaded again.
            byte[] oldMapData = null;
            int segmentUse = segmentDevice.segmentUseForEEProm(location.getDescription());
            for(int i = 0 ; i < location.getCount() ; ++i)
            {
                final RaStructure data = device.getData(location, i, true);
                if (data == null || data.getData() == null) {
                    throw new TransferFailException(location, "Data was null");
                }
                map.setMapIndex(i);
                // An inactive entry sends no data bytes, only the control byte with erase set.
                // Progress still advances by the whole buffer size, so the total matches an entry
                // that was sent.
                if(data instanceof MultiDataInterface && !((MultiDataInterface)data).isActive())
                {
                    map.setBufferToMap(false);
                    map.setEraseMap(true);
                    Racom.currentProgress += segmentDevice.segmentBufferSize();
                    if (this.progressHandle != null)   this.progressHandle.progress(Racom.currentProgress);
                }
                else
                {
                    map.setBufferToMap(true);
                    map.setEraseMap(false);
                    map.setMapData(data.getData());
                    for(int j = 0 ; j < segmentDevice.segmentBufferSize() ; ++j)
                    {
                        // The first entry sends every byte because oldMapData is null. Later
                        // entries send only differing bytes and count skipped ones as progress.
                        // For example, previous {1,2,3} and new {1,5,3} upload only j = 1, to
                        // segmentUse + 2.
                        if(oldMapData != null && oldMapData[j] == map.getMapData(j))
                        {
                            ++Racom.currentProgress;
                            if (this.progressHandle != null)   this.progressHandle.progress(Racom.currentProgress);
                        }
                        else
                        {
                            // Calls the commands interface directly, so no lastTransferTime delay
                            // applies to these byte uploads.
                            commands.uploadWirelessEEProm(device.getRoom(), device.getChannel(), segmentUse + 1 + j, new byte[] {map.getMapData(j)}, cancel);
                        }

                    }
                }
                // Sent after the data bytes of every entry, active or not, with the map index set
                // to i.
                commands.uploadWirelessEEProm(device.getRoom(), device.getChannel(), segmentUse, new byte[] {map.getControlByte()}, cancel);
                oldMapData = map.getMapData();
            }
            // Returns so that the per-entry path below does not also write this location.
            return;
        }
        
        for (int i = 0 ; i < location.getCount() ; ++i) 
        {
            // Entries lie back to back. For example, location address 16 with length 8 puts entry
            // 2 at address 32.
            final int address = location.getAddress() + i * location.getLength().intValue();
            final RaStructure data = device.getData(location, i, true);
            if (data == null || data.getData() == null) {
                throw new TransferFailException(location, "Data was null");
            }
            boolean activeByteSent = false;
            if(currentDevice instanceof ControlDeviceCommands && data != null && data.getData().length > 0)
            {
                // For an inactive multi-data entry on a command-capable device, only the byte at
                // getActiveByte is uploaded, at address + j. The rest of the entry is not written.
                if(data instanceof MultiDataInterface && ((MultiDataInterface)data).isActive() == false)
                {
                    int j = ((MultiDataInterface)data).getActiveByte();
                    byte[] active = new byte[1];
                    active[0] = data.getData()[j];
                    this.uploadWireless((ControlDeviceCommands)currentDevice, device, address + j, active, cancel);
                    activeByteSent = true;
                }
            }
            if(activeByteSent)
            {
                Racom.currentProgress += location.getLength() - 1;
                if (this.progressHandle != null)   this.progressHandle.progress(Racom.currentProgress);
            }
            else
            {
                final byte[] dataArr = data.getData();
                // Sends the whole entry, from its first byte, at the entry's address.
                this.transferBytes(transferOption, currentDevice, device, location.getSource(), address, dataArr, dataArr.length, cancel);
            }
        }
    }
        
    /**
     * Writes the first length bytes of dataArr in chunks at consecutive addresses, using the route
     * of the transfer option. If cancel is set before or after a chunk, it returns quietly without
     * an exception. A length of zero writes nothing.
     */
    void transferBytes(final TransferOption transferOption, final ControlDevice currentDevice, final RoomChannel device, final EEPROMSource source, int address, final byte[] dataArr, final int length, final AtomicBoolean cancel) throws TransferFailException, SkippedTranferException, IOException
    {
        int bytesToWrite;
        int position = 0;
        // Any option other than these four is rejected before any write.
        if (!transferOption.equals(TransferOption.NFC) && !transferOption.equals(TransferOption.WIRED) && !transferOption.equals(TransferOption.WIRELESS) && !transferOption.equals(TransferOption.CONTROL)) {
            throw new IllegalArgumentException("Device Transfer Option must be set");
        }
        if (dataArr == null) {
            throw new TransferFailException(null, "No Data");
        }

        // NFC-internal data is shifted up 256 bytes on every route except wireless. Wireless keeps
        // the raw address, so uploadWireless checks its 255 limit against the unshifted value.
        if (EEPROMSource.NFCInternal.equals(source) && !transferOption.equals(TransferOption.WIRELESS))
        {
            address += 256;
        }
        
        // Chunk size: 60 for NFC and the device's write size for CONTROL. Wired or wireless with
        // an external or NFC-internal source uses 4, wireless uses 4, and only wired with any
        // other source uses 5.
        int bytesPerWrite = 4;
        
        if(transferOption.equals(TransferOption.NFC))
        {
            bytesPerWrite = 60;
        }
        else if(transferOption.equals(TransferOption.CONTROL))
        {
            bytesPerWrite = ((ControlDeviceInternalTransfer)currentDevice).getWriteSize();
        }
        else
        {
            if(EEPROMSource.External.equals(source) || EEPROMSource.NFCInternal.equals(source))
            {
                bytesPerWrite = 4;
            }
            else if(transferOption.equals(TransferOption.WIRELESS))
            {
                bytesPerWrite = 4;
            }
            else
            {
                bytesPerWrite = 5;
            }
        }

        // For example, length 13 with 5 bytes per write gives chunks of 5, 5 and 3 at positions 0,
        // 5 and 10, and the last chunk is trimmed by Math.min.
        for (int i = length; i > 0; i -= bytesPerWrite, position += bytesPerWrite) 
        {
            if(cancel.get()) return;
            bytesToWrite = Math.min(bytesPerWrite, i);
            final byte[] dataToWrite = new byte[bytesToWrite];
            System.arraycopy(dataArr, position, dataToWrite, 0, bytesToWrite);
            switch (transferOption) 
            {
                case WIRED:
                    final ControlDeviceWired wiredTransferDevice = (ControlDeviceWired) currentDevice;
                    if (device.getRoom() == null) 
                    {
                        throw new IllegalArgumentException("Room must be set");
                    }
                    if (device.getChannel() == null) 
                    {
                        throw new IllegalArgumentException("Channel must be set");
                    }

                    // Keeps wired writes about 25 ms apart from the last transfer of any kind. An
                    // interrupt during the wait is swallowed and the write goes ahead.
                    long diff = System.currentTimeMillis() - EepromTransfer.lastTransferTime;
                    if (diff < 26) 
                    {
                        try 
                        {
                            Thread.sleep(25 - diff);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }
                    wiredTransferDevice.putEEProm(device.getRoom(), device.getChannel(), address, source, dataToWrite, dataToWrite.length, cancel);
                    EepromTransfer.lastTransferTime = System.currentTimeMillis();
                    break;
                case WIRELESS:
                    // Pacing, the room and channel checks and the timestamp update happen inside
                    // uploadWireless.
                    uploadWireless((ControlDeviceCommands)currentDevice, device, address, dataToWrite, cancel);
                    break;
                case NFC:
                    final ControlDeviceNfc nfcTransferDevice = (ControlDeviceNfc) currentDevice;
                    nfcTransferDevice.putNfcEeprom(address, dataToWrite, dataToWrite.length, cancel);
                    EepromTransfer.lastTransferTime = System.currentTimeMillis();
                    break;
                case CONTROL:
                    final ControlDeviceInternalTransfer communicationsDevice = (ControlDeviceInternalTransfer) currentDevice;
                    communicationsDevice.putCommsDeviceEEProm(address, source, dataToWrite, dataToWrite.length, true, cancel);
                    EepromTransfer.lastTransferTime = System.currentTimeMillis();
                    break;
                default:
                    break;
            }

            // The address advances by the bytes just written, so a short last chunk ends exactly
            // at address + length.
            address += dataToWrite.length;
            if(cancel.get()) return;
        }
    }
    
    /**
     * Checks room and channel, then refuses any address above 255 with SkippedTranferException
     * before sending anything. It waits until about 100 ms have passed since the last transfer;
     * for example, a transfer 40 ms ago means a 60 ms sleep. After the upload it records the new
     * time.
     */
    private static void uploadWireless(final ControlDeviceCommands wirelessDevice, final RoomChannel device, int address, final byte[] dataToWrite, final AtomicBoolean cancel) throws SkippedTranferException, IOException
    {
        if (device.getRoom() == null) 
        {
            throw new IllegalArgumentException("Room must be set");
        }
        if (device.getChannel() == null) 
        {
            throw new IllegalArgumentException("Channel must be set");
        }
        if (address > 255) {
            throw new SkippedTranferException("Address out of range for wireless");
        }
        final long diff = System.currentTimeMillis() - EepromTransfer.lastTransferTime;
        if (diff < 101) 
        {
            try 
            {
                Thread.sleep(100 - diff);
            }
            catch (InterruptedException ex)
            {
            }
        } 
        wirelessDevice.uploadWirelessEEProm(device.getRoom(), device.getChannel(), address, dataToWrite, cancel);
        EepromTransfer.lastTransferTime = System.currentTimeMillis();
    }
}
