/*
 * Drives a USB HID adapter that carries both an NFC link and a wireless control link, on top of
 * RawDevice's connect and disconnect cycle. Connecting opens the HID connector, starts a poll
 * task, checks the house id and selects the NFC protocol. Wireless commands are translated in
 * sendCommand and passed to racomWireless.sendConfigAndConfirm, NFC EEPROM access goes through
 * racomNfc, and the adapter's own EEPROM and version are reached with txRx on the EEPROM report
 * type. A static ReentrantLock, lockReaders, serialises the NFC transfers, EEPROM access, wireless
 * uploads and firmware upgrades, and the poll timer and log window are also static, so every
 * instance shares them.
 */
package com.dradelio.racom;

import com.dradelio.action.ActionHandler;
import com.dradelio.action.ActionSource;
import com.dradelio.action.RAction;
import com.dradelio.nfc.NFCVInventory;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceCommandsTxCount;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.NFCDevice;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.structures.DeviceAddress;
import com.dradelio.raapi.structures.NfcDeviceAddress;
import com.dradelio.raapi.structures.NfcDeviceInfo;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.raapi.structures.RacomWirelessIn;
import com.dradelio.raapi.structures.UpgradeableControlDevice;
import com.dradelio.util.Raw;
import com.dradelio.util.Versions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;

/**
 * Adds transmit-count, NFC and firmware-upgrade roles to RawDevice. Console commands typed by the
 * user are parsed in handleUserInput.
 */
public class RAMPI extends RawDevice implements ControlDeviceCommandsTxCount, ControlDeviceNfc, UpgradeableControlDevice
{
	/**
	 * HID report types: outgoing types are 1 to 3 and the matching incoming types are 7 to 9.
	 * Responses from txRx carry the incoming type in element 0, which the EEPROM methods check
	 * against HID_TYPE_EEPROM_IN.
	 */
	private static final int HID_TYPE_NFC_OUT = 1;
	
	public static final byte HID_TYPE_RACOM_OUT = 2;

	public static final byte HID_TYPE_EEPROM_OUT = 3;
	
	public static final byte HID_TYPE_NFC_IN = 7;
	
	public static final byte HID_TYPE_RACOM_IN = 8;

	public static final byte HID_TYPE_EEPROM_IN = 9;
	
	/**
	 * Looked up once, on the first connectCore. It stays null when no provider is registered, so
	 * every use is guarded.
	 */
	private RAIOProvider raioProvider;
	
	/**
	 * Created on the first connect and shared by all instances. Methods that print assume
	 * connectCore has already run.
	 */
	static RaInputOutput ioLog;
	
	/**
	 * One poll timer for the whole class. connectCore cancels any earlier timer before it
	 * schedules a new one, so only one poll task runs.
	 */
	private static Timer timer = null;

	final RacomTransferBase racomNfc;

	final RacomWirelessLink racomWireless;

	/**
	 * Static, so all instances and threads share one lock. connectCore and disconnectCore replace
	 * it with a new lock when unlocking fails.
	 */
	static ReentrantLock lockReaders = new ReentrantLock();
	/**
	 * Field initialisers run before the constructor body, so hidTalk exists before the two
	 * transfer objects are built around this.
	 */
	final HidConnector hidTalk = new RampiHidConnector(this);
	
	static boolean nfcRead = false;
	
	/**
	 * Both transfer objects keep this device so they can reach txRx and the log.
	 */
	public RAMPI()
	{
		racomNfc		= new RampiTransferCallback(this);
		racomWireless	= new RampiTransfer(this);
	}

	/**
	 * Sends a HID packet and returns the response prefixed with its command byte, or null when there is none.
	 */
	final byte[] txRx(byte type, byte[] data, int timeoutMs) throws IOException
	{
		try
		{
			// Every exchange starts with a 10 ms pause. An interrupt only ends the pause early and
			// is swallowed.
			Thread.sleep(10);
		}
		catch (InterruptedException ex)
		{
		}
		// A closed connector yields null rather than an exception, so callers treat it the same as
		// no response.
		if (!hidTalk.isOpen())
		{
			return null;
		}
		HidResponse ret;
		try
		{
			ret = hidTalk.sendAndRead(type, data, timeoutMs);
		}
		catch (IOException e)
		{
			// Disconnecting before rethrowing means later calls find the connector closed and get
			// null.
			disconnect();
			ioLog.getErr().println("Error communicating with RAMPI.");
			ioLog.getErr().println(e);
			throw e;
		}
		if (ret == null)
		{
			return null;
		}
		// Any non-null response marks the device available, including an empty one that then
		// returns null.
		setAvailable(true);
		int length = ret.length;
		if (length == 0)
		{
			return null;
		}
		// For example, command 8 with three data bytes gives the four-element array {8, d0, d1,
		// d2}.
		byte[] fullRet = new byte[length + 1];
		fullRet[0] = ret.command;
		System.arraycopy(ret.data, 0, fullRet, 1, length);
		return fullRet;
	}
	
