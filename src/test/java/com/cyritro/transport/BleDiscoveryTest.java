package com.cyritro.transport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyritro.sweetblue.BlePeripheral;
import com.cyritro.sweetblue.PeripheralRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A detector advertised over the BLE stand-in reaches DeviceManager's discovery listener; other peripherals are filtered out. */
@RunWith(RobolectricTestRunner.class)
public class BleDiscoveryTest
{
	private static final UUID SERVICE = UUID.fromString("47495078-0001-491E-B9A4-F85CD01C3698");

	/** Advertises only; it refuses connections. */
	private static final class Advertiser implements BlePeripheral
	{
		final String name;
		final UUID service;
		final Map<UUID, byte[]> serviceData;

		Advertiser(String name, UUID service, byte[] id)
		{
			this.name = name;
			this.service = service;
			this.serviceData = id == null ? Collections.<UUID, byte[]>emptyMap() : Collections.singletonMap(SERVICE, id);
		}

		@Override public String getName() { return name; }
		@Override public String getMacAddress() { return "02:00:00:00:00:0" + name.length(); }
		@Override public List<UUID> getAdvertisedServices() { return Collections.singletonList(service); }
		@Override public Map<UUID, byte[]> getServiceData() { return serviceData; }
		@Override public int getRssi() { return -60; }
		@Override public boolean onConnect(Central central) { return false; }
		@Override public void onDisconnect() {}
		@Override public byte[] onRead(UUID service, UUID characteristic) { return null; }
		@Override public boolean onWrite(UUID service, UUID characteristic, byte[] value) { return false; }
	}

	@Test
	public void advertisedDetectorIsDiscoveredUnderItsPairingId() throws Exception
	{
		DeviceManager manager = Frames.manager();
		final List<DeviceManager.DiscoveryListener.DiscoveryEvent> events = Collections.synchronizedList(new ArrayList<>());
		Advertiser detector = new Advertiser("Delta Leak Detector", SERVICE,
			new byte[] {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF, 0x01});
		Advertiser kettle = new Advertiser("Kettle", UUID.randomUUID(), null);
		try
		{
			manager.startBleScan(new Platform.NameFilter(SERVICE, "Delta"), events::add);
			PeripheralRegistry.advertise(kettle);
			PeripheralRegistry.advertise(detector);
			for (int i = 0; i < 200 && events.isEmpty(); i++)
			{
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();

			// A scan may see the detector again (REDISCOVERED); the kettle never passes the filter.
			DeviceConnection found = events.get(0).getDevice();
			for (DeviceManager.DiscoveryListener.DiscoveryEvent e : events) assertEquals(found, e.getDevice());
			assertEquals(DeviceManager.DiscoveryListener.DiscoveryState.DISCOVERED, events.get(0).getState());
			assertEquals("AA:BB:CC:DD:EE:FF", found.getIdentifier());
			assertEquals("Delta Leak Detector", found.getLabel());
			assertEquals(TransportType.BLE, found.getTransportType());
			assertEquals(found, manager.getDevice("AA:BB:CC:DD:EE:FF"));

			// Lost over BLE while Wi-Fi knows it, then seen again: it is found again.
			manager.getWifiDeviceManager().registerDevice("AA:BB:CC:DD:EE:FF", "Delta Leak Detector", InetAddress.getLoopbackAddress());
			PeripheralRegistry.stopAdvertising(detector);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			events.clear();
			PeripheralRegistry.advertise(detector);
			for (int i = 0; i < 200 && events.isEmpty(); i++)
			{
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(DeviceManager.DiscoveryListener.DiscoveryState.REDISCOVERED, events.get(0).getState());
		}
		finally
		{
			manager.stopScanning();
			PeripheralRegistry.stopAdvertising(detector);
			PeripheralRegistry.stopAdvertising(kettle);
		}
	}
}
