package com.cyritro.deltaleakdetector.account;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.ConfirmUserActivity;
import com.cyritro.deltaleakdetector.activities.RegisterActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Confirming an account: a wrong code is refused, a new code can be sent, and a user who left
 * without confirming is sent back to the confirmation screen when signing in, where the new code
 * confirms the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmUserTest
{
	private static final String EMAIL = "ann@example.com";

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
	public void wrongCodeNewCodeAndAnUnconfirmedSignIn() throws Exception
	{
		AppHost host = new AppHost(System.out).launch();
		host.waitFor(RegisterActivity.class, 20000);
		host.type(R.id.fullName, "Ann Lee");
		host.type(R.id.email, EMAIL);
		host.type(R.id.password, "Leak-free9");
		host.type(R.id.confirmPassword, "Leak-free9");
		host.click(R.id.submit);
		host.waitFor(ConfirmUserActivity.class, 20000);
		String first = AppHost.confirmationCode(EMAIL);

		host.type(R.id.confirmationCodeEditText, first.equals("000000") ? "111111" : "000000");
		host.click(R.id.confirmButton);
		assertEquals(host.top().getString(R.string.failed_to_confirm_user), host.dialogMessage(20000));
		host.answerDialog(host.top().getString(R.string.okay), 5000);

		host.click(R.id.resendConfirmationButton);
		assertEquals(host.top().getString(R.string.confirmation_code_sent), host.dialogMessage(20000));
		host.answerDialog(host.top().getString(R.string.okay), 5000);
		String second = AppHost.confirmationCode(EMAIL);

		// Leaves without confirming, and signs in from the register screen's link.
		host.back();
		host.waitFor(RegisterActivity.class, 5000);
		host.click(R.id.alreadyHaveADeltaAcctParent);
		host.waitFor(SignInActivity.class, 5000);
		host.type(R.id.password, "Leak-free9");
		host.click(R.id.login);
		ConfirmUserActivity confirm = host.waitFor(ConfirmUserActivity.class, 20000);
		assertEquals(confirm.getString(R.string.confirm_description, EMAIL),
				((TextView) confirm.findViewById(R.id.confirmMessage)).getText().toString());

		host.type(R.id.confirmationCodeEditText, second);
		host.click(R.id.confirmButton);
		host.answerDialog(host.top().getString(R.string.okay), 20000);
		SignInActivity signIn = host.waitFor(SignInActivity.class, 20000);
		assertEquals(EMAIL, signIn.getEmail());
	}
}
