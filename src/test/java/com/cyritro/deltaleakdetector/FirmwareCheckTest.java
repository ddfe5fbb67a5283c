package com.cyritro.deltaleakdetector;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cyritro.standin.cloud.CloudStandIn;
import com.cyritro.standin.detector.Detector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A detector already on the app's firmware version is told it is up to date. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest
{
	private final Detector detector = new Detector().setVersion(RuntimeEnvironment.getApplication().getString(R.string.firmware_version));

	@After
	public void stop()
	{
		detector.stop();
		CloudStandIn.stop();
	}

	@Test
	public void aDetectorOnTheAppsVersionIsUpToDate() throws Exception
	{
		AppHost.startCloud();
		detector.start();
		AppHost host = new AppHost(System.out);
		host.joinWifi("DeltaHome");
		FirmwareUpdateTest.openFirmwareCheck(host, detector);
		assertEquals(host.top().getString(R.string.firmware_up_to_date), ((TextView) host.top().findViewById(R.id.titleText)).getText().toString());
	}
}
