package com.cyritro.deltaleakdetector.cloud;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

/**
 * The analytics sink. A session runs from onResume to onPause; every event logged is written with
 * the session it belongs to. Nothing leaves the device: events go to the log only.
 */
public class CloudRepository
{
	private static final String TAG = "Analytics";
	private static CloudRepository instance;

	private String sessionId;
	private long sessionStart;
	private int sessionEvents;

	private CloudRepository()
	{
	}

	public static synchronized CloudRepository getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new CloudRepository();
		}
		return instance;
	}

	/**
	 * Starts a session unless one is running.
	 */
	public synchronized void onResume()
	{
		if (sessionId == null)
		{
			sessionId = UUID.randomUUID().toString();
			sessionStart = SystemClock.elapsedRealtime();
			sessionEvents = 0;
			Log.i(TAG, "session " + sessionId + " started");
		}
	}

	/**
	 * Ends the running session, logging its length and how many events it had.
	 */
	public synchronized void onPause()
	{
		if (sessionId != null)
		{
			long millis = SystemClock.elapsedRealtime() - sessionStart;
			Log.i(TAG, "session " + sessionId + " stopped after " + millis + " ms, " + sessionEvents + " events");
			sessionId = null;
		}
	}

	/**
	 * Records one event with its parameters; events outside a session are recorded without one.
	 */
	public synchronized void logEvent(EventParams event)
	{
		sessionEvents++;
		Log.i(TAG, (sessionId == null ? "no session" : "session " + sessionId) + ": " + event.getName() + " " + event.getParams());
	}
}
