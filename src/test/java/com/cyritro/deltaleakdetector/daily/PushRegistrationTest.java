package com.cyritro.deltaleakdetector.daily;

import static com.cyritro.deltaleakdetector.daily.Seed.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Push registration follows the system's notification setting on each resume: on, the phone's
 * push endpoint is subscribed to the user's alert topic; turned off in the system settings, it is
 * unsubscribed when the user comes back; turned on again, subscribed again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest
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
	public void followsTheSystemNotificationSetting() throws Exception
	{
		AppHost host = new AppHost(System.out);
		Seed seed = Seed.signedIn(host, "reg@example.com");
		eventually(host, () -> {
			assertEquals(1, seed.subscriptions().size());
			assertTrue(DeltaManager.getInstance().isPushNotificationEnabled());
		});
		String endpoint = seed.subscriptions().get(0);
		assertTrue(endpoint, endpoint.startsWith("application arn:aws:sns:"));

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		host.leave();
		shadowOf(notifications).setNotificationsEnabled(false);
		host.comeBack();
		assertFalse(DeltaManager.getInstance().isPushNotificationEnabled());
		eventually(host, () -> assertEquals(List.of(), seed.subscriptions()));

		host.leave();
		shadowOf(notifications).setNotificationsEnabled(true);
		host.comeBack();
		eventually(host, () -> {
			assertEquals(List.of(endpoint), seed.subscriptions());
			assertTrue(DeltaManager.getInstance().isPushNotificationEnabled());
		});
	}
}
