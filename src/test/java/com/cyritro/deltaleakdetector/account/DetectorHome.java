package com.cyritro.deltaleakdetector.account;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.event.EventHandler;
import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A home with one detector in the signed-in user's cloud rows, saved as the setup screens save
 * them (CREATE_HOME, then UPDATE_LEAK_DETECTOR): a detector set up earlier, e.g. on another phone.
 */
public final class DetectorHome
{
	private DetectorHome()
	{
	}

	/** Saves the home and its detector for the signed-in user; returns the home. */
	public static DeltaHome add(AppHost host, String homeName, String deviceId, String deviceName)
	{
		LinkedBlockingQueue<Event> results = new LinkedBlockingQueue<>();
		EventHandler listener = e -> {
			if (e.getType() == HomeDataEvent.CREATE_HOME_RESULT || e.getType() == HomeDataEvent.UPDATE_LEAK_DETECTOR_RESULT)
			{
				results.add(e);
			}
			return false;
		};
		EventBus bus = EventBus.getInstance();
		bus.registerCategory(HomeDataEvent.class, listener);
		try
		{
			DeltaUser user = DeltaManager.getInstance().getCurrentUser();
			DeltaHome home = new DeltaHome();
			home.setName(homeName);
			home.setImagePath("home");
			home.generateUuid(user.getEmail());
			home.setOwnerId(user.getUserId());
			home.setPrimary(true);
			home.setDeleted(false);
			WeakReference<DeltaHome> ref = new WeakReference<>(home);
			bus.postWithArgs(HomeDataEvent.CREATE_HOME, user, ref);
			await(host, results);
			LeakDetector detector = LeakDetector.initFromAws(deviceName, "DLD-ADV", "home", "Washing Machine", 0, 0, 0, 120, 40, 0,
					"1", "SN-1", "Delta", "DLD", System.currentTimeMillis(), 8, deviceId, home.gethomeUuid(), 0L,
					new HashMap<Integer, Long>(), 100L, "HomeWiFi");
			detector.setDeviceName(deviceName);
			bus.postWithArgs(HomeDataEvent.UPDATE_LEAK_DETECTOR, detector, user, ref, true);
			await(host, results);
			return home;
		}
		finally
		{
			bus.unregisterCategory(HomeDataEvent.class, listener);
		}
	}

	private static void await(AppHost host, LinkedBlockingQueue<Event> results)
	{
		long end = System.currentTimeMillis() + 20000;
		while (results.isEmpty() && System.currentTimeMillis() < end)
		{
			host.run(25);
		}
		Event result = results.poll();
		if (result == null || !Boolean.TRUE.equals(result.getArg(0)))
		{
			throw new AssertionError("the cloud did not save the home: " + (result == null ? "no answer" : result.getArg(1)));
		}
	}
}
