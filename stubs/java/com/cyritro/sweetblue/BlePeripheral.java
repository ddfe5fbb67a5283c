// Stand-in for the radio under the BLE library (SweetBlue): there is no Bluetooth here, so a
// detector stand-in in the same process implements this and advertises itself through
// PeripheralRegistry. Scans see its advertisement; connections, GATT reads, writes and
// notifications of a BleDevice reach it. Every call comes on the library's update thread.
package com.cyritro.sweetblue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface BlePeripheral
{
	/** The phone's side of one connection, handed over in onConnect. */
	interface Central
	{
		/** Sends a notification (or indication) of the characteristic's new value, if the phone enabled it. */
		void notify(UUID service, UUID characteristic, byte[] value);

		/** Drops the link from the peripheral's side. */
		void disconnect();
	}

	String getName();

	/** "AA:BB:CC:DD:EE:FF". */
	String getMacAddress();

	List<UUID> getAdvertisedServices();

	Map<UUID, byte[]> getServiceData();

	/** Signal strength as the phone sees it, in dBm. */
	int getRssi();

	/** A phone connects; false refuses the connection. */
	boolean onConnect(Central central);

	/** The link is gone, from either side. */
	void onDisconnect();

	/**
	 * The phone reads a characteristic; null fails the read. service is null when the phone names
	 * only the characteristic.
	 */
	byte[] onRead(UUID service, UUID characteristic);

	/** The phone writes a characteristic; false fails the write. service may be null as in onRead. */
	boolean onWrite(UUID service, UUID characteristic, byte[] value);
}
