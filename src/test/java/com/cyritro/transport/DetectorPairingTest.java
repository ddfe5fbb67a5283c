package com.cyritro.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyritro.core.signal.Packet;
import com.cyritro.core.signal.ReadAckResponse;
import com.cyritro.core.signal.ReadListener;
import com.cyritro.core.signal.WriteResponse;
import com.cyritro.core.signal.WriteListener;
import com.cyritro.core.signal.WriteRequest;
import com.cyritro.deltaleakdetector.connection.ConnectionCallback;
import com.cyritro.deltaleakdetector.connection.CustomRequest;
import com.cyritro.deltaleakdetector.connection.StringResponse;
import com.cyritro.standin.detector.Detector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Pairing with the detector stand-in over BLE, reading what it reports, and unpairing. */
@RunWith(RobolectricTestRunner.class)
public class DetectorPairingTest
{
	@Test
	public void pairsReadsDeviceInformationAndUnpairs() throws Exception
	{
		DeviceManager manager = Detectors.manager();
		Detector detector = new Detector().setPairingId("D0:1E:7A:00:01:01").setName("Kitchen Detector").setBattery(76).setVersion("1.0.16")
			.setCertificateArn("arn:aws:iot:us-east-1:000000000000:cert/kitchen");
		detector.start();
		try
		{
			List<ConnectAttemptHandler.StateEntry> failures = Detectors.list();
			DeviceConnection connection = Detectors.connect(manager, detector, failures);
			assertEquals(Collections.emptyList(), failures);
			assertTrue(connection.hasState(ConnectionState.PAIRED));
			assertTrue(connection.isPaired());
			assertEquals(Collections.singleton(manager.getLocalPairingId()), detector.getControllers());

			// The database came over the encrypted channel.
			long aid = connection.getSequence();
			assertEquals("1.0.16", connection.findDescriptor(aid, Detector.DEVICE_INFO, Detector.VERSION).getStringValue());
			assertEquals("Kitchen Detector", connection.findDescriptor(aid, Detector.DEVICE_INFO, Detector.NAME).getStringValue());
			assertEquals("D01E7A000101", connection.findDescriptor(aid, Detector.DEVICE_INFO, Detector.DEVICE_ID).getStringValue());
			assertEquals(76, connection.findDescriptor(aid, Detector.SENSORS, Detector.BATTERY).getIntValue());

			// What the pairing screen does next: the certificate ARN, then the account code and SSID.
			List<StringResponse> arn = Detectors.list();
			connection.sendPacket(new CustomRequest(), (ConnectionCallback) r -> arn.add((StringResponse) r));
			List<WriteResponse> written = Detectors.list();
			connection.sendPacket(new WriteRequest.Builder()
				.addWrite(aid, Detector.DEVICE_INFO, Detector.ACCOUNT_CODE, "acct-0042")
				.addWrite(aid, Detector.DEVICE_INFO, Detector.ENDPOINT, "DeltaHome").build(), (WriteListener) written::add);
			Detectors.await(() -> written.size() == 1, Duration.ZERO);
			assertEquals("arn:aws:iot:us-east-1:000000000000:cert/kitchen", arn.get(0).getPayload());
			assertTrue(written.get(0).allSucceeded());
			assertEquals("acct-0042", detector.getValue(Detector.ACCOUNT_CODE));
			assertEquals("DeltaHome", detector.getValue(Detector.ENDPOINT));

			// Finishing setup removes the pairing, then disconnects.
			List<ReadAckResponse> removed = Detectors.list();
			connection.sendWithCallback((ReadListener) removed::add);
			Detectors.await(() -> removed.size() == 1 && connection.hasState(ConnectionState.DISCONNECTED), Duration.ZERO);
			assertTrue(removed.get(0).isSuccess());
			assertEquals(Collections.emptySet(), detector.getControllers());
		}
		finally
		{
			detector.stop();
		}
	}

	@Test
	public void wrongSetupCodeFailsPairSetup() throws Exception
	{
		DeviceManager manager = Detectors.manager();
		Detector detector = new Detector().setPairingId("D0:1E:7A:00:01:02").setSetupCode("111-22-333");
		detector.start();
		try
		{
			List<ConnectAttemptHandler.StateEntry> failures = Detectors.list();
			DeviceConnection connection = Detectors.connect(manager, detector, failures);
			assertEquals(Packet.ErrorCode.PAIRING_AUTHENTICATION, failures.get(0).getStatus());
			assertTrue(!connection.isPaired() && detector.getControllers().isEmpty());
		}
		finally
		{
			detector.stop();
		}
	}
}
