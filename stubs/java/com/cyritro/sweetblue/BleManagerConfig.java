// Stand-in for the BLE library's (SweetBlue's) BleManagerConfig: the manager's settings, also the
// default settings of every device it finds.
package com.cyritro.sweetblue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManagerConfig extends BleDeviceConfig
{
	/** Sees each advertisement during a scan; only those it acknowledges become discovered devices. */
	public interface ScanFilter
	{
		/** One advertisement, as a peripheral sends it. */
		final class ScanEvent
		{
			private final BlePeripheral peripheral;

			ScanEvent(BlePeripheral peripheral)
			{
				this.peripheral = peripheral;
			}

			public String name_native()
			{
				return peripheral.getName();
			}

			public String macAddress()
			{
				return peripheral.getMacAddress();
			}

			public List<UUID> advertisedServices()
			{
				return peripheral.getAdvertisedServices();
			}

			public Map<UUID, byte[]> serviceData()
			{
				return peripheral.getServiceData();
			}
		}

		/** The filter's verdict on one advertisement. */
		final class Please
		{
			final boolean acknowledged;

			private Please(boolean acknowledged)
			{
				this.acknowledged = acknowledged;
			}

			public static Please acknowledgeIf(boolean condition)
			{
				return new Please(condition);
			}
		}

		Please onEvent(ScanEvent event);
	}

	/** null acknowledges every advertisement. */
	public ScanFilter defaultScanFilter = null;
	/** Callbacks go to the main thread when true, else to the library's update thread. */
	public boolean runOnMainThread = true;

}
