/*
 * Lets the firmware upload logic move EEPROM blocks over a RAMPI's NFC link, turning each
 * IOException into a TransferFailException. Status text goes to the RAMPI's progress handle, or to
 * standard output when it has none.
 */
package com.dradelio.racom;

import com.dradelio.raapi.TransferFailException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class RampiNfcTransferAdapter extends FirmwareUploader
{

	private RAMPI rampi;

	RampiNfcTransferAdapter(final RAMPI rampi)
	{
		this.rampi = rampi;
	}

	@Override
	public final void writeBlock(final int blockAddress, final byte[] blockData, final int blockLen, final AtomicBoolean stop) throws TransferFailException
	{
		try
		{
			rampi.racomNfc.writeBlocks(blockAddress, blockData, blockData.length, stop);
		}
		catch (IOException exception)
		{
			// The transfer location is left null and the IOException is kept as the cause.
			throw new TransferFailException(null, "Put NFC EEprom Fail", exception);
		}
	}

	@Override
	public final void reportStatus(final String string)
	{
		if (rampi.progress == null)
		{
			System.out.println(string);
		}
		else
		{
			rampi.progress.setDisplayName(string);
		}
	}

	@Override
	public final void onUploadDone()
	{
		// Nothing required.
	}

	@Override
	public final byte[] readBlock(final int blockAddress, final int blockLen, AtomicBoolean stop) throws TransferFailException
	{
		try
		{
			return rampi.racomNfc.readBlocks(blockAddress, blockLen);
		}
		catch (IOException exception)
		{
			throw new TransferFailException(null, "Read NFC EEprom Fail", exception);
		}
	}
}