	// USB vendor id
	public static List getVidStatic()
	{
		return Collections.singletonList((short) 0x4d8);
	}

	// USB product id
	public static List getPidStatic()
	{
		return Collections.singletonList((short) 0xf30d);
	}

	@Override
	public boolean isAvailable()
	{
		return super.isAvailable();
	}

	@Override
	protected boolean connectCore()
	{
		try
		{
			// Releases one hold if this thread still owns the lock from an earlier session. If the
			// unlock fails, a fresh lock is used instead.
			if (lockReaders.isHeldByCurrentThread())
			{
				lockReaders.unlock();
			}
		}
		catch (IllegalMonitorStateException ex)
		{
			lockReaders = new ReentrantLock();
		}
		if (raioProvider == null)
		{
			raioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
		}
		// The first connect creates the log and opens its output window with an input callback, or
		// falls back to RaInputOutputImpl when there is no provider. Later connects only reopen
		// the window if it was closed.
		if (ioLog == null)
		{
			if (raioProvider != null)
			{
				ioLog = raioProvider.getIO("RAMPI", false);
				RampiInputCallback inputCallback = new RampiInputCallback(this);
				raioProvider.runOutputWindow(ioLog, inputCallback);
			}
			else
			{
				ioLog = new RaInputOutputImpl();
			}
		}
		else
		{
			if (raioProvider != null)
			{
				raioProvider.openIfClosed("RAMPI", ioLog);
			}
		}
		if (!hidTalk.open())
		{
			//Device does not respond to connection. Nothing to feed back to the user.
			return false;
		}
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		// The first poll runs after 600 ms and then every 250 ms.
		timer = new Timer();
		timer.schedule(new RampiPollTask(this, this), 600, 250);
		checkHouseId();
		try
		{
			// A failed protocol selection is printed, but the connection is still reported as
			// made.
			racomNfc.selectProtocol();
		}
		catch (RacomIoException ex)
		{
			Exceptions.printStackTrace(ex);
		}
		return true;
	}

	/**
	 * Reads 10 bytes at NFC EEPROM address 0x20 to get versions and a translated type. It then
	 * creates the first registered Device whose isType matches that type, reads its
	 * "DeviceAddress" EEPROM region, and prints the decoded address. Each failure prints a message
	 * and returns early, which skips the closing separator line.
	 */
	private void nfcInfoInput()
	{
		AtomicBoolean cancel = new AtomicBoolean(false);
		final PrintWriter out = ioLog.getOut();
		out.println("---------------------------------");
		try
		{
			byte[] rawDeviceInfo = readNfcEeprom(0x20, 10, cancel);
			NfcDeviceInfo deviceInfo = new NfcDeviceInfo();
			deviceInfo.setData(rawDeviceInfo);
			out.println(String.format("NFC Bootloader Version %d.%d.%d",
									  deviceInfo.getBlVersionMaj(), deviceInfo.getBlVersionMin(), deviceInfo.getBlVersionRev()));
			out.println(String.format("NFC Device Version %d.%d.%d",
									  deviceInfo.getVersionMaj(), deviceInfo.getVersionMin(), deviceInfo.getVersionRev()));
			out.println(String.format("NFC Device Type %d, SubType %d, Translated %S",
									  deviceInfo.getDeviceType(), deviceInfo.getDeviceSubType(), deviceInfo.getTranslatedType()));

			try
			{
				String translatedType = deviceInfo.getTranslatedType();
				Class deviceClass = null;
				Collection lookupAll = Lookup.getDefault().lookupAll(Device.class);
				for (Object o : lookupAll)
				{
					Device d = (Device) o;
					if (d.isType(translatedType))
					{
						deviceClass = d.getClass();
						break;
					}
				}
				if (deviceClass == null)
				{
					out.println("Device Class not found for " + translatedType + " (Please check for updates)");
					return;
				}
				Device createdDevice;
				try
				{
					// newInstance needs an accessible no-argument constructor. The two failure
					// kinds are told apart only by #1 and #2 in the message.
					createdDevice = (Device) deviceClass.newInstance();
				}
				catch (InstantiationException ex1)
				{
					out.println("Failed to create device #1 class for " + translatedType);
					return;
				}
				catch (IllegalAccessException ex1)
				{
					out.println("Failed to create device #2 class for " + translatedType);
					return;
				}
				out.println("NFC Device Name " + createdDevice.getDisplayType());
				TransferLocation deviceAddressEeprom = createdDevice.getEPROMloc("DeviceAddress");
				if (deviceAddressEeprom == null)
				{
					out.println(createdDevice.getDisplayType() + " does not have DeviceAddress Eeprom");
					return;
				}

				Class dataClass = deviceAddressEeprom.getDataClass();
				DeviceAddress deviceAddress;
				try
				{
					deviceAddress = (DeviceAddress) dataClass.newInstance();
				}
				catch (InstantiationException ex)
				{
					out.println("Failed to create DeviceAddress #1 for " + createdDevice.getDisplayType());
					return;
				}
				catch (IllegalAccessException ex)
				{
					out.println("Failed to create DeviceAddress #2 for " + createdDevice.getDisplayType());
					return;
				}

				// Reads exactly the region that the device class declares for its address
				// structure.
				byte[] deviceInformation = readNfcEeprom(deviceAddressEeprom.getAddress(), deviceAddressEeprom.getLength(), new AtomicBoolean(false));
				if (deviceAddress instanceof RaStructure)
				{
					((RaStructure) deviceAddress).setData(deviceInformation);
				}
				else
				{
					out.println("Failed to create structure");
					return;
				}

				out.println("NFC Device Serial UID " + getCurrentUid());
				if (deviceAddress instanceof NfcDeviceAddress)
				{
					out.println("NFC Device UID " + ((NfcDeviceAddress) deviceAddress).getUid());
				}
				out.println("NFC Device EHouse " + deviceAddress.getExtendedHouse());
				out.println("NFC Device House " + deviceAddress.getHouse());
				out.println("NFC Device Room " + deviceAddress.getRoom());
				out.println("NFC Device Channel " + deviceAddress.getChannel());
			}
			catch (TransferFailException ex1)
			{
				// This catch has no return, so a failure after the info read still prints the
				// closing separator.
				out.println("Not Found #3");
			}
		}
		catch (TransferFailException ex)
		{
			out.println("Not Found");
			return;
		}
		out.println("---------------------------------");
	}

