package com.cyritro.deltaleakdetector.daily;

import static com.cyritro.deltaleakdetector.daily.Seed.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.AppSettingsActivity;
import com.cyritro.deltaleakdetector.activities.EditHomeActivity;
import com.cyritro.deltaleakdetector.activities.PictureCropActivity;
import com.cyritro.deltaleakdetector.activities.UserHomeListActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * App settings and the user's homes: the unit, version and home count; then the home list, adding
 * a home with a picture from the picker (cropped), renaming one with a photo from the camera, and
 * deleting one; each saved to DLDUserSettings and to the home map of the home's detectors.
 */
@RunWith(RobolectricTestRunner.class)
public class HomesTest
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
	public void setsTheUnitAndAddsEditsAndDeletesHomes() throws Exception
	{
		AppHost host = new AppHost(System.out);
		Seed seed = Seed.signedIn(host, "homes@example.com");
		DeltaHome lake = seed.home("Lake house");
		seed.detector(lake, "DLD-0001", "Laundry", ApplianceType.WASHING_MACHINE);
		seed.relaunch();

		host.click(R.id.settings);
		AppSettingsActivity settings = host.waitFor(AppSettingsActivity.class, 10000);
		eventually(host, () -> assertEquals(List.of("1", "°F", "Version 1.0 (build 1)"),
				texts(settings, R.id.homeAmountTextView, R.id.tempUnitsTextView, R.id.appInfo)));
		host.click(R.id.tempUnitsLayout);
		choose(host, 1);
		eventually(host, () -> assertEquals("°C", text(settings, R.id.tempUnitsTextView)));
		assertEquals(AppUtils.TemperatureUnit.Celsius, DeltaManager.getInstance().getTemperatureUnit());

		// Add a home with a picture from the picker, cropped.
		host.click(R.id.homeSettingsLayout);
		UserHomeListActivity list = host.waitFor(UserHomeListActivity.class, 10000);
		eventually(host, () -> assertEquals(List.of("Lake house"), homes(list)));
		host.click(R.id.addHomeRow);
		host.waitFor(EditHomeActivity.class, 10000);
		host.type(R.id.homeNameEditText, "Cabin");
		host.click(R.id.select_image_button);
		choose(host, 0);
		outside(host, Intent.ACTION_OPEN_DOCUMENT);
		host.returnFromOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(800, 600))));
		String cabinPicture = crop(host);
		host.click(R.id.toolbar_button);
		eventually(host, () -> assertEquals("The home was created.", host.dialogMessage()));
		host.answerDialog("OK", 5000);
		host.waitFor(UserHomeListActivity.class, 10000);
		eventually(host, () -> assertEquals(List.of("Lake house", "Cabin"), homes(list)));
		String cabinId = DeltaManager.getInstance().getDataStore().getHomeAt(1).get().gethomeUuid();
		Map<String, AttributeValue> home = seed.homeRow(cabinId).get("home").getM();
		assertEquals("Cabin", home.get("name").getS());
		assertEquals(cabinPicture, home.get("imagePath").getS());

		// Rename the first home, with a new photo from the camera; its detector's row follows.
		clickRow(list, "Lake house");
		EditHomeActivity edit = host.waitFor(EditHomeActivity.class, 10000);
		host.run(200);
		assertEquals("Lake house", text(edit, R.id.homeNameEditText));
		assertFalse("nothing changed, nothing to save", edit.findViewById(R.id.toolbar_button).isEnabled());
		host.type(R.id.homeNameEditText, "Lake cottage");
		host.click(R.id.select_image_button);
		choose(host, 1);
		Intent camera = outside(host, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shot, new ByteArrayInputStream(png(640, 480)));
		host.returnFromOutside(Activity.RESULT_OK, null);
		crop(host);
		host.click(R.id.toolbar_button);
		eventually(host, () -> assertEquals("The home was updated.", host.dialogMessage()));
		host.answerDialog("OK", 5000);
		host.back();
		host.waitFor(UserHomeListActivity.class, 10000);
		eventually(host, () -> assertEquals(List.of("Lake cottage", "Cabin"), homes(list)));
		assertEquals("Lake cottage", seed.homeRow(lake.gethomeUuid()).get("home").getM().get("name").getS());
		assertEquals("Lake cottage", seed.detectorRow("DLD-0001").get("home").getM().get("name").getS());

		// Rename the other without a new picture: it keeps its picture. Then delete it (no detectors).
		clickRow(list, "Cabin");
		host.waitFor(EditHomeActivity.class, 10000);
		host.type(R.id.homeNameEditText, "Cabin in the woods");
		host.click(R.id.toolbar_button);
		eventually(host, () -> assertEquals("The home was updated.", host.dialogMessage()));
		host.answerDialog("OK", 5000);
		home = seed.homeRow(cabinId).get("home").getM();
		assertEquals("Cabin in the woods", home.get("name").getS());
		assertEquals(cabinPicture, home.get("imagePath").getS());
		host.click(R.id.deleteButton);
		host.waitFor(UserHomeListActivity.class, 10000);
		eventually(host, () -> assertEquals(List.of("Lake cottage"), homes(list)));
		assertNull(seed.homeRow(cabinId));
		host.back();
		host.waitFor(AppSettingsActivity.class, 10000);
		eventually(host, () -> assertEquals("1", text(settings, R.id.homeAmountTextView)));
	}

	/** The crop screen: waits for the picture, uses the crop, and returns the saved file's path. */
	static String crop(AppHost host)
	{
		PictureCropActivity crop = host.waitFor(PictureCropActivity.class, 10000);
		for (long end = System.currentTimeMillis() + 10000;
				((android.widget.ImageView) crop.findViewById(R.id.touchImageView)).getDrawable() == null && System.currentTimeMillis() < end; )
		{
			host.run(50);
		}
		host.click(R.id.usePhotoButton);
		String path = shadowOf(crop).getResultIntent().getStringExtra("cropped_photo_path");
		host.waitFor(EditHomeActivity.class, 10000);
		assertTrue(path, new File(path).length() > 0);
		return path;
	}

	/** Picks the item at the index in the single-choice dialog, once it shows. */
	static void choose(AppHost host, int index)
	{
		eventually(host, () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			ListView choices = (ListView) ((ViewGroup) dialog.findViewById(R.id.content)).getChildAt(0);
			choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
		});
	}

	/** Grants the permissions the screen asks for, then waits for the outside app it opens. */
	static Intent outside(AppHost host, String action)
	{
		host.answerPermissionRequest(true, 20000);
		eventually(host, () -> assertEquals(action, host.outsideIntents().get(host.outsideIntents().size() - 1).getAction()));
		return host.outsideIntents().get(host.outsideIntents().size() - 1);
	}

	static File picture(int width, int height) throws Exception
	{
		File file = File.createTempFile("home", ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(png(width, height));
		}
		return file;
	}

	static byte[] png(int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	private static void clickRow(UserHomeListActivity list, String name)
	{
		LinearLayout rows = list.findViewById(R.id.homesContainer);
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			View row = rows.getChildAt(i);
			if (name.contentEquals(((TextView) row.findViewById(R.id.homeNameTextView)).getText()))
			{
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no home " + name);
	}

	private static List<String> homes(UserHomeListActivity list)
	{
		LinearLayout rows = list.findViewById(R.id.homesContainer);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			names.add(((TextView) rows.getChildAt(i).findViewById(R.id.homeNameTextView)).getText().toString());
		}
		return names;
	}

	private static List<String> texts(Activity screen, int... ids)
	{
		List<String> texts = new ArrayList<>();
		for (int id : ids)
		{
			texts.add(text(screen, id));
		}
		return texts;
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
