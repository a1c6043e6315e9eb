/*
 * Reads a device's EEPROM in chunks over an NFC, wired or control link and, for downloads, stores
 * the bytes in the device and runs its import. downloadToDevice calls readDeviceData, which
 * rejects wireless transfers and checks that the link for the transfer option is connected.
 * readDeviceData then calls readEepromBlocks, which picks a chunk size, loops until the requested
 * length is filled and tolerates a few failed chunks. A shared AtomicBoolean is polled throughout,
 * and once it is set each method returns quietly instead of finishing.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.RacomTransfer;
import com.dradelio.raapi.RacomTransferDetails;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.SkippedTranferException;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.TransferOption;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.Lookup;

public final class EepromReader
{

	private RacomImpl racom;
	private final ProgressHandle progress;

	/**
	 * The located interface is cast to RacomImpl, whose notConnected check readDeviceData depends
	 * on.
	 */
	public EepromReader(final ProgressHandle progress)
	{
		this.progress = progress;
		racom = (RacomImpl) RacomInterfaceLocator.getInstance();
	}

	public final void downloadToDevice(final RacomTransferDetails details, final TransferLocation transferLocation, final AtomicBoolean stop)
			throws TransferFailException, SkippedTranferException, IOException
	{
		if (stop.get())
		{
			return;
		}
		if (!(details.getRoomChannel() instanceof Device))
		{
			throw new IllegalArgumentException("Non devices can't be downloaded");
		}
		byte[] eepRead = readDeviceData(details, transferLocation, stop);
		// A null read means either a stop or no connection; checking stop first lets a cancelled
		// transfer end without the Not Connected error.
		if (stop.get())
		{
			return;
		}
		if (eepRead == null)
		{
			throw new TransferFailException(transferLocation, "Not Connected");
		}
		Device device = (Device) details.getRoomChannel();
		device.setData(transferLocation, eepRead);
		device.processDataImport(transferLocation);
	}

	/**
	 * @return Eep read byte array, or null if stopped or not connected.
	 * @throws TransferFailException
	 * @throws IOException
	 */
	public final byte[] readDeviceData(final RacomTransferDetails details, final TransferLocation xferLocation, AtomicBoolean stop) throws TransferFailException, IOException
	{
		if (stop.get())
		{
			return null;
		}
		TransferOption transferOption = details.getTransferOption();

		if (transferOption.equals(TransferOption.WIRELESS))
		{
			throw new TransferFailException(xferLocation, "Wireless devices can't be downloaded.");
		}

		ControlDevice currentDevice = details.getCurrentDevice();
		RoomChannel rChannel = details.getRoomChannel();
		RacomTransfer rt = Lookup.getDefault().lookup(RacomTransfer.class);
		ControlDeviceAbility cda = rt.optionToControlDeviceAbility(details.getTransferOption());
		if (racom.notConnected(cda))
		{
			return null;
		}
		if (stop.get())
		{
			return null;
		}
		// The total length is the location's length times its count, e.g. a length of 16 with a
		// count of 4 requests 64 bytes.
		return readEepromBlocks(transferOption, currentDevice, rChannel, xferLocation.getSource(), xferLocation.getAddress(), xferLocation.getLength() * xferLocation.getCount(), stop);
	}

	private byte[] readEepromBlocks(final TransferOption transferOption, final ControlDevice currentDevice, final RoomChannel rChannel, final EEPROMSource source, int address, final int messageLen, final AtomicBoolean stop) throws TransferFailException, IOException
	{
		byte[] eepReadData;
		if (transferOption.equals(TransferOption.WIRELESS))
		{
			throw new TransferFailException(null, "Wireless devices can't be downloaded.");
		}
		if (!transferOption.equals(TransferOption.NFC) && !transferOption.equals(TransferOption.WIRED) && !transferOption.equals(TransferOption.CONTROL))
		{
			throw new IllegalArgumentException("Device Transfer Option must be set");
		}
		EEPROMSource profileSource = source;
		//The NFC internal Eeprom sits 0x100 above the start of the address range.
		if (EEPROMSource.NFCInternal.equals(source))
		{
			if (!transferOption.equals(TransferOption.WIRELESS))
			{
				// The shift is applied once, before chunking, so every chunk address carries it,
				// including wired reads that later switch to the external source.
				address += 0x100;
			}
		}
		int chunkMax;
		switch (transferOption)
		{
			case NFC:
				//Max NFC read is 8 blocks 4 bytes each.
				chunkMax = 32;
				break;
			case CONTROL:
				final ControlDeviceInternalTransfer internal = (ControlDeviceInternalTransfer) currentDevice;
				chunkMax = internal.getReadSize();
				break;
			default:
				if (EEPROMSource.External.equals(profileSource) || EEPROMSource.NFCInternal.equals(profileSource))
				{
					//External and NFC internal Eeprom reads up to 4 bytes
					chunkMax = 4;
				}
				else
				{
					//Other sources read 5 bytes
					chunkMax = 5;
				}
				break;
		}
		// The buffer is sized up front; of a reply longer than the remaining space only the bytes
		// still wanted are taken.
		final ByteBuffer byteBuffer = ByteBuffer.allocate(messageLen);
		int msgLen = messageLen;
		//Failed reads allowed before the error is thrown.
		int errcnt = 3;
		// A failed chunk leaves msgLen and address unchanged, so the next pass retries the same
		// chunk; e.g. 10 bytes from wired External go as chunks of 4, 4 and 2.
		while (msgLen > 0)
		{
			if (stop.get())
			{
				return null;
			}
			int chunkLen = Math.min(chunkMax, msgLen);
			if (stop.get())
			{
				return null;
			}
			try
			{
				switch (transferOption)
				{
					case NFC:
						final ControlDeviceNfc controlDeviceNfc = (ControlDeviceNfc) currentDevice;
						eepReadData = controlDeviceNfc.readNfcEeprom(address, chunkLen, stop);
						break;
					case CONTROL:
						final ControlDeviceInternalTransfer internalDevice = (ControlDeviceInternalTransfer) currentDevice;
						eepReadData = internalDevice.readCommsDeviceEEProm(address, source, chunkLen, stop);
						break;
					case WIRED:
						//Wired reads of the NFC internal Eeprom go through the external source.
						if (source.equals(EEPROMSource.NFCInternal))
						{
							profileSource = EEPROMSource.External;
						}
						int roomNum = rChannel.getRoom();
						int channel = rChannel.getChannel();
						eepReadData = ((ControlDeviceWired) currentDevice).readEEProm(roomNum, channel, address, profileSource, chunkLen, stop);
						break;
					default:
						eepReadData = null;
						break;
				}
				if (eepReadData == null)
				{
					// Turning a null reply into an exception makes it count against the retry
					// budget like an I/O error.
					throw new TransferFailException(null, "Data did not return");
				}
				// A reply longer than chunkLen is kept up to msgLen, and the next chunk starts
				// after it.
				final int taken = Math.min(eepReadData.length, msgLen);
				byteBuffer.put(eepReadData, 0, taken);
				// Progress is counted by the bytes actually taken, so a short reply is followed
				// up from where it stopped.
				msgLen -= taken;
				address += taken;
			}
			catch (TransferFailException exception)
			{
				if (progress != null)
				{
					progress.progress(exception.getMessage());
				}
				// The counter covers the whole read and is not reset by a success: starting at 3,
				// the first three failures are reported and retried, and the fourth is rethrown.
				if (errcnt-- <= 0)
				{
					throw exception;
				}
			}
			catch (IOException exception)
			{
				if (progress != null)
				{
					progress.progress(exception.getMessage());
				}
				if (errcnt-- <= 0)
				{
					throw exception;
				}
			}
			if (stop.get())
			{
				return null;
			}
		}
		// The backing array is exactly messageLen bytes and fully written, because the loop only
		// ends when msgLen reaches zero.
		return byteBuffer.array();
	}

}
