package com.cyritro.deltaleakdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import com.cyritro.deltaleakdetector.activities.FirmwareWakeUpActivity;
import com.cyritro.standin.cloud.CloudStandIn;
import com.cyritro.standin.detector.Detector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update refuses a phone on another Wi-Fi than the detector's: it names the detector's
 * network, sends nothing, and OK leaves the update screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareNetworkMismatchTest
{
	private final Detector detector = new Detector().setVersion("1.0.16");

	@Before
	public void start() throws Exception
	{
		AppHost.startCloud();
		detector.start();
	}

	@After
	public void stop()
	{
		detector.stop();
		CloudStandIn.stop();
	}

	@Test
	public void aPhoneOnAnotherNetworkIsToldTheDetectorsNetwork() throws Exception
	{
		AppHost host = new AppHost(System.out);
		host.joinWifi("Guest");
		FirmwareUpdateTest.openFirmwareUpdate(host, detector);
		FirmwareUpdateTest.until(host, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 60000);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(host.top().getString(R.string.firmware_update_error_network_mismatch, "DeltaHome"),
				((TextView) dialog.findViewById(R.id.message)).getText().toString());
		host.answerDialog(host.top().getString(R.string.okay), 20000);
		host.waitFor(FirmwareWakeUpActivity.class, 20000);
		assertNull(detector.getReceivedImage());
		assertEquals("1.0.16", detector.getValue(Detector.VERSION));
	}
}
