package com.cyritro.deltaleakdetector;

import com.cyritro.standin.cloud.CloudStandIn;
import com.cyritro.standin.detector.Detector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README, "Start"): brings up the stand-ins (the cloud and a detector in
 * setup mode), launches the manifest's launcher activity under Robolectric and runs the app for
 * start.seconds (20 by default), printing each screen it reaches. Not a test: surefire runs it
 * only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		AppHost.startCloud();
		Detector detector = new Detector();
		detector.start();
		try
		{
			new AppHost(System.out).launch().run(Long.getLong("start.seconds", 20) * 1000);
		}
		finally
		{
			detector.stop();
			CloudStandIn.stop();
		}
	}
}
