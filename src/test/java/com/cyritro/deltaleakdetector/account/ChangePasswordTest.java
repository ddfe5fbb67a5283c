package com.cyritro.deltaleakdetector.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.AccountInformationActivity;
import com.cyritro.deltaleakdetector.activities.ChangePasswordActivity;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Changing the password from the account screen: the button waits for a current password and two
 * new ones that agree, the new one must hold a number, a wrong current password is refused, the
 * right one changes it and the screen closes; too many wrong tries and the cloud makes the user
 * wait. The new password then signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest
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
	public void changesThePassword() throws Exception
	{
		host = new AppHost(System.out);
		host.signUpAndSignIn("Ann Lee", "ann@example.com", "Leak-free9");
		host.waitFor(GetStartedActivity.class, 30000);
		DetectorHome.add(host, "Lake house", "DLD-0001", "Laundry");
		host.relaunch().waitFor(DashboardActivity.class, 30000);
		host.click(R.id.accountInfo);
		host.waitFor(AccountInformationActivity.class, 5000);
		host.click(R.id.changePasswordLayout);
		host.waitFor(ChangePasswordActivity.class, 5000);

		fill("", "Leak-free10", "Leak-free10");
		assertFalse("no current password", button());
		fill("Leak-free9", "Leak9", "Leak9");
		assertFalse("too short", button());
		fill("Leak-free9", "Leak-free10", "Leak-free1");
		assertFalse("the new ones differ", button());
		fill("Leak-free9", "Leak-free", "Leak-free");
		assertTrue(button());
		change(R.string.password_number_criteria_error);
		fill("Wrong-pass1", "Leak-free10", "Leak-free10");
		change(R.string.password_reset_failed);
		fill("Leak-free9", "Leak-free10", "Leak-free10");
		change(R.string.password_reset_succeeded);
		host.waitFor(AccountInformationActivity.class, 5000);

		host.click(R.id.changePasswordLayout);
		host.waitFor(ChangePasswordActivity.class, 5000);
		fill("Wrong-pass1", "Leak-free11", "Leak-free11");
		for (int i = 0; i < 5; i++)
		{
			change(R.string.password_reset_failed);
		}
		change(R.string.password_reset_attempt_time_limit_exceeded);

		host.back();
		host.waitFor(AccountInformationActivity.class, 5000);
		host.click(R.id.logoutButton);
		host.waitFor(SignInActivity.class, 20000);
		host.type(R.id.password, "Leak-free10");
		host.click(R.id.login);
		host.waitFor(DashboardActivity.class, 30000);
	}

	private void fill(String current, String password, String confirm)
	{
		host.type(R.id.currentPasswordEditText, current);
		host.type(R.id.newPasswordEditText, password);
		host.type(R.id.confirmPasswordEditText, confirm);
		host.run(100);
	}

	private boolean button()
	{
		return host.top().findViewById(R.id.resetPasswordButton).isEnabled();
	}

	private void change(int message)
	{
		host.click(R.id.resetPasswordButton);
		assertEquals(host.top().getString(message), host.dialogMessage(20000));
		host.answerDialog(host.top().getString(R.string.okay), 5000);
	}
}
