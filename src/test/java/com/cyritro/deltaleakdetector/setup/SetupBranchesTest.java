package com.cyritro.deltaleakdetector.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSetupBLEConnectingActivity;
import com.cyritro.deltaleakdetector.activities.EditSubscriptionActivity;
import com.cyritro.deltaleakdetector.activities.NameDeviceActivity;
import com.cyritro.deltaleakdetector.activities.NotificationSettingsActivity;
import com.cyritro.deltaleakdetector.activities.PlacementTipActivity;
import com.cyritro.deltaleakdetector.activities.SetupProcessCompleteActivity;
import com.cyritro.deltaleakdetector.activities.SignalStrengthActivity;
import com.cyritro.deltaleakdetector.activities.UseCaseActivity;
import com.cyritro.deltaleakdetector.activities.WifiSearchActivity;
import com.cyritro.standin.cloud.CloudStandIn;
import com.cyritro.standin.detector.Detector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The other ways through setup: two detectors in reach are listed and one is picked; the network
 * is typed in by hand with its security chosen; the signal where the detector sits is weak until it
 * is moved; a phone number comes from the contacts, and an e-mail still to be confirmed gets its
 * confirmation again.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupBranchesTest
{
	private final Detector basement = new Detector().setName("Basement detector");
	private final Detector laundry = new Detector().setName("Laundry detector").setPairingId("D0:1E:7A:00:00:02")
			.addNetwork("Attic", Detector.WPA2_AES, "attic-pass", -85);

	@After
	public void stop()
	{
		basement.stop();
		laundry.stop();
		CloudStandIn.stop();
	}

	/** The toast shown since the last reset, waited for a while. */
	private static String toast(AppHost host)
	{
		for (int i = 0; i < 200 && host.lastToast() == null; i++)
		{
			host.run(25);
		}
		return host.lastToast();
	}

	/** The phone's contacts (the host's part): one person with one number. */
	public static final class Contacts extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }

		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order)
		{
			MatrixCursor row = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			row.addRow(new Object[] {"(555) 765-4321"});
			return row;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void listedDetectorTypedNetworkWeakSignalAndContacts() throws Exception
	{
		laundry.setWifiAddress(InetAddress.getByName("127.0.0.3"));
		basement.start();
		laundry.start();
		AppHost host = Setup.signedIn("dee@example.com");
		Setup.search(host);

		// Both listed; the one tapped is paired.
		host.waitForText("Basement detector", 20000);
		host.clickText("Laundry detector");
		host.waitFor(DeviceSetupBLEConnectingActivity.class, 10000);
		host.waitFor(WifiSearchActivity.class, 30000);
		assertEquals(1, laundry.getControllers().size());
		assertTrue(basement.getControllers().isEmpty());

		// The network typed in by hand, WPA2 AES chosen from the list of securities.
		host.waitForText("Attic", 20000);
		host.click(R.id.customWifiRow);
		host.typeInDialog(R.id.networkNameField, "Attic");
		host.chooseInDialog(R.id.securitySpinner, 1);
		host.typeInDialog(R.id.passwordField, "attic-pass");
		host.answerDialog(Setup.OK, 1000);
		host.waitFor(UseCaseActivity.class, 40000);
		assertEquals("Attic", laundry.getJoinedNetwork());

		// Named as its use case by default; the signal at -85 dBm is weak, then good once moved.
		host.clickText("Washing Machine");
		host.waitFor(NameDeviceActivity.class, 10000);
		host.click(R.id.nextButton);
		host.waitFor(PlacementTipActivity.class, 20000);
		assertEquals("Washing Machine", Setup.table("DLDLeakDetector").get(0).get("name").getS());
		host.click(R.id.nextButton);
		host.waitFor(SignalStrengthActivity.class, 20000);
		host.waitForText(host.top().getString(R.string.weak_signal), 10000);
		laundry.addNetwork("Attic", Detector.WPA2_AES, "attic-pass", -50);
		host.waitForText(host.top().getString(R.string.good_signal), 10000);
		host.click(R.id.nextButton);
		host.waitFor(NotificationSettingsActivity.class, 10000);

		// Setup goes on only with a recipient, and takes only a valid address.
		ShadowToast.reset();
		host.click(R.id.nextButton);
		assertEquals(host.top().getString(R.string.notification_method_required), toast(host));
		host.click(R.id.addEmailAction);
		host.typeInDialog(View.NO_ID, "dee@example");
		ShadowToast.reset();
		host.answerDialog(Setup.OK, 1000);
		assertEquals(host.top().getString(R.string.invalid_email), toast(host));

		// A number from the contacts, once reading them is allowed.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Uri contact = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");
		host.click(R.id.addSmsUserAction);
		host.clickText(host.top().getString(R.string.choose_from_contacts));
		host.answerPermissionRequest(true, 10000);
		host.answerOutside(Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(contact));
		host.waitForText("15557654321", 10000);

		// An e-mail waits for its confirmation; the confirmation is sent again.
		host.click(R.id.addEmailAction);
		host.typeInDialog(View.NO_ID, "dee@example.com");
		host.answerDialog(Setup.OK, 1000);
		host.clickText("dee@example.com");
		host.waitFor(EditSubscriptionActivity.class, 10000);
		host.click(R.id.subscriptionAction);
		host.waitForText(host.top().getString(R.string.successfully_resent_confirmation), 10000);
		String log = new String(Files.readAllBytes(CloudStandIn.log().toPath()), StandardCharsets.UTF_8);
		assertEquals(2, log.split("confirm the subscription of dee@example.com ", -1).length - 1);
		host.answerDialog(Setup.OK, 1000);
		host.waitFor(NotificationSettingsActivity.class, 10000);

		host.click(R.id.nextButton);
		host.waitFor(SetupProcessCompleteActivity.class, 10000);
		host.click(R.id.doneButton);
		host.waitFor(DashboardActivity.class, 20000);
	}
}
