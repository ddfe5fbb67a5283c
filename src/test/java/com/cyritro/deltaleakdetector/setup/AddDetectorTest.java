package com.cyritro.deltaleakdetector.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSetupBLEConnectingActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSetupWifiConnectActivity;
import com.cyritro.deltaleakdetector.activities.EditSubscriptionActivity;
import com.cyritro.deltaleakdetector.activities.NameDeviceActivity;
import com.cyritro.deltaleakdetector.activities.NotificationSettingsActivity;
import com.cyritro.deltaleakdetector.activities.PlacementTipActivity;
import com.cyritro.deltaleakdetector.activities.SetupProcessCompleteActivity;
import com.cyritro.deltaleakdetector.activities.UseCaseActivity;
import com.cyritro.deltaleakdetector.activities.WifiSearchActivity;
import com.cyritro.standin.cloud.CloudStandIn;
import com.cyritro.standin.detector.Detector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Adding a detector from the start, the common way: the one detector found is taken at once,
 * paired and given its cloud identity, put on the home Wi-Fi, recorded in the cloud with a default
 * home, placed, named, found well in reach, and given alert recipients; setup then lets it go.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDetectorTest
{
	private final Detector detector = new Detector();

	@After
	public void stop()
	{
		detector.stop();
		CloudStandIn.stop();
	}

	@Test
	public void addsADetectorFromTheStart() throws Exception
	{
		detector.start();
		AppHost host = Setup.signedIn("ann@example.com");
		Setup.search(host);

		// Pairing: the cloud's IoT endpoint (the stand-in's host) goes to 0B, the certificate ARN it registered to 0A.
		host.waitFor(DeviceSetupBLEConnectingActivity.class, 20000);
		host.waitFor(WifiSearchActivity.class, 30000);
		assertEquals(1, detector.getControllers().size());
		assertEquals(URI.create(host.top().getString(R.string.aws_endpoint)).getHost(), detector.getValue(Detector.delta(0x0B)));
		assertTrue(((String) detector.getValue(Detector.delta(0x0A))).startsWith("arn:aws:iot:"));

		// The networks the detector sees; DeltaHome joined.
		host.waitForText("Neighbours", 20000);
		host.waitForText("Guest", 1000);
		Setup.join(host, "DeltaHome", "leakfree123");
		host.waitFor(DeviceSetupWifiConnectActivity.class, 5000);
		host.waitFor(UseCaseActivity.class, 30000);
		assertEquals("DeltaHome", detector.getJoinedNetwork());

		// The record: default limits written to the detector, its row and a default home in the cloud.
		assertEquals(40, ((Number) detector.getValue(Detector.LOW_TEMP)).intValue());
		assertEquals(120, ((Number) detector.getValue(Detector.HIGH_TEMP)).intValue());
		List<Map<String, AttributeValue>> homes = Setup.table("DLDUserSettings");
		assertEquals(1, homes.size());
		Map<String, AttributeValue> row = detectorRow();
		assertEquals("D01E7A000001", row.get("deviceId").getS());
		assertEquals(homes.get(0).get("homeId").getS(), row.get("homeId").getS());
		assertEquals("DeltaHome", row.get("ssid").getS());
		assertEquals("Delta", row.get("manufacturer").getS());
		assertEquals("0", row.get("isDeleted").getN());
		assertEquals("40", row.get("lowTempThreshold").getN());
		assertEquals("120", row.get("highTempThreshold").getN());

		// Placed under the sink and named.
		host.clickText("Sink");
		host.waitFor(NameDeviceActivity.class, 10000);
		host.type(R.id.deviceNameEditText, "Kitchen sink");
		host.click(R.id.nextButton);
		host.waitFor(PlacementTipActivity.class, 20000);
		assertEquals("Kitchen sink", detectorRow().get("name").getS());
		assertEquals("Sink", detectorRow().get("useCase").getS());

		// A strong signal (-52 dBm) goes straight to the alert recipients.
		host.click(R.id.nextButton);
		host.waitFor(NotificationSettingsActivity.class, 20000);
		host.click(R.id.addEmailAction);
		host.typeInDialog(View.NO_ID, "ann@example.com");
		host.answerDialog(Setup.OK, 5000);
		host.waitForText("ann@example.com", 10000);
		host.click(R.id.addSmsUserAction);
		host.clickText(host.top().getString(R.string.enter_new_number));
		host.typeInDialog(View.NO_ID, "(555) 123-4567");
		host.answerDialog(Setup.OK, 5000);
		host.waitForText("15551234567", 10000);

		// One recipient taken off again.
		host.clickText("15551234567");
		host.waitFor(EditSubscriptionActivity.class, 10000);
		host.click(R.id.subscriptionAction);
		host.answerDialog(Setup.OK, 5000);
		host.waitForText(host.top().getString(R.string.successfully_unsubscribed), 10000);
		host.answerDialog(Setup.OK, 5000);
		host.waitFor(NotificationSettingsActivity.class, 10000);
		host.run(500);
		assertFalse(shows(host, "15551234567"));

		// Done: the detector is let go (its pairing with the phone removed) and the dashboard opens.
		host.click(R.id.nextButton);
		host.waitFor(SetupProcessCompleteActivity.class, 10000);
		host.click(R.id.doneButton);
		host.waitFor(DashboardActivity.class, 20000);
		host.run(1000);
		assertTrue(detector.getControllers().isEmpty());
	}

	private static Map<String, AttributeValue> detectorRow()
	{
		List<Map<String, AttributeValue>> rows = Setup.table("DLDLeakDetector");
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	private static boolean shows(AppHost host, String text)
	{
		try
		{
			host.waitForText(text, 0);
			return true;
		}
		catch (AssertionError e)
		{
			return false;
		}
	}
}
