package com.cyritro.deltaleakdetector.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DeviceSearchActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSetupWifiConnectActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.NameDeviceActivity;
import com.cyritro.deltaleakdetector.activities.UseCaseActivity;
import com.cyritro.deltaleakdetector.activities.WifiSearchActivity;
import com.cyritro.standin.cloud.CloudStandIn;
import com.cyritro.standin.detector.Detector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The code's own checks after pairing, with its messages: a wrong Wi-Fi password (the detector
 * never gets its link up) and an empty name; setup cancelled on the network list (the search starts
 * again) and at the use case, which lets the detector go and marks its record deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinNameAndCancelTest
{
	private final Detector detector = new Detector();

	@After
	public void stop()
	{
		detector.stop();
		CloudStandIn.stop();
	}

	@Test
	public void wrongPasswordEmptyNameThenCancel() throws Exception
	{
		detector.start();
		AppHost host = Setup.signedIn("cy@example.com");
		Setup.search(host);
		host.waitFor(WifiSearchActivity.class, 30000);

		// A wrong password: the join polls run out, the message asks to check it; back to the list.
		Setup.join(host, "DeltaHome", "leakfree12");
		host.waitFor(DeviceSetupWifiConnectActivity.class, 5000);
		host.waitForText(host.top().getString(R.string.wifi_connection_timeout), 30000);
		host.answerDialog(Setup.OK, 1000);
		host.waitFor(WifiSearchActivity.class, 5000);

		// The right password.
		Setup.join(host, "DeltaHome", "leakfree123");
		host.waitFor(UseCaseActivity.class, 40000);
		assertEquals("DeltaHome", detector.getJoinedNetwork());

		// An empty name is refused with the code's message.
		host.clickText("Toilet");
		host.waitFor(NameDeviceActivity.class, 10000);
		host.type(R.id.deviceNameEditText, "");
		host.click(R.id.nextButton);
		host.waitForText(host.top().getString(R.string.name_invalid_dialog_message), 5000);
		host.answerDialog(Setup.OK, 1000);

		// Back to the use case, and setup cancelled there.
		host.back();
		host.waitFor(UseCaseActivity.class, 5000);
		host.click(R.id.cancelButton);
		host.waitFor(com.cyritro.deltaleakdetector.activities.DashboardActivity.class, 20000);
		assertEquals("1", Setup.table("DLDLeakDetector").get(0).get("isDeleted").getN());
		assertTrue(detector.getControllers().isEmpty());

		// Setup again, cancelled on the network list: back to the search.
		host.waitFor(GetStartedActivity.class, 20000);
		host.click(R.id.getStartedButton);
		host.waitFor(WifiSearchActivity.class, 40000);
		host.waitForText("Guest", 20000);
		host.click(R.id.cancelButton);
		host.waitFor(DeviceSearchActivity.class, 10000);
	}
}
