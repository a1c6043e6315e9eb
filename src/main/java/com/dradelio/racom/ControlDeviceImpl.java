package com.dradelio.racom;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.DBAccess;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.Lookup;

public abstract class ControlDeviceImpl implements ControlDevice
{

	protected transient ProgressHandle progress = null;
	/**
	 * Indicates the device is connected and ready to talk.
	 */
	protected AtomicBoolean connected = new AtomicBoolean(false);
	private boolean available;
	private String deviceName;
	private String deviceType;
	protected final transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * The house id the device is set to. null if unset.
	 */
	protected Integer currentHouse = null;
	protected Integer currentExtendedHouse = null;

	@Override
	public String getDeviceName()
	{
		return this.deviceName;
	}

	@Override
	public void setDeviceName(String deviceName)
	{
		String value = this.deviceName;
		this.deviceName = deviceName;
		this.propertyChangeSupport.firePropertyChange("PROP_DEVICENAME", value, deviceName);
	}

	public String getDeviceType()
	{
		return this.deviceType;
	}

	@Override
	public void setDeviceType(String deviceType)
	{
		String value = this.deviceType;
		this.deviceType = deviceType;
		this.propertyChangeSupport.firePropertyChange("PROP_DEVICETYPE", value, deviceType);
	}

	public void setProgressMonitor(ProgressHandle progress)
	{
		this.progress = progress;
	}

	public ProgressHandle getProgressMonitor()
	{
		return progress;
	}

	@Override
	public boolean isAvailable()
	{
		return this.available;
	}

	@Override
	public void setAvailable(boolean available)
	{
		boolean value = this.available;
		this.available = available;
		this.propertyChangeSupport.firePropertyChange("PROP_AVAILABLE", value, available);
	}

	public void primarySet()
	{
		this.propertyChangeSupport.firePropertyChange("PROP_PRIMARY", false, true);
	}

	@Override
	public final boolean connect()
	{
		// The subclass result is mirrored into the connected flag, firing PROP_CONNECTED when it
		// changes.
		boolean connected = connectCore();
		setConnected(connected);
		return connected;
	}

	protected abstract boolean connectCore();

	protected abstract boolean disconnectCore();

	@Override
	public final boolean disconnect()
	{
		boolean disconnected = disconnectCore();
		// The flag is cleared even if disconnectCore reports failure.
		setConnected(false);
		return disconnected;
	}

	@Override
	public String toString()
	{
		return getDeviceName();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertyChangeSupport.removePropertyChangeListener(listener);
	}

	@Override
	public boolean isConnected()
	{
		return connected.get();
	}

	/**
	 * Implements the field setter for connected. as well as the property change
	 * event.
	 */
	public void setConnected(boolean connected)
	{
		// getAndSet gives the old value atomically; PropertyChangeSupport fires no event when old
		// and new are equal.
		boolean old = this.connected.getAndSet(connected);
		this.propertyChangeSupport.firePropertyChange("PROP_CONNECTED", old, connected);
	}

	/**
	 * Driver specific call to tell the device it's house ID has changed.
	 *
	 * @throws IOException Causes the current house IDs to be cleared
	 */
	protected abstract void internalHouseUpdate(Integer houseId, Integer extended) throws IOException;

	/**
	 * Sets the current house id the device is set to. A null house, or a failed
	 * driver update, clears both ids.
	 */
	public void setHouseID(Integer houseId, Integer extended)
	{
		// A null house clears the extended id too, whatever extended is.
		if (houseId == null)
		{
			currentHouse = null;
			currentExtendedHouse = null;
		}
		else
		{
			try
			{
				// Ids are stored only after the driver accepts them, so the fields never claim a
				// house the device did not take.
				internalHouseUpdate(houseId, extended);
				currentHouse = houseId;
				currentExtendedHouse = extended;
			}
			catch (IOException exc)
			{
				// A failed driver update leaves the device with no known house rather than a stale
				// one.
				currentHouse = null;
				currentExtendedHouse = null;
			}
		}
	}

	/**
	 * When the Application has a house, sets the house ID if it differs from the
	 * current one.
	 */
	public void checkHouseId()
	{
		DBAccess dbAccess = Lookup.getDefault().lookup(DBAccess.class);
		if (dbAccess != null && dbAccess.getHouse() != null)
		{
			// Any null current id or mismatch with the database house triggers a resend of both
			// ids.
			if (currentHouse == null || currentExtendedHouse == null || !currentHouse.equals(dbAccess.getHouse().getHouseId()) || !currentExtendedHouse.equals(dbAccess.getHouse().getExtendedHouseId()))
			{
				setHouseID(dbAccess.getHouse().getHouseId(), dbAccess.getHouse().getExtendedHouseId());
				return;
			}
			// When both ids already match, or with no database or no house, nothing changes.
		}
	}

}
