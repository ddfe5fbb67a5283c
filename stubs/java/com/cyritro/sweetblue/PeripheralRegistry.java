// Stand-in for the air between phone and peripherals under the BLE library (SweetBlue): the
// peripherals that are advertising now, in this process. A detector stand-in calls advertise;
// a BleManager scan reports what is here.
package com.cyritro.sweetblue;

import java.util.ArrayList;
import java.util.List;

public final class PeripheralRegistry
{
	private static final List<BlePeripheral> advertising = new ArrayList<>();

	private PeripheralRegistry() {}

	/** Starts advertising; a running scan sees it at once. */
	public static void advertise(BlePeripheral peripheral)
	{
		synchronized (advertising)
		{
			if (!advertising.contains(peripheral)) advertising.add(peripheral);
		}
		BleManager.onAdvertised(peripheral);
	}

	/** Stops advertising; a running scan reports the device as undiscovered. */
	public static void stopAdvertising(BlePeripheral peripheral)
	{
		synchronized (advertising)
		{
			advertising.remove(peripheral);
		}
		BleManager.onWithdrawn(peripheral);
	}

	static List<BlePeripheral> advertising()
	{
		synchronized (advertising)
		{
			return new ArrayList<>(advertising);
		}
	}
}
