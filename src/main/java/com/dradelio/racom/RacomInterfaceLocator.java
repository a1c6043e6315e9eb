package com.dradelio.racom;

import com.dradelio.raapi.RacomInterface;

import org.openide.util.Lookup;

public final class RacomInterfaceLocator
{
	private static RacomInterface instance = null;

	/**
	 * Looks up the RacomInterface from the default lookup and caches it once found.
	 *
	 * @return The RaComm API
	 */
	public static RacomInterface getInstance()
	{
		// Not synchronised; concurrent first calls may each look up, and a null result is retried
		// on the next call.
		if (instance == null)
		{
			instance = Lookup.getDefault().lookup(RacomInterface.class);
		}
		return instance;
	}
}
