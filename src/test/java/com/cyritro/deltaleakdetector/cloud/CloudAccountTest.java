package com.cyritro.deltaleakdetector.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.account.DetectorHome;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DetectorConfigEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What no screen test takes: a detector's configuration changed by the DLD_ConfigUpdated Lambda
 * function (name, check-in interval, thresholds) shows in the homes loaded after it. The user signs
 * up and in through the screens and has a detector saved as the setup screens save it; sign-up,
 * confirmation, sign-in and its failures are the account screen tests' (StartTest, account.*).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest
{
	private final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();
	private final EventBus bus = EventBus.getInstance();
	private AppHost host;

	@Before
	public void startCloudSide() throws Exception
	{
		AppHost.startCloud();
		bus.registerCategory(HomeDataEvent.class, events::add);
		bus.registerCategory(DetectorConfigEvent.class, events::add);
	}

	@After
	public void stopCloud()
	{
		CloudStandIn.stop();
	}

	@Test
	public void loadsTheHomesALambdaChanged() throws Exception
	{
		host = new AppHost(System.out);
		host.signUpAndSignIn("Ann Lee", "ann@example.com", "Leak-free9");
		host.waitFor(GetStartedActivity.class, 30000);
		String userId = DeltaManager.getInstance().getCloudManager().getCognitoId();
		assertTrue(userId, userId.startsWith("us-east-1:"));
		DeltaUser user = DeltaManager.getInstance().getCurrentUser();
		assertNotNull("a topic from DLD_CreateTopic", user.getTopicArn());
		DeltaHome home = DetectorHome.add(host, "Lake house", "DLD-0001", "Laundry");

		// DLD_ConfigUpdated renames the detector and sets its thresholds; a reload shows them.
		bus.postWithArgs(DetectorConfigEvent.UPDATE_CONFIG, userId, "DLD-0001", 12, 38, 95, "Basement");
		assertEquals(true, await(DetectorConfigEvent.UPDATE_CONFIG_RESULT).getArg(0));
		bus.postWithArgs(HomeDataEvent.LOAD_HOMES, userId);
		assertEquals(true, await(HomeDataEvent.HOMES_LOADED_RESULT).getArg(0));
		DeltaHome loaded = DeltaHomeRegistry.getInstance().getHomeByUuid(home.gethomeUuid()).get();
		assertEquals("Lake house", loaded.getName());
		LeakDetector reloaded = loaded.getDetectors().get(0);
		assertEquals("Basement", reloaded.getDeviceName());
		assertEquals(38, reloaded.getLowTempThreshold());
		assertEquals(95, reloaded.getHighTempThreshold());
		assertEquals(12, reloaded.getCheckInInterval());
	}

	/** Runs the app, where the bus delivers, until an event of the type arrives. */
	private Event await(Enum<?> type) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			host.run(25);
			Event e = events.poll(20, TimeUnit.MILLISECONDS);
			if (e != null && e.getType() == type)
				return e;
		}
		throw new AssertionError("no " + type + " within 20 s");
	}
}
