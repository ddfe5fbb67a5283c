package com.cyritro.deltaleakdetector.setup;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DeviceSetupWifiConnectActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.WifiSearchActivity;
import com.cyritro.standin.cloud.CloudStandIn;
import com.cyritro.standin.detector.Detector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The detector goes out of reach while it joins the Wi-Fi: the join never reports, so the connect
 * screen's 60 s timeout gives up; back on the network list the lost Bluetooth link shows the
 * disconnect dialog, which leads back to the start of setup.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkLostTest
{
	private final Detector detector = new Detector();

	@After
	public void stop()
	{
		detector.stop();
		CloudStandIn.stop();
	}

	@Test
	public void joinTimesOutThenTheDisconnectDialog() throws Exception
	{
		detector.start();
		AppHost host = Setup.signedIn("eve@example.com");
		Setup.search(host);
		host.waitFor(WifiSearchActivity.class, 30000);
		Setup.join(host, "DeltaHome", "leakfree123");
		host.waitFor(DeviceSetupWifiConnectActivity.class, 5000);
		detector.stop();

		host.waitForText(host.top().getString(R.string.wifi_connection_timeout), 30000);
		host.answerDialog(Setup.OK, 1000);
		host.waitFor(WifiSearchActivity.class, 5000);
		host.waitForText(host.top().getString(R.string.device_disconnected), 10000);
		host.answerDialog(Setup.OK, 1000);
		host.waitFor(GetStartedActivity.class, 10000);
	}
}
