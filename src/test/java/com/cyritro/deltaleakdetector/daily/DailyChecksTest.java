package com.cyritro.deltaleakdetector.daily;

import static com.cyritro.deltaleakdetector.daily.Seed.eventually;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.AppSettingsActivity;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.DeviceDetailActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSettingsActivity;
import com.cyritro.deltaleakdetector.activities.EditHomeActivity;
import com.cyritro.deltaleakdetector.activities.NameDeviceActivity;
import com.cyritro.deltaleakdetector.activities.SetHighTempActivity;
import com.cyritro.deltaleakdetector.activities.UserHomeListActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The daily screens' own checks and failures, each with the app's own message: deleting the only
 * home or a home with detectors, saving a home without a name, renaming a detector to nothing, a
 * detector deleted from another phone, and a threshold the cloud refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyChecksTest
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
	public void refusesWhatTheCodeChecksAndTellsOfFailures() throws Exception
	{
		AppHost host = new AppHost(System.out);
		Seed seed = Seed.signedIn(host, "checks@example.com");
		DeltaHome lake = seed.home("Lake house");
		seed.detector(lake, "DLD-0001", "Laundry", ApplianceType.WASHING_MACHINE);
		seed.detector(lake, "DLD-0002", "Sink", ApplianceType.SINK);
		seed.relaunch();

		// Homes: the only home can't go; once there are two, one with detectors can't either.
		openHome(host, "Lake house");
		host.click(R.id.deleteButton);
		expect(host, "You cannot delete your only home.");
		backTo(host, DashboardActivity.class);
		seed.home("Cabin");
		host.click(R.id.refreshButton);
		eventually(host, () -> assertEquals(2, DeltaManager.getInstance().getDataStore().getHomeCount()));
		openHome(host, "Lake house");
		host.click(R.id.deleteButton);
		expect(host, "Remove the detectors from this home before deleting it.");
		host.back();

		// A home with a picture but no name is not saved.
		host.waitFor(UserHomeListActivity.class, 5000);
		host.click(R.id.addHomeRow);
		host.waitFor(EditHomeActivity.class, 10000);
		host.click(R.id.select_image_button);
		HomesTest.choose(host, 0);
		HomesTest.outside(host, Intent.ACTION_OPEN_DOCUMENT);
		host.returnFromOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(HomesTest.picture(400, 300))));
		HomesTest.crop(host);
		host.click(R.id.toolbar_button);
		expect(host, "Please enter a name for the home.");
		backTo(host, DashboardActivity.class);

		// A detector renamed to nothing is refused; one deleted from another phone can't load.
		seed.openDetector("Laundry");
		host.waitFor(DeviceDetailActivity.class, 10000);
		host.click(R.id.deviceSettingsIcon);
		host.waitFor(DeviceSettingsActivity.class, 10000);
		host.click(R.id.nameContainer);
		host.waitFor(NameDeviceActivity.class, 10000);
		host.type(R.id.deviceNameEditText, "  ");
		host.click(R.id.nextButton);
		expect(host, "Please enter a name for the detector.");
		assertEquals("Laundry", seed.detectorRow("DLD-0001").get("name").getS());
		backTo(host, DeviceDetailActivity.class);
		seed.deleted("DLD-0001");
		host.pullToRefresh(R.id.swipeLayout);
		expect(host, "Could not load this detector.");
		host.waitFor(DashboardActivity.class, 10000);

		// A threshold for a detector the cloud no longer holds: DLD_ConfigUpdated refuses it.
		seed.openDetector("Sink");
		host.waitFor(DeviceDetailActivity.class, 10000);
		host.click(R.id.deviceSettingsIcon);
		host.waitFor(DeviceSettingsActivity.class, 10000);
		host.click(R.id.highTempLayout);
		host.waitFor(SetHighTempActivity.class, 10000);
		seed.removed("DLD-0002");
		host.click(R.id.toolbar_button);
		expect(host, "Could not update the high temperature alert.");
		host.waitFor(SetHighTempActivity.class, 1000);
	}

	/** Drawer → Settings → Homes → the home's edit screen. */
	private static void openHome(AppHost host, String name)
	{
		host.click(R.id.settings);
		host.waitFor(AppSettingsActivity.class, 10000);
		host.click(R.id.homeSettingsLayout);
		UserHomeListActivity list = host.waitFor(UserHomeListActivity.class, 10000);
		eventually(host, () -> {
			LinearLayout rows = list.findViewById(R.id.homesContainer);
			for (int i = 0; i < rows.getChildCount(); i++)
			{
				View row = rows.getChildAt(i);
				if (name.contentEquals(((TextView) row.findViewById(R.id.homeNameTextView)).getText()))
				{
					row.performClick();
					return;
				}
			}
			throw new AssertionError("no home " + name);
		});
		host.waitFor(EditHomeActivity.class, 10000);
	}

	/** Waits for a dialog with the message and answers OK. */
	private static void expect(AppHost host, String message)
	{
		eventually(host, () -> assertEquals(message, host.dialogMessage()));
		host.answerDialog("OK", 5000);
	}

	private static void backTo(AppHost host, Class<? extends Activity> screen)
	{
		while (!screen.isInstance(host.top()))
		{
			host.back();
		}
		host.run(300);
	}
}
