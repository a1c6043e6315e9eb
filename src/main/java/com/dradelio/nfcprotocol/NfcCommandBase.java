/*
 * Builds request frames for tag inventory and block reads and hands them to the subclass's
 * transceive. Any reply of at least two bytes is wrapped in a new instance of the requested result
 * class. A wrong class, null payload, short reply or failed instantiation gives null, while I/O
 * errors propagate.
 */
package com.dradelio.nfcprotocol;

import com.dradelio.nfc.NFCVBlockRead;
import com.dradelio.nfc.NFCVInventory;
import com.dradelio.nfc.NFCVReturnData;
import com.dradelio.racom.RacomIoException;

import org.openide.util.Exceptions;

public abstract class NfcCommandBase
{
	public boolean extendedAddressing = true;

	/**
	 * clz needs an accessible no-argument constructor, because newInstance creates the result
	 * before setData fills it with the whole reply.
	 */
	public NFCVReturnData execute(final byte[] payload, final Class<?> clz) throws RacomIoException
	{
		if (!NFCVReturnData.class.isAssignableFrom(clz))
		{
			return null;
		}
		if (payload == null)
		{
			return null;
		}
		byte[] reply;
		if ((reply = transceive(payload)) == null || reply.length < 2)
		{
			return null;
		}
		NFCVReturnData response;
		try
		{
			response = (NFCVReturnData) clz.newInstance();
		}
		catch (InstantiationException e)
		{
			Exceptions.printStackTrace(e);
			return null;
		}
		catch (IllegalAccessException e)
		{
			Exceptions.printStackTrace(e);
			return null;
		}
		response.setData(reply);
		return response;
	}

	public abstract byte[] transceive(final byte[] payload) throws RacomIoException;

	public final NFCVInventory inventory() throws RacomIoException
	{
		return (NFCVInventory) execute(new byte[] { 0x26, 0x01, 0x00 }, NFCVInventory.class);
	}

	/**
	 * Read blocks of 4 bytes.
	 * 
	 * @param count Max 15
	 */
	public final NFCVBlockRead readBlocks(final int start, final int count) throws RacomIoException
	{
		if (count << 2 > 60)
		{
			throw new IllegalArgumentException("Maximum request blocks = 15");
		}
		if (extendedAddressing)
		{
			// Example: start 300 and count 8 give address bytes 44 and 1 (low byte first) and a
			// count byte of 7.
			return (NFCVBlockRead) execute(new byte[] { 0x0a, 0x23, (byte) start, (byte) (start >> 8),
					(byte) (count - 1) }, NFCVBlockRead.class);
		}
		else
		{
			return (NFCVBlockRead) execute(new byte[] { 0x02, 0x23, (byte) start, (byte) (count - 1) },
					NFCVBlockRead.class);
		}
	}

}
