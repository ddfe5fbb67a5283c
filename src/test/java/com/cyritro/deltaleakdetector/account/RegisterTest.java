package com.cyritro.deltaleakdetector.account;

import static org.junit.Assert.assertEquals;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.ConfirmUserActivity;
import com.cyritro.deltaleakdetector.activities.RegisterActivity;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-up form's own checks, each with its message, then the sign-ups the cloud refuses: a
 * password its policy rejects, and an e-mail address that already has an account.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest
{
	private AppHost host;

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
	public void refusesWhatTheFormAndTheCloudRefuse() throws Exception
	{
		host = new AppHost(System.out).launch();
		host.waitFor(RegisterActivity.class, 20000);

		submit("Ann", "ann@example.com", "Leak-free9", "Leak-free9", R.string.name_too_short);
		submit("Ann B Lee", "ann@example.com", "Leak-free9", "Leak-free9", R.string.name_too_long);
		submit("Ann Lee", " ", "Leak-free9", "Leak-free9", R.string.need_email);
		submit("Ann Lee", "ann@example.com", "Leak9", "Leak9", R.string.password_length_error);
		submit("Ann Lee", "ann@example.com", "Leak-free9", "", R.string.need_confirm_password);
		submit("Ann Lee", "ann@example.com", "Leak-free", "Leak-free", R.string.password_number_criteria_error);
		submit("Ann Lee", "ann@example.com", "Leak-free9", "Leak-free8", R.string.confirm_password_doesnt_match);
		// Long enough for the form, too short for the user pool's policy.
		submit("Ann Lee", "ann@example.com", "Leak9x!", "Leak9x!", R.string.unable_to_make_new_account);

		fill("Ann Lee", "ann@example.com", "Leak-free9", "Leak-free9");
		host.click(R.id.submit);
		host.waitFor(ConfirmUserActivity.class, 20000);
		host.back();
		host.waitFor(RegisterActivity.class, 5000);
		submit("Ann Lee", "ann@example.com", "Other-pass7", "Other-pass7", R.string.email_already_used);
	}

	private void fill(String name, String email, String password, String confirm)
	{
		host.type(R.id.fullName, name);
		host.type(R.id.email, email);
		host.type(R.id.password, password);
		host.type(R.id.confirmPassword, confirm);
	}

	/** Submits the form and expects the message, the screen staying for another try. */
	private void submit(String name, String email, String password, String confirm, int message)
	{
		fill(name, email, password, confirm);
		host.click(R.id.submit);
		assertEquals(host.top().getString(message), host.nextToast(20000));
		host.waitFor(RegisterActivity.class, 0);
	}
}