	private void versionInput() throws IOException
	{
		final PrintWriter out = ioLog.getOut();
		out.println("RAMPI Version: " + Versions.stringFormat(getCommsVersion()));
	}
	
	
	
	/**
	 * An empty line prints the adapter version. "restart", "send", "write", "writehouse" and the
	 * nfc/info words are matched without regard to case, but "arcb" and "tune" must be lower case.
	 * Parse errors, missing fields and unknown commands all end in the usage text.
	 */
	final void handleUserInput(String input)
	{
		try
		{
			if (input.equalsIgnoreCase(""))
			{
				versionInput();
				return;
			}
			if (input.equalsIgnoreCase("restart"))
			{
				restartRampi();
				disconnect();
				return;
			}
			if (input.startsWith("arcb") || input.startsWith("tune"))
			{
				try
				{
					// Spaces and commas are removed and the next two characters are read as hex
					// digits. For example, "arcb 3,7" becomes "arcb37", giving a mod index of 3
					// and a receive gain of 7.
					input = input.replaceAll(" |,", "");
					int mod_index = Integer.valueOf(input.substring(4, 5), 16);
					int rec_gain = Integer.valueOf(input.substring(5, 6), 16);
					// The sequence selects the protocol, writes the register index, reads the
					// current value, writes the new value and reads it back, logging each reply.
					racomNfc.selectProtocol();
					racomNfc.logMessage("Write the ARC_B register index at 0x01");
					racomNfc.logMessage(Raw.ByteArrayTohexString(racomNfc.sendCommand(RacomCommand.WR_REG, new byte[]{})));
					racomNfc.logMessage("Read the ARC_B register value");
					byte[] rawIn = racomNfc.sendCommand(RacomCommand.RD_REG, new byte[]{});
					// Element 2 of the reply holds the mod index in its high nibble and the
					// receive gain in its low nibble.
					racomNfc.logMessage(String.format("Mod Index %02X Rec Gain %02X Raw %s", (rawIn[2] >> 4) & 0x0f, (rawIn[2] & 0x0f),
													  Raw.ByteArrayTohexString(rawIn)));
					// Packs the two nibbles, so mod 3 and gain 7 give 0x37.
					int v = ((mod_index << 4) & 0xf0) + (rec_gain & 0x0f);
					racomNfc.logMessage(String.format("", v));
					byte[] data = new byte[]
					{
						0x68, 0x01, 0x01, (byte) v
					};
					racomNfc.logMessage(Raw.ByteArrayTohexString(racomNfc.sendCommand(RacomCommand.WR_REG, data)));
					racomNfc.logMessage("Write the ARC_B register index at 0x01");
					racomNfc.logMessage(Raw.ByteArrayTohexString(racomNfc.sendCommand(RacomCommand.WR_REG, new byte[]{})));
					racomNfc.logMessage("Read the ARC_B register value");
					rawIn = racomNfc.sendCommand(RacomCommand.RD_REG, new byte[]{});
					racomNfc.logMessage(String.format("Mod Index %02X Rec Gain %02X Raw %s", (rawIn[2] >> 4) & 0x0f, (rawIn[2] & 0x0f),
													  Raw.ByteArrayTohexString(rawIn)));
				}
				catch (Exception ex)
				{
					ioLog.getErr().println(ex);
				}
				return;
			}
			if (input.equalsIgnoreCase("nfc") || input.equalsIgnoreCase("nfcinfo") || input.equalsIgnoreCase("info"))
			{
				nfcInfoInput();
				return;
			}
			// Splits into at most seven fields, each parsed as decimal. A missing required field
			// throws an index exception, which leads to the usage text.
			String[] arr = input.split(",", 7);
			boolean send = arr[0].equalsIgnoreCase("send");
			boolean write = arr[0].equalsIgnoreCase("write");
			boolean writeHouse = arr[0].equalsIgnoreCase("writehouse");
			if (send)
			{
				int room = Integer.parseInt(arr[1]);
				int channel = Integer.parseInt(arr[2]);
				int instruction = Integer.parseInt(arr[3]);
				// 11 is the instruction that the write branch and uploadWirelessEEProm send with
				// an address, so it is refused here.
				if (instruction == 11)
				{
					ioLog.getErr().println("Must use write command not command 11");
					return;
				}
				int value = 0;
				if (arr.length > 4)
				{
					value = Integer.parseInt(arr[4]);

				}
				int subValue = 0;
				if (arr.length > 5)
				{
					subValue = Integer.parseInt(arr[5]);
				}
				// value and subValue are cut to bytes. A retry of 0 makes sendCommand use its
				// default of 5.
				sendCommand(room, channel, instruction, new byte[]
						{
							(byte) value, (byte) subValue
						}, 0);
				return;
			}
			if (write || writeHouse)
			{
				int room = Integer.parseInt(arr[1]);
				// Room 0 can be written only through writehouse.
				if (room == 0 && !writeHouse)
				{
					ioLog.getErr().println("Writing room 0 disallowed");
					return;
				}
				int channel = Integer.parseInt(arr[2]);
				int address = Integer.parseInt(arr[3]);
				int data = Integer.parseInt(arr[4]);
				// Sends instruction 11 with the data byte and then the address, using one retry.
				racomWireless.sendConfigAndConfirm(room, channel, 11, data, address, 1);
				String str = String.format("SEND Room:%d Channel:%d Write Address:%d Data: %d", room, channel, address, data);
				ioLog.getOut().println(str);
				if (raioProvider != null)
				{
					raioProvider.setStatusLineText(str);
				}
				return;
			}
			// Unknown words reach the shared usage text through this exception.
			throw new Exception();
		}
		catch (Exception ex)
		{
			ioLog.getErr().println("---------------------------------");
			ioLog.getErr().println("Invalid Command: " + ex.toString());
			ioLog.getErr().println("Format: send,room,channel,instruction,data,subdata");
			ioLog.getErr().println("Format: write,room,channel,address,data");
			ioLog.getErr().println("Note: Must be in decimal");
			ioLog.getErr().println("---------------------------------");
		}
	}

