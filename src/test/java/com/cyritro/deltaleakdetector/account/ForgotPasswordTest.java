package com.cyritro.deltaleakdetector.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.ForgotPasswordActivity;
import com.cyritro.deltaleakdetector.activities.ForgotPasswordEnterCodeActivity;
import com.cyritro.deltaleakdetector.activities.ForgotPasswordResetPasswordActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A forgotten password, over its three screens: the e-mail (checked by the app, then by the
 * cloud), the code from the e-mail (sent again on request), and the new password (checked by the
 * app, then the code by the cloud); after a wrong code, back to the code screen, and the reset
 * signs in with the new password.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest
{
	private static final String EMAIL = "ann@example.com";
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
	public void resetsAForgottenPassword() throws Exception
	{
		host = new AppHost(System.out).signUp("Ann Lee", EMAIL, "Leak-free9");
		host.click(R.id.forgotPasswordParent);
		host.waitFor(ForgotPasswordActivity.class, 5000);
		host.type(R.id.email, "ann@example");
		host.click(R.id.continueButton);
		expectDialog(R.string.not_valid_email);
		host.type(R.id.email, "bob@example.com");
		host.click(R.id.continueButton);
		expectDialog(R.string.username_not_found);
		host.type(R.id.email, EMAIL);
		host.click(R.id.continueButton);
		host.waitFor(ForgotPasswordEnterCodeActivity.class, 20000);

		host.click(R.id.confirmButton);
		expectDialog(R.string.invalid_confirmation_code);
		String first = AppHost.passwordResetCode(EMAIL);
		host.click(R.id.didntGetEmailLayout);
		expectDialog(R.string.new_confirmation_code_sent);
		host.run(1000);
		String code = AppHost.passwordResetCode(EMAIL);
		assertNotEquals("a new code", first, code);
		host.type(R.id.confirmationCode, code.equals("000000") ? "111111" : "000000");
		host.click(R.id.confirmButton);
		host.waitFor(ForgotPasswordResetPasswordActivity.class, 5000);
		reset("Leak9", "Leak9", R.string.password_length_error);
		reset("Leak-free", "Leak-free", R.string.password_number_criteria_error);
		reset("Leak-free10", "Leak-free11", R.string.passwords_dont_match);
		reset("Leak-free10", "Leak-free10", R.string.confirmation_code_mismatch);

		host.back();
		host.waitFor(ForgotPasswordEnterCodeActivity.class, 5000);
		host.type(R.id.confirmationCode, code);
		host.click(R.id.confirmButton);
		host.waitFor(ForgotPasswordResetPasswordActivity.class, 5000);
		host.type(R.id.password, "Leak-free10");
		host.type(R.id.password2, "Leak-free10");
		host.click(R.id.resetPasswordButton);
		assertEquals(host.top().getString(R.string.password_reset_succeeded), host.dialogMessage(20000));
		host.answerDialog(host.top().getString(R.string.okay), 5000);

		host.waitFor(SignInActivity.class, 5000);
		host.type(R.id.password, "Leak-free10");
		host.click(R.id.login);
		host.waitFor(GetStartedActivity.class, 30000);
	}

	private void reset(String password, String confirm, int message)
	{
		host.type(R.id.password, password);
		host.type(R.id.password2, confirm);
		host.click(R.id.resetPasswordButton);
		expectDialog(message);
	}

	/** The dialog shows the message; OK closes it, the screen staying for another try. */
	private void expectDialog(int message)
	{
		Class<?> screen = host.top().getClass();
		assertEquals(host.top().getString(message), host.dialogMessage(20000));
		host.answerDialog(host.top().getString(R.string.okay), 5000);
		assertEquals(screen, host.top().getClass());
	}
}
