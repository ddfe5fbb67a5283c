package com.cyritro.deltaleakdetector.daily;

import static com.cyritro.deltaleakdetector.daily.Seed.eventually;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DeviceDetailActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSettingsActivity;
import com.cyritro.deltaleakdetector.activities.SetHighTempActivity;
import com.cyritro.deltaleakdetector.activities.SetLowTempActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.deltaleakdetector.view.SnappingVerticalSeekBarWithText;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The high and low temperature alerts from a detector's settings: the slider starts at the
 * detector's threshold, a drag snaps to a step, Save sends it through DLD_ConfigUpdated, the homes
 * reload and a dialog tells the result; the settings then show the new threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureAlertTest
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
	public void setsTheHighAndLowThresholds() throws Exception
	{
		AppHost host = new AppHost(System.out);
		Seed seed = Seed.signedIn(host, "temp@example.com");
		DeltaHome lake = seed.home("Lake house");
		seed.detector(lake, "DLD-0001", "Laundry", ApplianceType.WASHING_MACHINE);
		seed.relaunch();
		seed.openDetector("Laundry");
		host.waitFor(DeviceDetailActivity.class, 10000);
		host.click(R.id.deviceSettingsIcon);
		DeviceSettingsActivity settings = host.waitFor(DeviceSettingsActivity.class, 10000);

		// High: 70..130 °F in 13 steps; the detector's 120 is step 10; a drag to the middle gives 100.
		host.click(R.id.highTempLayout);
		SetHighTempActivity high = host.waitFor(SetHighTempActivity.class, 10000);
		SnappingVerticalSeekBarWithText highSlider = high.findViewById(R.id.vertical_slider);
		eventually(host, () -> assertEquals(120.0, highSlider.getCurrentValue(), 0));
		SnappingVerticalSeekBarWithText slider = highSlider;
		// A finger on the track's top end, below the bar's padding, gives the top step.
		drag(slider, slider.getPaddingRight() / (float) slider.getHeight());
		assertEquals(130.0, slider.getCurrentValue(), 0);
		drag(slider, 0.48f);
		assertEquals(100.0, slider.getCurrentValue(), 0);
		host.click(R.id.toolbar_button);
		eventually(host, () -> assertEquals("The high temperature alert was updated.", host.dialogMessage()));
		host.answerDialog("OK", 10000);
		host.waitFor(DeviceSettingsActivity.class, 10000);
		eventually(host, () -> assertEquals("100", ((TextView) settings.findViewById(R.id.highTempTextView)).getText().toString()));
		assertEquals("100", seed.detectorRow("DLD-0001").get("highTempThreshold").getN());

		// Low: 35..65 °F in 7 steps; the bottom is 35.
		host.click(R.id.lowTempLayout);
		SetLowTempActivity low = host.waitFor(SetLowTempActivity.class, 10000);
		SnappingVerticalSeekBarWithText lowSlider = low.findViewById(R.id.vertical_slider);
		eventually(host, () -> assertEquals(40.0, lowSlider.getCurrentValue(), 0));
		slider = lowSlider;
		drag(slider, 0.99f);
		host.click(R.id.toolbar_button);
		eventually(host, () -> assertEquals("The low temperature alert was updated.", host.dialogMessage()));
		host.answerDialog("OK", 10000);
		host.waitFor(DeviceSettingsActivity.class, 10000);
		eventually(host, () -> assertEquals("35", ((TextView) settings.findViewById(R.id.lowTempTextView)).getText().toString()));
		assertEquals("35", seed.detectorRow("DLD-0001").get("lowTempThreshold").getN());
		assertEquals("100", seed.detectorRow("DLD-0001").get("highTempThreshold").getN());
	}

	/** A finger put on the bar at the given height (0 top, 1 bottom) and lifted there. */
	static void drag(SnappingVerticalSeekBarWithText slider, float fromTop)
	{
		long t = SystemClock.uptimeMillis();
		float x = slider.getWidth() / 2f;
		float y = slider.getHeight() * fromTop;
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
