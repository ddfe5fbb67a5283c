package com.cyritro.deltaleakdetector.daily;

import static com.cyritro.deltaleakdetector.daily.Seed.eventually;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.DeviceDetailActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSettingsActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.HomeSelectActivity;
import com.cyritro.deltaleakdetector.activities.NameDeviceActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * A detector's settings from its detail screen: what they show, a rename, a move to another home,
 * and deleting it (back to the dashboard while others remain, to GetStarted after the last).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest
{
	@Before
	public void startCloud() throws Exception
	{
		AppHost.startCloud();
	}

	@After
	public void stopCloud()
	{
		CloudStandIn.stop();
	}

	@Test
	public void renamesMovesAndDeletesADetector() throws Exception
	{
		AppHost host = new AppHost(System.out);
		Seed seed = Seed.signedIn(host, "settings@example.com");
		DeltaHome lake = seed.home("Lake house");
		DeltaHome cabin = seed.home("Cabin");
		seed.detector(lake, "DLD-0001", "Laundry", ApplianceType.WASHING_MACHINE);
		seed.detector(lake, "DLD-0002", "Sink", ApplianceType.SINK);
		seed.checkIn("DLD-0001", System.currentTimeMillis() - 60000, 87, 68, -45, 0, "1.0.20");
		seed.relaunch();

		DeviceSettingsActivity settings = openSettings(seed, "Laundry", true);
		eventually(host, () -> assertEquals(List.of("Laundry", "Lake house", "HomeWiFi", "40", "120", "1.0.20"), shown(settings)));

		// Rename.
		host.click(R.id.nameContainer);
		host.waitFor(NameDeviceActivity.class, 10000);
		assertEquals("Laundry", text(host.top(), R.id.deviceNameEditText));
		host.type(R.id.deviceNameEditText, "Utility room");
		host.click(R.id.nextButton);
		host.waitFor(DeviceSettingsActivity.class, 10000);
		eventually(host, () -> assertEquals("Utility room", text(settings, R.id.deviceName)));
		assertEquals("Utility room", seed.detectorRow("DLD-0001").get("name").getS());

		// Move to the other home.
		host.click(R.id.homeContainer);
		HomeSelectActivity select = host.waitFor(HomeSelectActivity.class, 10000);
		LinearLayout homes = select.findViewById(R.id.homeList);
		eventually(host, () -> assertEquals(2, homes.getChildCount()));
		View cabinRow = null;
		for (int i = 0; i < homes.getChildCount(); i++)
		{
			if ("Cabin".contentEquals(((TextView) homes.getChildAt(i).findViewById(R.id.homeNameTextView)).getText()))
			{
				cabinRow = homes.getChildAt(i);
			}
		}
		cabinRow.performClick();
		host.waitFor(DeviceSettingsActivity.class, 10000);
		eventually(host, () -> assertEquals("Cabin", text(settings, R.id.homeNameTextView)));
		Map<String, AttributeValue> row = seed.detectorRow("DLD-0001");
		assertEquals(cabin.gethomeUuid(), row.get("homeId").getS());
		assertEquals("Cabin", row.get("home").getM().get("name").getS());

		// Delete it: another detector remains, so the dashboard; then the last one: GetStarted.
		delete(host);
		host.waitFor(DashboardActivity.class, 10000);
		assertEquals("1", seed.detectorRow("DLD-0001").get("isDeleted").getN());
		openSettings(seed, "Sink", false);
		delete(host);
		host.waitFor(GetStartedActivity.class, 10000);
		assertEquals("1", seed.detectorRow("DLD-0002").get("isDeleted").getN());
	}

	private static DeviceSettingsActivity openSettings(Seed seed, String detector, boolean checkIns)
	{
		seed.openDetector(detector);
		DeviceDetailActivity detail = seed.host.waitFor(DeviceDetailActivity.class, 10000);
		if (checkIns)
		{
			// The latest check-in goes on to the settings (its firmware) once loaded.
			eventually(seed.host, () -> assertEquals(1, ((LinearLayout) detail.findViewById(R.id.checkinLinearLayout)).getChildCount()));
		}
		seed.host.click(R.id.deviceSettingsIcon);
		DeviceSettingsActivity settings = seed.host.waitFor(DeviceSettingsActivity.class, 10000);
		return settings;
	}

	private static void delete(AppHost host)
	{
		host.click(R.id.deleteButton);
		host.answerDialog("Yes", 5000);
	}

	private static List<String> shown(Activity settings)
	{
		return List.of(text(settings, R.id.deviceName), text(settings, R.id.homeNameTextView), text(settings, R.id.wifiSSIDTextView),
				text(settings, R.id.lowTempTextView), text(settings, R.id.highTempTextView), text(settings, R.id.firmwareTextView));
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