	@Override
	protected boolean disconnectCore()
	{
		try
		{
			if (lockReaders.isHeldByCurrentThread())
			{
				lockReaders.unlock();
			}
		}
		catch (IllegalMonitorStateException ex)
		{
			lockReaders = new ReentrantLock();
		}
		// Closing the connector makes txRx return null and the NFC methods throw until the next
		// connect.
		hidTalk.close();
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		return true;
	}

	@Override
	public boolean isCapable(ControlDeviceAbility capability)
	{
		// Exactly these five abilities are reported. Every other ability gets false.
		if (ControlDeviceAbility.SEND_NFC.equals(capability)
				|| ControlDeviceAbility.SEND_COMMAND.equals(capability)
				|| ControlDeviceAbility.RECIEVE_WIRELESS.equals(capability)
				|| ControlDeviceAbility.DOWNLOAD.equals(capability)
				|| ControlDeviceAbility.PRIMARY.equals(capability))
		{
			return true;
		}
		return false;
	}

	@Override
	public NFCDevice checkNFC(Device candidateProspect) throws TransferFailException
	{
		return RacomTransferBase.toNfcDevice(candidateProspect);
	}

	/**
	 * True only for an NFC-capable NFCDevice that already has a UID.
	 */
	public boolean useNfc(Device d)
	{
		if (!d.isCapable(Ability.NFC))
		{
			return false;
		}
		if (d instanceof NFCDevice == false)
		{
			return false;
		}
		NFCDevice n = (NFCDevice) d;
		if (n.getNfcUid() == null)
		{
			return false;
		}
		return true;
	}

	@Override
	public byte[] readNfcEeprom(int address, int length, AtomicBoolean cancel) throws TransferFailException
	{
		// Unlike txRx, a closed connector is reported as an exception here.
		if (!hidTalk.isOpen())
		{
			throw new TransferFailException(null, "No physical NFC Wand");
		}
		byte[] read = null;
		try
		{
			// The shared lock keeps NFC block reads from interleaving with other transfers on the
			// adapter.
			lockReaders.lock();
			read = racomNfc.readBlocks(address, length);
		}
		catch (IOException e)
		{
			throw new TransferFailException(null, "Read NFC EEProm Fail", e);
		}
		finally
		{
			lockReaders.unlock();
		}
		return read;
	}

