package com.cyritro.transport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyritro.deltaleakdetector.connection.StringResponse;
import com.cyritro.standin.detector.Detector;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The manager with the app's custom-reply decoder, and a detector stand-in found and connected over BLE. */
final class Detectors
{
	static DeviceManager manager()
	{
		Frames.manager();
		Platform platform = new Platform();
		platform.frameDecoder = (connection, data) -> new StringResponse(data);
		return DeviceManager.getInstance(RuntimeEnvironment.getApplication(), platform);
	}

	/** Scans for the detector, then connects: pair-setup, pair-verify, discovery. Failures land in failures. */
	static DeviceConnection connect(DeviceManager manager, Detector detector, List<ConnectAttemptHandler.StateEntry> failures) throws Exception
	{
		manager.startBleScan(new Platform.NameFilter(Detector.SERVICE, detector.getName()), e -> {});
		await(() -> manager.isDeviceTracked(detector.getPairingId()), Duration.ZERO);
		manager.stopScanning();
		DeviceConnection connection = manager.getDevice(detector.getPairingId());
		connection.connectWithCallbacks(e -> {}, failures::add);
		await(() -> connection.hasState(ConnectionState.INITIALIZED) || !failures.isEmpty(), Duration.ZERO);
		return connection;
	}

	static <T> List<T> list()
	{
		return Collections.synchronizedList(new ArrayList<>());
	}

	/** Waits in real time for the worker threads, running the main looper meanwhile; step moves its clock on each round. */
	static void await(BooleanSupplier done, Duration step) throws InterruptedException
	{
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(step);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
