package com.cyritro.deltaleakdetector.daily;

import static com.cyritro.deltaleakdetector.daily.Seed.eventually;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.AccountInformationActivity;
import com.cyritro.deltaleakdetector.activities.AppSettingsActivity;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSearchActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.LegalActivity;
import com.cyritro.deltaleakdetector.activities.NotificationSettingsActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard from the start: one page per home with its detectors, the drawer's items, and a
 * reload that shows what the cloud now holds (no detector left → GetStarted).
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest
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
	public void showsEachHomeTheDrawerAndAReload() throws Exception
	{
		AppHost host = new AppHost(System.out);
		Seed seed = Seed.signedIn(host, "dash@example.com");
		DeltaHome lake = seed.home("Lake house");
		seed.detector(lake, "DLD-0001", "Laundry", ApplianceType.WASHING_MACHINE);
		seed.detector(lake, "DLD-0002", "Kitchen sink", ApplianceType.SINK);
		DeltaHome cabin = seed.home("Cabin");
		seed.detector(cabin, "DLD-0003", "Water heater", ApplianceType.WATER_HEATER);

		DashboardActivity dashboard = seed.relaunch();
		ViewPager pager = dashboard.findViewById(R.id.homeViewPager);
		eventually(host, () -> {
			assertEquals(2, pager.getAdapter().getCount());
			assertEquals(List.of("Lake house: Laundry, Kitchen sink"), pages(pager, "Lake house"));
		});
		pager.setCurrentItem(1);
		eventually(host, () -> {
			assertEquals(List.of("Cabin: Water heater"), pages(pager, "Cabin"));
			assertEquals("Cabin", DeltaManager.getInstance().getHomeRef().get().getName());
		});

		// Opened again, the dashboard shows the home last chosen.
		ViewPager again = seed.relaunch().findViewById(R.id.homeViewPager);
		eventually(host, () -> assertEquals(1, again.getCurrentItem()));

		// The drawer's items: the app's screens, and the shop and help pages in the browser.
		drawer(host, R.id.accountInfo, AccountInformationActivity.class);
		drawer(host, R.id.notificationSettings, NotificationSettingsActivity.class);
		drawer(host, R.id.settings, AppSettingsActivity.class);
		host.click(R.id.legal);
		host.waitFor(LegalActivity.class, 10000);
		host.click(R.id.privacyPolicyParent);
		host.click(R.id.warrantyPolicyParent);
		eventually(host, () -> assertEquals(2, host.outsideIntents().size()));
		host.back();
		host.waitFor(DashboardActivity.class, 5000);
		host.click(R.id.shop);
		host.click(R.id.help);
		eventually(host, () -> assertEquals(4, host.outsideIntents().size()));
		List<String> links = new ArrayList<>();
		host.outsideIntents().forEach(i -> links.add(i.getAction() + " " + i.getDataString()));
		links.sort(null);
		assertEquals(List.of("android.intent.action.VIEW https://example.com/help",
				"android.intent.action.VIEW https://example.com/privacy",
				"android.intent.action.VIEW https://example.com/shop",
				"android.intent.action.VIEW https://example.com/warranty"), links);

		// A detector another phone set up shows after a reload; one deleted everywhere goes.
		seed.detector(cabin, "DLD-0004", "Tub", ApplianceType.TUB_SHOWER);
		host.pullToRefresh(R.id.swipeLayout);
		eventually(host, () -> assertEquals(List.of("Cabin: Water heater, Tub"), pages(again, "Cabin")));

		for (String id : new String[] {"DLD-0001", "DLD-0002", "DLD-0003", "DLD-0004"})
		{
			seed.deleted(id);
		}
		host.click(R.id.refreshButton);
		host.waitFor(GetStartedActivity.class, 10000);

		// Add product leads to the detector search (last: the search goes on by itself).
		seed.detector(cabin, "DLD-0005", "Toilet", ApplianceType.TOILET);
		seed.relaunch();
		host.click(R.id.addProduct);
		host.waitFor(DeviceSearchActivity.class, 10000);
	}

	/** Opens a drawer item, expects its screen, and goes back to the dashboard. */
	private static void drawer(AppHost host, int item, Class<? extends android.app.Activity> screen)
	{
		host.click(item);
		host.waitFor(screen, 10000);
		host.back();
		host.waitFor(DashboardActivity.class, 10000);
	}

	/** The pager's built pages for the home, as "name: detector, detector". */
	private static List<String> pages(ViewPager pager, String home)
	{
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			View page = pager.getChildAt(i);
			String name = ((TextView) page.findViewById(R.id.homeNameTextView)).getText().toString();
			if (!name.equals(home))
			{
				continue;
			}
			ListView list = page.findViewById(R.id.detectorListView);
			StringBuilder line = new StringBuilder(name).append(": ");
			for (int row = 0; row < list.getAdapter().getCount(); row++)
			{
				TextView view = (TextView) list.getAdapter().getView(row, null, list);
				line.append(row == 0 ? "" : ", ").append(view.getText());
			}
			shown.add(line.toString());
		}
		return shown;
	}
}