	@Override
	public boolean putNfcEeprom(int address, byte[] buf, int len, AtomicBoolean cancelWriting) throws TransferFailException
	{
		if (!hidTalk.isOpen())
		{
			throw new TransferFailException(null, "No physical NFC Wand");
		}
		boolean success = false;
		try
		{
			lockReaders.lock();
			success = racomNfc.writeBlocks(address, buf, len, cancelWriting);
		}
		catch (IOException e)
		{
			// Keeps the underlying message when there is one, so the caller sees the specific
			// cause.
			if (e.getMessage() != null)
			{
				throw new TransferFailException(null, e.getMessage(), e);
			}
			throw new TransferFailException(null, "Put NFC Eeprom Fail", e);
		}
		finally
		{
			lockReaders.unlock();
		}
		return success;
	}

	/**
	 * Hands the found tag to the Swing event thread, so listeners run there rather than on the
	 * poll thread.
	 */
	final void foundUid(final NFCVInventory uid)
	{
		SwingUtilities.invokeLater(new RampiFoundRunnable(this, uid));
	}

	final void lostUid()
	{
		SwingUtilities.invokeLater(new LostDeviceNotifier(this));
	}
	
	@Override
	public String getCurrentUid()
	{
		return racomNfc.getNfcUid();
	}

	/**
	 * A null unit becomes 0 and a null house becomes 1. The frame carries house and unit in its
	 * last two bytes, and the reply must echo them. For example, house 5 and unit 2 send
	 * {2,0,0,0,0,0,5,2}, and the reply needs type 8 at index 0, 0x03 at index 1, 5 at index 7 and
	 * 2 at index 8.
	 */
	@Override
	protected void internalHouseUpdate(Integer house, Integer unit) throws IOException
	{
		if (unit == null)
		{
			unit = 0;
		}
		if (house == null)
		{
			house = 1;
		}
		byte[] ramcon = racomWireless.transceive(HID_TYPE_RACOM_OUT, new byte[]
				{0x02, 0x00, 0x00, 0x00, 0x00, 0x00, house.byteValue(), unit.byteValue()}, 1000);
		if (ramcon == null || ramcon.length < 9)
		{
			throw new IOException("House ID not set");
		}
		if (HID_TYPE_RACOM_IN != ramcon[0])
		{
			throw new IOException("Wrong Return packet #RW1");
		}
		if (ramcon[1] != (byte) 0x03)
		{
			throw new IOException("Wrong Return packet #RW2");
		}
		if (ramcon[7] != house.byteValue())
		{
			throw new IOException("Wrong Return packet #RW3");
		}
		if (ramcon[8] != unit.byteValue())
		{
			throw new IOException("Wrong Return packet #RW4");
		}
	}

