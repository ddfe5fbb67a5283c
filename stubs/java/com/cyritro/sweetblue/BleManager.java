// Stand-in for the BLE library's (SweetBlue's) BleManager: the phone's BLE radio, on or off as the
// phone's Bluetooth adapter is (switched on when the app first asks, as on most phones). Scans report the peripherals in PeripheralRegistry; all callbacks
// run on one update thread (or the main thread when the config's runOnMainThread is set).
package com.cyritro.sweetblue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyritro.sweetblue.utils.Event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BleManager
{
	/** Learns of devices a scan finds, finds again, or no longer sees. */
	public interface DiscoveryListener
	{
		enum LifeCycle
		{
			DISCOVERED,
			REDISCOVERED,
			UNDISCOVERED
		}

		final class DiscoveryEvent implements Event
		{
			private final BleDevice device;
			private final LifeCycle lifeCycle;

			DiscoveryEvent(BleDevice device, LifeCycle lifeCycle)
			{
				this.device = device;
				this.lifeCycle = lifeCycle;
			}

			public BleDevice device() { return device; }

			public LifeCycle lifeCycle() { return lifeCycle; }
		}

		void onEvent(DiscoveryEvent event);
	}

	private static BleManager instance;

	BleManagerConfig config = new BleManagerConfig();
	private final ExecutorService updateThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "SweetBlue Update Thread");
		t.setDaemon(true);
		return t;
	});
	private final Map<BlePeripheral, BleDevice> devices = new LinkedHashMap<>();
	private BleManagerState state = BleManagerState.ON;
	private DiscoveryListener discoveryListener;

	private BleManager()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) adapter.enable();
	}

	public static synchronized BleManager get(Context context)
	{
		if (instance == null) instance = new BleManager();
		return instance;
	}

	public static synchronized BleManager get(Context context, BleManagerConfig config)
	{
		BleManager m = get(context);
		m.config = config;
		return m;
	}

	public boolean isAny(BleManagerState... states)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		state = adapter == null || adapter.isEnabled() ? BleManagerState.ON : BleManagerState.OFF;
		for (BleManagerState s : states) if (s == state) return true;
		return false;
	}

	public void turnOn()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) adapter.enable();
		state = BleManagerState.ON;
	}

	public List<BleDevice> getDevices_List()
	{
		synchronized (devices)
		{
			return new ArrayList<>(devices.values());
		}
	}

	public void removeDeviceFromCache(BleDevice device)
	{
		synchronized (devices)
		{
			devices.values().remove(device);
		}
	}

	/** Reports every advertising peripheral the config's scan filter acknowledges, and later ones, until stopScan. */
	public void startScan(final DiscoveryListener listener)
	{
		post(() -> {
			discoveryListener = listener;
			for (BlePeripheral p : PeripheralRegistry.advertising()) seen(p);
		});
	}

	public void stopScan()
	{
		post(() -> discoveryListener = null);
	}

	static void onAdvertised(final BlePeripheral peripheral)
	{
		final BleManager m = existing();
		if (m != null) m.post(() -> m.seen(peripheral));
	}

	static void onWithdrawn(final BlePeripheral peripheral)
	{
		final BleManager m = existing();
		if (m != null) m.post(() -> m.lost(peripheral));
	}

	private static synchronized BleManager existing()
	{
		return instance;
	}

	void post(Runnable r)
	{
		if (config.runOnMainThread) new Handler(Looper.getMainLooper()).post(r);
		else updateThread.execute(r);
	}

	private void seen(BlePeripheral peripheral)
	{
		if (discoveryListener == null || state != BleManagerState.ON) return;
		BleManagerConfig.ScanFilter filter = config.defaultScanFilter;
		if (filter != null && !filter.onEvent(new BleManagerConfig.ScanFilter.ScanEvent(peripheral)).acknowledged) return;
		BleDevice device;
		boolean known;
		synchronized (devices)
		{
			device = devices.get(peripheral);
			known = device != null;
			if (!known)
			{
				device = new BleDevice(this, peripheral);
				devices.put(peripheral, device);
			}
		}
		if (known) device.rediscovered();
		discoveryListener.onEvent(new DiscoveryListener.DiscoveryEvent(device, known ? DiscoveryListener.LifeCycle.REDISCOVERED : DiscoveryListener.LifeCycle.DISCOVERED));
	}

	private void lost(BlePeripheral peripheral)
	{
		BleDevice device;
		synchronized (devices)
		{
			device = devices.get(peripheral);
		}
		if (device == null || discoveryListener == null) return;
		device.undiscovered();
		discoveryListener.onEvent(new DiscoveryListener.DiscoveryEvent(device, DiscoveryListener.LifeCycle.UNDISCOVERED));
	}
}
