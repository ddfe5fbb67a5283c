package com.cyritro.deltaleakdetector.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.amazonaws.services.cognitoidentityprovider.model.AdminResetUserPasswordRequest;
import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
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
 * Sign-out from the get-started screen, then signing in again: without a network, with a wrong
 * password, after an administrator reset the password (the code sends the user through the
 * password reset), and with the new password to the dashboard, as the user has a detector.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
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
	public void signsOutAndInThroughWhatTheCloudAnswers() throws Exception
	{
		AppHost host = new AppHost(System.out);
		host.signUpAndSignIn("Ann Lee", EMAIL, "Leak-free9");
		host.waitFor(GetStartedActivity.class, 30000);
		DetectorHome.add(host, "Lake house", "DLD-0001", "Laundry");

		host.click(R.id.logoutLayout);
		host.waitFor(SignInActivity.class, 20000);
		// Signed out for good: a new start asks for the password.
		host.relaunch().waitFor(SignInActivity.class, 20000);

		ConnectivityManager connectivity = (ConnectivityManager) host.top().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.type(R.id.password, "Leak-free9");
		host.click(R.id.login);
		assertEquals(host.top().getString(R.string.no_internet), host.nextToast(5000));
		shadowOf(connectivity).setActiveNetworkInfo(network);

		host.type(R.id.password, "Wrong-pass1");
		host.click(R.id.login);
		assertEquals(host.top().getString(R.string.aws_sign_in_error), host.nextToast(20000));
		host.waitFor(SignInActivity.class, 0);

		resetByAdministrator(host);
		host.type(R.id.password, "Leak-free9");
		host.click(R.id.login);
		host.waitFor(ForgotPasswordEnterCodeActivity.class, 20000);
		host.type(R.id.confirmationCode, AppHost.passwordResetCode(EMAIL));
		host.click(R.id.confirmButton);
		host.waitFor(ForgotPasswordResetPasswordActivity.class, 5000);
		host.type(R.id.password, "Leak-free10");
		host.type(R.id.password2, "Leak-free10");
		host.click(R.id.resetPasswordButton);
		host.answerDialog(host.top().getString(R.string.okay), 20000);
		host.waitFor(SignInActivity.class, 5000);
		host.type(R.id.password, "Leak-free10");
		host.click(R.id.login);
		host.waitFor(DashboardActivity.class, 30000);
	}

	/** What an administrator's AdminResetUserPassword does to the account, as from the console. */
	private static void resetByAdministrator(AppHost host)
	{
		AmazonCognitoIdentityProviderClient admin = new AmazonCognitoIdentityProviderClient(new BasicAWSCredentials("admin", "admin"));
		admin.adminResetUserPassword(new AdminResetUserPasswordRequest()
				.withUserPoolId(host.top().getString(R.string.user_pool_id)).withUsername(EMAIL));
	}
}
