package com.cyritro.deltaleakdetector.daily;

import static com.cyritro.deltaleakdetector.daily.Seed.eventually;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.AlertActivity;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.SplashActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * A push alert: with the dashboard open, a push reloads the homes and AlertActivity lists the
 * unacknowledged alarms, oldest first; each Dismiss acknowledges one through DLD_Acknowledgment.
 * With no screen open, the push becomes a system notification whose tap opens the app at Splash,
 * which leads to the same alert.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAlertTest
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
	public void showsAndAcknowledgesTheAlarmsAPushAnnounces() throws Exception
	{
		AppHost host = new AppHost(System.out);
		Seed seed = Seed.signedIn(host, "push@example.com");
		DeltaHome lake = seed.home("Lake house");
		seed.detector(lake, "DLD-0001", "Laundry", ApplianceType.WASHING_MACHINE);
		seed.detector(lake, "DLD-0002", "Sink", ApplianceType.SINK);
		seed.relaunch();

		// The cloud raises a leak on one detector and, later, a high temperature on the other.
		long leakTime = System.currentTimeMillis() - 120000;
		long heatTime = leakTime + 60000;
		seed.alarm("DLD-0001", 0x1, 0x1, leakTime);
		seed.alarm("DLD-0002", 0x2, 0x2, heatTime);
		host.push("sns", Map.of("default", "Leak detected: Laundry"));
		AlertActivity alert = host.waitFor(AlertActivity.class, 10000);
		eventually(host, () -> {
			assertEquals("Leak Detected", text(alert, R.id.alert_title));
			assertEquals("Leak detected on Laundry in Lake house on " + when(leakTime) + ".", text(alert, R.id.alert_description));
			assertEquals("1 of 2", text(alert, R.id.alertCount));
		});

		host.click(R.id.dismiss);
		eventually(host, () -> {
			assertEquals("High Temperature", text(alert, R.id.alert_title));
			assertEquals("High temperature on Sink in Lake house on " + when(heatTime) + ".", text(alert, R.id.alert_description));
			assertEquals("2 of 2", text(alert, R.id.alertCount));
		});
		host.click(R.id.dismiss);
		host.waitFor(DashboardActivity.class, 10000);
		assertEquals("33", seed.detectorRow("DLD-0001").get("alarmAndAck").getN());
		assertEquals("66", seed.detectorRow("DLD-0002").get("alarmAndAck").getN());

		// With no screen open, the push is a system notification; its tap opens Splash.
		eventually(host, () -> assertEquals(33, DeltaManager.getInstance().getDataStore().findLeakDetector("DLD-0001").getAlarmAndAck()));
		host.leave();
		seed.alarm("DLD-0001", 0x1 | 0x20 | 0x8, 0x8, System.currentTimeMillis());
		host.push("sns", Map.of("default", "Low battery: Laundry"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Delta Leak Detector alert", shadowOf(shadowOf(notifications).getNotification(87)).getContentTitle());
		assertEquals("Low battery: Laundry", shadowOf(shadowOf(notifications).getNotification(87)).getContentText());
		host.tapNotification(87);
		host.waitFor(SplashActivity.class, 5000);
		host.waitFor(DashboardActivity.class, 30000);
		AlertActivity battery = host.waitFor(AlertActivity.class, 10000);
		eventually(host, () -> assertEquals("The battery of Laundry in Lake house is low. Please replace it soon.",
				text(battery, R.id.alert_description)));
		host.click(R.id.dismiss);
		host.waitFor(DashboardActivity.class, 10000);
		assertEquals(Integer.toString(0x1 | 0x20 | 0x8 | 0x100), seed.detectorRow("DLD-0001").get("alarmAndAck").getN());
	}

	private static String when(long millis)
	{
		Date date = new Date(millis);
		return new SimpleDateFormat("MMMM d").format(date) + " at " + new SimpleDateFormat("h:mm a").format(date);
	}

	private static String text(AlertActivity alert, int id)
	{
		return ((TextView) alert.findViewById(id)).getText().toString();
	}
}
