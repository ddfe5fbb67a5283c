package com.cyritro.deltaleakdetector.daily;

import static com.cyritro.deltaleakdetector.daily.Seed.eventually;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DeviceDayDetailActivity;
import com.cyritro.deltaleakdetector.activities.DeviceDetailActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A detector's detail from the dashboard: its check-ins of the last 14 days from DLDCheckIn, one
 * row a day, the latest battery, temperature and Wi-Fi signal; a pull reloads; a day's row opens
 * that day's check-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest
{
	private static final long DAY = 24L * 3600 * 1000;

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
	public void showsTheCheckInsByDayAndOneDay() throws Exception
	{
		AppHost host = new AppHost(System.out);
		Seed seed = Seed.signedIn(host, "detail@example.com");
		DeltaHome lake = seed.home("Lake house");
		seed.detector(lake, "DLD-0001", "Laundry", ApplianceType.WASHING_MACHINE);
		long now = System.currentTimeMillis();
		long latest = now - 60000;
		seed.checkIn("DLD-0001", latest, 87, 68, -45, 0, "1.0.20");
		seed.checkIn("DLD-0001", latest - 1000, 88, 69, -50, 1, "1.0.20");
		seed.checkIn("DLD-0001", now - DAY, 90, 70, -80, 0, "1.0.20");
		seed.checkIn("DLD-0001", now - 20 * DAY, 95, 71, -40, 1, "1.0.19");
		seed.relaunch();
		seed.openDetector("Laundry");
		DeviceDetailActivity detail = host.waitFor(DeviceDetailActivity.class, 10000);
		LinearLayout rows = detail.findViewById(R.id.checkinLinearLayout);
		eventually(host, () -> assertEquals(List.of("Alert " + day(latest), "Normal " + day(now - DAY)), rows(rows)));
		assertEquals("Laundry", text(detail, R.id.toolbar_title));
		assertEquals("87%", text(detail, R.id.batteryLevelTextView));
		assertEquals("68°F", text(detail, R.id.temperatureTextView));
		assertEquals("75%", text(detail, R.id.wifiStrengthTextView));
		assertEquals("Signal", text(detail, R.id.wifiStatusTextView));

		// A newer check-in comes in; a pull shows it.
		seed.checkIn("DLD-0001", now - 1000, 86, 66, -78, 0, "1.0.20");
		host.pullToRefresh(R.id.swipeLayout);
		eventually(host, () -> assertEquals("86%", text(detail, R.id.batteryLevelTextView)));
		assertEquals("66°F", text(detail, R.id.temperatureTextView));
		assertEquals("Low signal", text(detail, R.id.wifiStatusTextView));

		// Yesterday's row opens yesterday's check-ins.
		rows.getChildAt(1).performClick();
		DeviceDayDetailActivity dayDetail = host.waitFor(DeviceDayDetailActivity.class, 10000);
		assertEquals(day(now - DAY), text(dayDetail, R.id.toolbar_title));
		assertEquals(List.of("Normal " + time(now - DAY)), rows(dayDetail.findViewById(R.id.checkinStatusLinearLayout)));
		assertEquals(List.of("70°F " + time(now - DAY)), rows(dayDetail.findViewById(R.id.checkinTemperatureLinearLayout)));
	}

	private static String text(android.app.Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Each row's texts, joined by a space. */
	private static List<String> rows(LinearLayout list)
	{
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(String.join(" ", texts(list.getChildAt(i), new ArrayList<>())));
		}
		return rows;
	}

	private static List<String> texts(View view, List<String> into)
	{
		if (view instanceof TextView)
		{
			into.add(((TextView) view).getText().toString());
		}
		else if (view instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				texts(group.getChildAt(i), into);
			}
		}
		return into;
	}

	private static String day(long millis)
	{
		String day = new SimpleDateFormat("MMMM d").format(new Date(millis));
		int n = Integer.parseInt(day.substring(day.indexOf(' ') + 1));
		return day + (n / 10 == 1 ? "th" : n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th");
	}

	private static String time(long millis)
	{
		return new SimpleDateFormat("h:mm a").format(new Date(millis));
	}
}
