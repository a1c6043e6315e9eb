/*
 * Each timer run reads the wireless status through the host RAMPI and passes it to the other
 * RAMPI. On runs where the shared nfcRead flag is set, it also asks the host's NFC link for an
 * inventory and updates the tracked tag UID. The host RAMPI supplies the HID connection and the
 * wireless and NFC links; the other RAMPI keeps the current UID and handles found, lost and
 * restart. RAMPI's static lock, nfcRead flag and I/O log are shared by every task.
 */
package com.dradelio.racom;

import com.dradelio.nfc.NFCVErrorCode;
import com.dradelio.nfc.NFCVInventory;
import com.dradelio.raapi.structures.RacomWirelessIn;

import java.io.IOException;
import java.util.TimerTask;

import org.openide.util.Exceptions;

/**
 * Polls the wireless status and, on alternate runs, the NFC reader, handling tags being found or lost.
 */
final class RampiPollTask extends TimerTask
{

	private final RAMPI hostRampi;
	private RAMPI rampi;

	RampiPollTask(final RAMPI rampi, final RAMPI hostRampi)
	{
		this.rampi = rampi;
		this.hostRampi = hostRampi;
	}

	@Override
	public final void run()
	{
		// While the readers are locked the run does nothing, not even toggling nfcRead.
		if (RAMPI.lockReaders.isLocked())
		{
			return;
		}
		HidConnector hidConnector = hostRampi.hidTalk;
		if (!hidConnector.isOpen())
		{
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException threadInterruptExc)
			{
				Exceptions.printStackTrace(threadInterruptExc);
			}
			// Returning here also skips the toggle at the end, so the NFC turn is kept for the
			// next run that finds the connection open.
			return;
		}
		try
		{
			final RacomWirelessIn status = hostRampi.racomWireless.readStatus();
			rampi.handleRecieveData(status);
			if (RAMPI.nfcRead)
			{
				//We only read the NFC status 1/2 as often as the wireless status.
				try
				{
					NFCVInventory inventory = hostRampi.racomNfc.link.inventory();
					if (inventory == null)
					{
						System.out.println("Null reply");
					}
					else
					{
						final NFCVErrorCode nfcStatus = inventory.getStatus();
						if (nfcStatus.equals(NFCVErrorCode.ANSWER_OK))
						{
							// Only a reply with DSFID 255 and 15 data bytes counts as a tag;
							// foundUid fires only when its UID differs from the current one, while
							// RacomTransferBase's UID is set on every matching poll.
							if (inventory.getDsfid() == 255 && inventory.getData().length == 15)
							{
								if(!inventory.getUid().equals(rampi.getCurrentUid())){
										System.out.println("NFC: Found Device: " + inventory.getUid());
										RAMPI.ioLog.getOut().println("NFC: Found Device: " + inventory.getUid());
										hostRampi.foundUid(inventory);
								}
								RacomTransferBase.setNfcUid(inventory.getUid());
							}
						}
						else if (nfcStatus.equals(NFCVErrorCode.ERROR_NOTAGORWAIT) || nfcStatus.equals(NFCVErrorCode.ERROR_FRAMESTART))
						{
							// A lost tag is reported only while a UID is still held, so it is
							// handled once.
							if (rampi.getCurrentUid() != null)
							{
								RAMPI.ioLog.getErr().println(nfcStatus.getDescription());
								if (hostRampi.racomNfc != null)
								{
									System.out.println("NFC: Lost");
								}
								RacomTransferBase.setNfcUid(null);
								rampi.lostUid();
							}
						}
						else if (nfcStatus.equals(NFCVErrorCode.ERROR_PROTOCOL) || nfcStatus.equals(NFCVErrorCode.ERROR_NOTAGTIMEOUT))
						{
							if (hostRampi.racomNfc != null)
							{
								System.out.println("NFC: Lost with error");
							}
							RacomTransferBase.setNfcUid(null);
							RAMPI.ioLog.getErr().println("Error " + nfcStatus.toString());
							try
							{
								System.out.println("RESTART RAMPI");
								rampi.restartRampi();
							}
							catch (final IOException ignored)
							{
							}
							// An interruption of this sleep is caught by the generic handler
							// below, which clears the UID.
							Thread.sleep(500);
							rampi.connect();
						}
						else
						{
							RacomTransferBase.setNfcUid(null);
							System.out.println("Status: " + nfcStatus.toString());
						}
					}
				}
				catch (RacomIoException e)
				{
					RacomTransferBase.setNfcUid(null);
					RAMPI.ioLog.getErr().println("NFC: " + e.getMessage());
				}
				catch (Exception exception)
				{
					RacomTransferBase.setNfcUid(null);
					exception.printStackTrace();
					RAMPI.ioLog.getErr().println(exception);
				}
			}
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				Exceptions.printStackTrace(e);
			}
		}
		catch (Exception exception)
		{
			RAMPI.ioLog.getErr().println("Reading Error - " + exception.getMessage());
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				Exceptions.printStackTrace(e);
			}
		}
		// The flag is flipped after both normal and failed runs.
		RAMPI.nfcRead = !RAMPI.nfcRead;
	}

}