	/**
	 * Maps instruction codes to wire commands. Instructions 49, 12, 52 and 9 need at least two
	 * data bytes, and 51 needs four. Only failures from sendConfigAndConfirm become false; other
	 * exceptions propagate.
	 */
	@Override
	public boolean sendCommand(int room, int channel, int instruction, byte[] data, int retry) throws IOException
	{
		checkHouseId();
		int comsCommand = -1;
		int comsData = 0;
		int comsSubData = 0;
		switch (instruction)
		{
			case 49:
			{
				// Control values 0 to 4 in data[1] map to commands 0, 3, 4, 5 and 6. Any other
				// value is sent as 49 with that value as data. For example, data {x,2} gives
				// instruction 4 with data {0,0}.
				comsCommand = -1;
				byte control = data[1];
				switch (control)
				{
					case 0:
						comsCommand = 0;
						break;
					case 1:
						comsCommand = 3;
						break;
					case 2:
						comsCommand = 4;
						break;
					case 3:
						comsCommand = 5;
						break;
					case 4:
						comsCommand = 6;
						break;
					default:
						comsCommand = 49;
						comsData = data[1];
						break;
				}
				break;
			}

			case 50:
			{
				comsCommand = -1;
				byte leds = data[0];
				// Bit 0 of data[0] chooses between command 2 (bit set) and command 1 (bit clear).
				if ((leds & 1) == 1)
				{
					comsCommand = 2;
				}
				else
				{
					comsCommand = 1;
				}
				break;
			}

			case 12:
			{
				comsCommand = 12;
				comsData = data[1] & 0xff;
				break;
			}

			case 52:
			{
				comsCommand = 12;
				comsData = data[1] & 0xff;
				break;
			}

			case 51:
			{
				comsCommand = -1;
				byte control = data[0];
				if ((control & 128) == 0)
				{
					comsCommand = 52;
					byte b = data[2];
					if ((b & 1) == 1)
					{
						comsData = data[3];
					}
					else
					{
						comsData = 0;
					}
				}
				else
				{
					comsCommand = 49;
					byte b = data[2];
					if ((b & 1) == 1)
					{
						comsData = data[1];
					}
					else
					{
						comsData = 0;
					}
				}
				break;
			}
			default:
			{
				// Codes above 15 pass through unchanged with data[0] and data[1] as data and
				// subdata. Codes 0 to 15 keep comsCommand at -1, so the instruction is unchanged
				// and the data becomes {0,0}, except for 9.
				if (instruction > 0x0f)
				{
					System.err.println(String.format("Unhandled Command %d", instruction));
					comsCommand = instruction;
					if (data != null)
					{
						if (data.length > 0)
						{
							comsData = data[0];
							if (data.length >= 2)
							{
								comsSubData = data[1];
							}
						}
					}
				}
			}
		}
		if (comsCommand != -1)
		{
			instruction = comsCommand & 0xff;
		}
		// Instruction 9 is an envelope. data[0] becomes the instruction, and data[1] and data[2]
		// (or 0) become data and subdata. For example, {20,7} sends instruction 20 with data
		// {7,0}. No translated command equals 9.
		if (instruction == 0x09)
		{
			instruction = data[0] & 0xff;
			data = new byte[]
			{
				data[1], (data.length > 2 ? data[2] : (byte) 0)
			};
		}
		else
		{
			data = new byte[]
			{
				(byte) comsData, (byte) comsSubData
			};
		}

		// Out-of-range retries fall back to 5. For example, 0 and 7 become 5, while 3 stays 3.
		if (retry <= 0 || retry > 5)
		{
			retry = 5;
		}

		try
		{
			racomWireless.sendConfigAndConfirm(room, channel, instruction, data[0], data[1], retry);
			String str = String.format("Send Room:%d Channel:%d Instruction:%d Data:%d SubData:%d", room, channel, instruction, data[0] & 0xff, data[1] & 0xff);
			ioLog.getOut().println(str);
			if (raioProvider != null)
			{
				raioProvider.setStatusLineText(str);
			}
			return true;
		}
		catch (IOException e)
		{
			ioLog.getErr().println(e);
			return false;
		}
	}

	public boolean supportsTxCount()
	{
		return true;
	}

	/**
	 * data and subData are reduced to their low 8 bits as unsigned values, so 300 becomes 44 and
	 * -1 becomes 255. The retry value is passed on without the clamping that sendCommand applies.
	 */
	public boolean sendSubCommand(int room, int channel, int instruction, int data, int subData, int retry) throws IOException
	{
		boolean result = racomWireless.sendConfigAndConfirm(room, channel, instruction, ((byte) data) & 0xff, ((byte) subData) & 0xff, retry);
		String str = String.format("Send Room:%d Channel:%d Subcommand:%d Data:%d SubData:%d", room, channel, instruction, ((byte) data) & 0xff, ((byte) subData) & 0xff);
		ioLog.getOut().println(str);
		if (raioProvider != null)
		{
			raioProvider.setStatusLineText(str);
		}
		return result;
	}

	@Override
	public boolean sendSubCommand(int room, int channel, int instruction, int data, int subData) throws IOException
	{
		return sendSubCommand(room, channel, instruction, data, subData, 5);
	}

	/**
	 * Room must be 0 to 255 and channel 0 to 15. Each byte is written with instruction 11 and the
	 * low 8 bits of its address, so offset 250 plus index 10 writes address 4. A set cancel flag
	 * stops the upload before the next byte.
	 */
	@Override
	public boolean uploadWirelessEEProm(int room, int channel, int offset, byte[] data, AtomicBoolean cancel) throws IOException
	{
		if (data == null)
		{
			throw new IOException("No Data To Upload #M1");
		}
		if (room > 255)
		{
			throw new IOException("Room must be less than 256");
		}
		if (room < 0)
		{
			throw new IOException("Room must be at least 0");
		}

		if (channel > 15)
		{
			throw new IOException("Channel must be less than 16");
		}
		if (channel < 0)
		{
			throw new IOException("Channel must be at least 0");
		}
		
		final int size = data.length;
		try
		{
			lockReaders.lock();
			boolean firstRun = true;
			// Multi-byte uploads are sent twice; progress advances on even bytes in the first pass and odd bytes in the second
			for (int extendedPass = 0; extendedPass < (size > 1 ? 2 : 1); extendedPass++)
			{
				for (int i = 0; i < size; i++)
				{
					int address = offset + i;

					byte value = data[i];

					if (cancel != null)
					{
						if (cancel.get())
						{
							throw new IOException("Wireless upload failed #M3");
						}
					}
					// Single-byte uploads get three retries, because they have no second pass.
					if (!racomWireless.sendConfigAndConfirm(room, channel, 11, value, address & 0xff, size > 1 ? 1 : 3))
					{
						throw new IOException("Wireless Upload Failed #M4");
					}
					try
					{
						// Waits 200 ms after every byte.
						Thread.sleep(200);
					}
					catch (InterruptedException ex)
					{
					}
					// Counts each index once across the passes. With 4 bytes, pass 0 counts
					// indexes 0 and 2 and pass 1 counts 1 and 3, giving 4 steps on the shared
					// Racom.currentProgress. A single byte is counted once, in its only pass.
					if ((firstRun ^ ((i & 1) == 1))
							&& progress != null)
					{
						Racom.currentProgress++;
						try
						{
							progress.progress(Racom.currentProgress);
						}
						catch (IllegalArgumentException ex)
						{
							System.err.println(ex);
						}
					}
				}
				firstRun = false;
			}
			
			{
				String str = String.format("Send Room:%d Channel:%d Write Address:%d Data: %S",
										   room, channel, offset, Raw.ByteArrayTohexString(data, size, 0));
				ioLog.getOut().println(str);
				if (raioProvider != null)
				{
					raioProvider.setStatusLineText(str);
				}
			}
			return true;
		}
		finally
		{
			try
			{
				// The unlock error is swallowed, so the outcome of the upload is what reaches the
				// caller.
				lockReaders.unlock();
			}
			catch (IllegalMonitorStateException ex)
			{
			}
		}
	}

