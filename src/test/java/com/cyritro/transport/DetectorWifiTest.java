package com.cyritro.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyritro.core.signal.Packet;
import com.cyritro.core.signal.StatusCallback;
import com.cyritro.deltaleakdetector.connection.ConnectListener.Step;
import com.cyritro.deltaleakdetector.connection.DeviceConnector;
import com.cyritro.deltaleakdetector.security.NetworkEntry;
import com.cyritro.deltaleakdetector.security.WifiSecurity;
import com.cyritro.standin.detector.Detector;
import com.cyritro.units.UpdateStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Putting the detector stand-in on Wi-Fi through the connection tasks, over the paired BLE link; then firmware over TCP. */
@RunWith(RobolectricTestRunner.class)
public class DetectorWifiTest
{
	private static List<String> scan(DeviceConnection connection) throws InterruptedException
	{
		List<String> found = Detectors.list();
		connection.startWifiScan(new StatusCallback()
		{
			@Override public void onError(Packet.ErrorCode error) { found.add(error.name()); }
			@Override public void onNetworkFound(NetworkEntry entry) { found.add(entry.getName() + " " + entry.getSecurity()); }
		});
		Detectors.await(() -> found.size() == 3, Duration.ZERO);
		return found;
	}

	@Test
	public void listsNetworksJoinsOneAndReconnectsOverWifi() throws Exception
	{
		DeviceManager manager = Detectors.manager();
		Detector detector = new Detector().setPairingId("D0:1E:7A:00:02:01");
		detector.start();
		try
		{
			DeviceConnection connection = Detectors.connect(manager, detector, Detectors.list());
			assertEquals(Arrays.asList("DeltaHome WPA2_AES", "Neighbours WPA2_MIXED", "Guest OPEN"), scan(connection));

			// Join, then (reconnect) fetch the address and connect over TCP: pair-verify with the BLE pairing's keys.
			List<String> steps = Detectors.list();
			DeviceConnector.connectDevice(connection, "DeltaHome", WifiSecurity.WPA2_AES, "leakfree123", false, true, (step, ok) -> steps.add(step + " " + ok));
			Detectors.await(() -> steps.size() == 3, Duration.ofMillis(200));
			assertEquals(Arrays.asList("JOIN_NETWORK true", "GET_IP_ADDRESS true", "CONNECT_WIFI true"), steps);
			assertEquals("DeltaHome", detector.getJoinedNetwork());
			assertEquals(TransportType.WIFI, connection.getTransportType());
			assertTrue(connection.hasState(ConnectionState.INITIALIZED));

			// The firmware goes over TCP: start, data, end; then resuming commits it.
			byte[] image = RuntimeEnvironment.getApplication().getAssets().open("leak_detector_1.0.17.bin").readAllBytes();
			List<String> ota = Detectors.list();
			ResultCallback result = new ResultCallback()
			{
				@Override public void onValue(UpdateStage stage, int value) {}
				@Override public void onError(Packet.ErrorCode error) { ota.add(error.name()); }
				@Override public void onComplete() { ota.add("complete"); }
			};
			connection.startOta(image, (byte) 1, (byte) 0, (byte) 18, result);
			Detectors.await(() -> ota.size() == 1, Duration.ZERO);
			connection.resumeOta(result, false);
			Detectors.await(() -> ota.size() == 2, Duration.ZERO);
			assertEquals(Arrays.asList("complete", "complete"), ota);
			assertArrayEquals(image, detector.getReceivedImage());
			assertEquals("1.0.18", detector.getValue(Detector.VERSION));
			connection.disconnect();
		}
		finally
		{
			detector.stop();
		}
	}

	@Test
	public void wrongPasswordFailsAfterTheJoinPolls() throws Exception
	{
		DeviceManager manager = Detectors.manager();
		Detector detector = new Detector().setPairingId("D0:1E:7A:00:02:02");
		detector.start();
		try
		{
			DeviceConnection connection = Detectors.connect(manager, detector, Detectors.list());
			scan(connection);
			List<String> steps = Detectors.list();
			DeviceConnector.connectDevice(connection, "DeltaHome", WifiSecurity.WPA2_AES, "leakfree12", false, false, (step, ok) -> steps.add(step + " " + ok));
			Detectors.await(() -> !steps.isEmpty(), Duration.ofMillis(200));
			// JoinNetworkTask polls the status nine times, then reports TIMED_OUT, which ConnectWifiTask folds into SET_CONFIG.
			assertEquals(Arrays.asList(Step.SET_CONFIG + " false"), steps);
			assertNull(detector.getJoinedNetwork());
			connection.disconnect();
		}
		finally
		{
			detector.stop();
		}
	}
}
