package com.cyritro.deltaleakdetector.setup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DeviceSearchActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSetupBLEConnectingActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.standin.cloud.CloudStandIn;
import com.cyritro.standin.detector.Detector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What stands between "Get started" and a paired detector, with the code's own messages: Bluetooth
 * off, the location permission refused and then allowed in the app's settings, a search that finds
 * nothing, and a detector whose battery is too low for setup.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchChecksTest
{
	private final Detector detector = new Detector().setBattery(10);

	@After
	public void stop()
	{
		detector.stop();
		CloudStandIn.stop();
	}

	@Test
	public void bluetoothPermissionNothingFoundAndLowBattery() throws Exception
	{
		AppHost host = Setup.signedIn("bob@example.com");
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(false);

		// Bluetooth off: turned on from the app's dialog; then the permission is asked for, and refused.
		host.click(R.id.getStartedButton);
		host.waitFor(DeviceSearchActivity.class, 10000);
		host.waitForText(host.top().getString(R.string.ble_required), 10000);
		host.answerDialog(Setup.OK, 1000);
		assertTrue(bluetooth.isEnabled());
		host.waitForText(host.top().getString(R.string.location_permission_needed), 10000);
		host.answerDialog(Setup.OK, 1000);
		host.answerPermissionRequest(false, 10000);
		host.waitForText(host.top().getString(R.string.ble_needs_enabling), 10000);
		host.answerDialog(Setup.OK, 1000);
		host.waitFor(GetStartedActivity.class, 10000);

		// Refused before: the app's settings page, where the person allows it.
		host.click(R.id.getStartedButton);
		host.waitFor(DeviceSearchActivity.class, 10000);
		host.waitForText(host.top().getString(R.string.location_permission_needed), 10000);
		host.answerDialog(Setup.OK, 1000);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		host.answerOutside(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Activity.RESULT_CANCELED, null);

		// The search runs its minute and finds nothing.
		host.waitForText(host.top().getString(R.string.need_retry_desc), 90000);

		// Retried with a detector in reach whose battery is at 10 %.
		detector.start();
		host.answerDialog(host.top().getString(R.string.retry), 1000);
		host.waitFor(DeviceSetupBLEConnectingActivity.class, 20000);
		host.waitForText(host.top().getString(R.string.setup_low_battery_warning), 20000);
		host.answerDialog(Setup.OK, 1000);
		host.waitFor(GetStartedActivity.class, 10000);
		host.run(1000);
		assertTrue(detector.getControllers().isEmpty());
	}
}