	public void handleRecieveData(RacomWirelessIn racomWirelessIn)
	{
		boolean isNewWord = racomWirelessIn.isNewWord();
		// Frames that are not new words are dropped, so a repeated frame triggers neither an
		// action nor a log line.
		if (false == isNewWord)
		{
			return;
		}
		RAction action = ActionHandler.handleData(racomWirelessIn.getRoom(), racomWirelessIn.getChannel(), racomWirelessIn.getPayload(), ActionSource.WIRELESS);
		// Each new frame gets its own thread, so a slow action does not hold up the caller.
		ActionDispatchThread thread = new ActionDispatchThread(this, action);
		// Dispatch the thread to run the command issued by the action.
		thread.start();
		final String status = racomWirelessIn.getStatus();
		if (status != null)
		{
			if (isNewWord)
			{
				ioLog.getOut().println("Recv: " + status);
			}
			if (raioProvider != null)
			{
				raioProvider.setStatusLineText(status);
			}
		}
		else
		{
			ioLog.getOut().print("Invalid status ");
		}
	}

	/**
	 * A send error has already disconnected the device inside txRx, so it returns quietly. No
	 * reply within 100 ms is taken as a restart and disconnects. Any reply means the device kept
	 * running, which throws.
	 */
	public void restartRampi() throws IOException
	{
		byte[] buf = new byte[3];
		buf[0] = -2;
		buf[1] = 0x55;
		buf[2] = (byte) 0xaa;
		byte[] ret = null;
		try
		{
			ret = txRx(HID_TYPE_RACOM_OUT, buf, 100);
		}
		catch (IOException ex)
		{
			return;
		}
		if (ret == null)
		{
			disconnect();
			return;
		}
		throw new IOException("Device did not restart");
	}

	/**
	 * Sends the stream in chunks of up to 32 bytes, advancing the address by each chunk's length.
	 * For example, 40 bytes at 0x0120 send {2,0x20,0x01,32,...} and then {2,0x40,0x01,8,...}. Only
	 * the reply type is checked, and progress advances by bytes written.
	 */
	public void putInternalEEProm(int startAddress, ByteArrayInputStream stream) throws IOException
	{
		// Write packet: command 0x02, 16-bit little-endian address, length, then the payload
		try
		{
			lockReaders.lock();
			int len;
			byte[] buf = new byte[32];
			// ByteArrayInputStream.read returns -1 at the end, which ends the loop.
			while ((len = stream.read(buf)) > 0)
			{
				byte[] eepromBuffer = new byte[len + 4];
				eepromBuffer[0] = 0x02;
				eepromBuffer[1] = (byte) startAddress;
				eepromBuffer[2] = (byte) (startAddress >> 8);
				startAddress += len;
				eepromBuffer[3] = (byte) len;
				System.arraycopy(buf, 0, eepromBuffer, 4, len);
				byte[] data = txRx(HID_TYPE_EEPROM_OUT, eepromBuffer, 500);
				if (null == data)
				{
					throw new RacomIoException("No Write Response");
				}
				if (data[0] != HID_TYPE_EEPROM_IN)
				{
					throw new RacomIoException("WRITE FAILED");
				}
				if (progress != null)
				{
					Racom.currentProgress += len;
					progress.progress(Racom.currentProgress);
				}
			}
		}
		catch (RacomIoException ex)
		{
			// Only RacomIoException is wrapped here. IOExceptions from txRx pass through
			// unchanged.
			throw new IOException(ex);
		}
		finally
		{
			lockReaders.unlock();
		}
	}

