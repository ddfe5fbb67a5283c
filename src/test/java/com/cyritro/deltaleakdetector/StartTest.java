package com.cyritro.deltaleakdetector;

import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.RegisterActivity;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: SplashActivity initialises the app and, after its splash time, routes a first
 * launch with no saved user to sign-up, and a saved, signed-in user with no detector to setup.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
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
	public void routesANewUserToSignUpAndASignedInUserToSetup() throws Exception
	{
		AppHost host = new AppHost(System.out);
		host.signUpAndSignIn("Ann Lee", "ann@example.com", "Leak-free9");
		host.waitFor(GetStartedActivity.class, 30000);
		// A moment on the screen before the app is closed: GetStarted's CLEAR_BACK_STACK, still
		// queued, would otherwise reach the new splash and finish it.
		host.run(1000);

		host.relaunch().waitFor(GetStartedActivity.class, 30000);
	}
}
