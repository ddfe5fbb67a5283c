package com.cyritro.deltaleakdetector.account;

import static com.cyritro.deltaleakdetector.daily.Seed.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.AccountInformationActivity;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The account screen, from the dashboard's menu: it shows the user's names; an edited name goes
 * to the user pool and into the user map of each of the user's rows, from which the next start
 * reads the user; logging out ends on the sign-in screen with nothing behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInformationTest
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
	public void showsAndEditsTheNamesAndLogsOut() throws Exception
	{
		host = new AppHost(System.out);
		host.signUpAndSignIn("Ann Lee", "ann@example.com", "Leak-free9");
		host.waitFor(GetStartedActivity.class, 30000);
		DetectorHome.add(host, "Lake house", "DLD-0001", "Laundry");
		host.relaunch().waitFor(DashboardActivity.class, 30000);
		openAccount("Ann", "Lee");

		editName(R.id.firstNameLayout, "Ann", "Anna");
		editName(R.id.lastNameLayout, "Lee", "Lee-Smith");
		eventually(host, () -> assertNames("Anna", "Lee-Smith"));
		eventually(host, () -> {
			String log = cloudLog();
			assertTrue(log, log.contains("ann@example.com given_name = Anna"));
			assertTrue(log, log.contains("ann@example.com family_name = Lee-Smith"));
		});

		// The next start reads the user from the detector's row.
		host.relaunch().waitFor(DashboardActivity.class, 30000);
		openAccount("Anna", "Lee-Smith");

		host.click(R.id.logoutButton);
		host.waitFor(SignInActivity.class, 20000);
		host.back();
		eventually(host, () -> assertNull("a screen behind the sign-in", host.top()));
	}

	private static String cloudLog()
	{
		try
		{
			return new String(Files.readAllBytes(CloudStandIn.log().toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private void openAccount(String first, String last)
	{
		host.click(R.id.accountInfo);
		host.waitFor(AccountInformationActivity.class, 5000);
		assertNames(first, last);
	}

	private void assertNames(String first, String last)
	{
		assertEquals(first, ((TextView) host.top().findViewById(R.id.firstNameTextView)).getText().toString());
		assertEquals(last, ((TextView) host.top().findViewById(R.id.lastNameTextView)).getText().toString());
	}

	/** Taps the name's row and replaces the name the dialog shows. */
	private void editName(int row, String shown, String name)
	{
		host.click(row);
		host.run(200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView field = dialog.findViewById(R.id.nameField);
		assertEquals(shown, field.getText().toString());
		field.setText(name);
		host.answerDialog(host.top().getString(R.string.okay), 5000);
	}
}