	/**
	 * Reads at most 32 bytes in one exchange. The reply must echo the command, address and length
	 * in elements 1 to 4, and the data starts at element 5.
	 */
	public byte[] readInternalEEProm(int startAddress, int length) throws IOException
	{
		if (length > 32)
		{
			throw new IOException("Maximum length 32");
		}
		try
		{
			lockReaders.lock();
			// Read packet: command 0x03, 16-bit little-endian address, length
			byte[] eepromBuffer = new byte[4];
			eepromBuffer[0] = 0x03;
			eepromBuffer[1] = (byte) startAddress;
			eepromBuffer[2] = (byte) (startAddress >> 8);
			eepromBuffer[3] = (byte) length;
			byte[] data = txRx(HID_TYPE_EEPROM_OUT, eepromBuffer, 500);
			if (null == data)
			{
				throw new IOException("No Read Response");
			}
			if (data[0] != HID_TYPE_EEPROM_IN
					|| data[1] != eepromBuffer[0]
					|| data[2] != eepromBuffer[1]
					|| data[3] != eepromBuffer[2]
					|| data[4] != eepromBuffer[3])
			{
				throw new IOException("READ FAILED");
			}
			// copyOfRange pads with zeros if the reply holds fewer than length data bytes.
			return Arrays.copyOfRange(data, 5, length + 5);
		}
		finally
		{
			lockReaders.unlock();
		}
	}

	@Override
	public byte[] getCommsVersion() throws IOException
	{
		try
		{
			lockReaders.lock();
			// Single-byte version request. The reply must echo 5 in element 1, and the three
			// version bytes are taken from elements 4 to 6.
			byte[] eepromBuffer = new byte[1];
			eepromBuffer[0] = 0x05;
			byte[] data = txRx(HID_TYPE_EEPROM_OUT, eepromBuffer, 500);
			if (null == data)
			{
				throw new IOException("No return");
			}
			if (data[0] != HID_TYPE_EEPROM_IN)
			{
				throw new IOException("Wrong return");
			}
			if (data[1] != (byte) 5)
			{
				throw new IOException("Wrong return #2");
			}
			byte[] version = new byte[3];
			System.arraycopy(data, 4, version, 0, 3);
			return version;
		}
		finally
		{
			lockReaders.unlock();
		}
	}

	public void upgradeSelf(File f, AtomicBoolean cancelWriting) throws IOException
	{
		byte[] commsVersion;
		try
		{
			commsVersion = getCommsVersion();
		}
		catch (IOException ex)
		{
			throw new IOException("Failed to get version", ex);
		}
		// The adapter must already run at least version 1.0.5 before it can be upgraded.
		boolean higherThanEqualTo = Versions.isHighEnough(commsVersion, new byte[]
		{
			1, 0, 5
		});
		if (!higherThanEqualTo)
		{
			throw new IOException("This version of RAMPI can not be upgraded. (1.0.5 Required)");
		}
		FirmwareUploader firmwareTransferListener = new FirmwareTransferListener(this, this);
		upgrade(null, f, cancelWriting, firmwareTransferListener);
	}

	/**
	 * FileNotFoundException is a subclass of IOException, so a missing file also arrives as a
	 * TransferFailException.
	 */
	public void upgradeNfcDevice(final Device d, final File f, AtomicBoolean cancelWriting) throws TransferFailException, FileNotFoundException, IOException
	{
		final FirmwareUploader firmwareTransferListener = new RampiNfcTransferAdapter(this);
		try
		{
			upgrade(d, f, cancelWriting, firmwareTransferListener);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			throw new TransferFailException(null, "Upgrade Fail", ex);
		}
	}

	/**
	 * The file must begin with "##". mark and reset rewind the reader, so the uploader reads the
	 * whole file, markers included. The shared lock is held for the entire upload and is released
	 * only if this thread still owns it.
	 */
	private void upgrade(final Device d, final File f, AtomicBoolean cancelWriting, final FirmwareUploader uploader) throws IOException
	{
		lockReaders.lock();
		int readAhead = 2;
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(f));
			reader.mark(readAhead);
			if (reader.read() != '#' || reader.read() != '#')
			{
				reader.close();
				throw new IOException("Invalid Firmware File");
			}
			reader.reset();
			try
			{
				uploader.upload(reader, cancelWriting, getProgressMonitor());
			}
			finally
			{
				reader.close();
			}
		}
		finally
		{
			if (lockReaders.isHeldByCurrentThread())
			{
				lockReaders.unlock();
			}
		}
	}

	public String[] getUpgradeDeviceNames()
	{
		return new String[]
				{
					"RAMPI"
				};
	}

	public String[] getUpgradeSections()
	{
		return new String[]
				{
					"FIRMWARE"
				};
	}

	@Override
	public String getDeviceType()
	{
		return "RAMPI";
	}

	/**
	 * Returns a reversed copy and leaves the input untouched. For example, {1,2,3} gives {3,2,1}.
	 * A null input gives null.
	 */
	public static byte[] reverse(byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		byte[] out = new byte[data.length];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = data[out.length - 1 - i];
		}
		return out;
	}
}
