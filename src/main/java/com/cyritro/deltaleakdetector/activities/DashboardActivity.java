package com.cyritro.deltaleakdetector.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.CognitoManager;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.PlaceholderEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.SettingsMenuItem;
import com.cyritro.deltaleakdetector.model.DashboardModel;
import com.cyritro.deltaleakdetector.model.DeviceListPresenter;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.view.HomeFragment;
import com.cyritro.deltaleakdetector.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dashboard with one pager page per home. Page order follows the data store's home id order, and
 * swiping to a page makes that home current in DeltaManager.
 */
public class DashboardActivity extends BaseActivity<DashboardModel> 
{
    private View navigationDrawer;

    private DrawerLayout drawerLayout;

    private Toolbar toolbar;

    private LinearLayout shopItem;

    private LinearLayout accountInfoItem;

    private LinearLayout notificationSettingsItem;

    private RelativeLayout settingsItem;

    private LinearLayout legalItem;

    private RelativeLayout helpItem;

    private LinearLayout addProductItem;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ViewPager homeViewPager;

    private HomePagerAdapter pagerAdapter;

    private CustomTextView refreshButton;

    private DeviceListPresenter deviceListPresenter;

    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);

        // When restoredFromBundle is set, no views, listeners or model are assigned here, so every
        // field of this class stays null as far as this method goes.
        if (!restoredFromBundle)
        {
            setContentView(R.layout.activity_dashboard);

            drawerLayout = (DrawerLayout) ViewUtils.findViewInActivity(R.id.drawerLayout, this);
            toolbar = (Toolbar) ViewUtils.findViewInActivity(R.id.toolbar, this);
            navigationDrawer = ViewUtils.findViewInActivity(R.id.navigationDrawer, this);
            swipeRefreshLayout = (SwipeRefreshLayout) ViewUtils.findViewInActivity(R.id.swipeLayout, this);
            swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadHomes();
                }
            });

            homeViewPager = (ViewPager) ViewUtils.findViewInActivity(R.id.homeViewPager, this);
            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
            homeViewPager.setAdapter(pagerAdapter);
            homeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // The page position is used directly as an index into the data store's homes.
                    // This holds only while the adapter's fragment order matches getHomeUuids(),
                    // which refreshPages keeps in step.
                    DeltaManager deltaManager = DeltaManager.getInstance();
                    deltaManager.setHome(deltaManager.getDataStore().getHomeAt(position));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Swipe refresh is on only while the reported state is 0 and off for every
                    // other state.
                    updateSwipeEnabled(state == 0);
                }
            });

            // One tint colour is multiplied into every drawer icon below, so all seven icons share
            // the darkGrey colouring.
            int tint = ContextCompat.getColor(this, R.color.darkGrey);

            addProductItem = (LinearLayout) ViewUtils.findView(R.id.addProduct, navigationDrawer);
            setViewStyle(addProductItem, SettingsMenuItem.ADD_PRODUCT);
            ImageView img = (ImageView) ViewUtils.findView(R.id.addProductIcon, navigationDrawer);
            img.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
            accountInfoItem = (LinearLayout) ViewUtils.findView(R.id.accountInfo, navigationDrawer);
            setViewStyle(accountInfoItem, SettingsMenuItem.ACCOUNT_INFORMATION);
            img = (ImageView) ViewUtils.findView(R.id.accountInfoIcon, navigationDrawer);
            img.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
            notificationSettingsItem = (LinearLayout) ViewUtils.findView(R.id.notificationSettings, navigationDrawer);
            setViewStyle(notificationSettingsItem, SettingsMenuItem.NOTIFICATION_SETTINGS);
            img = (ImageView) ViewUtils.findView(R.id.notificationSettingsIcon, navigationDrawer);
            img.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
            settingsItem = (RelativeLayout) ViewUtils.findView(R.id.settings, navigationDrawer);
            setViewStyle(settingsItem, SettingsMenuItem.SETTINGS);
            img = (ImageView) ViewUtils.findView(R.id.settingsIcon, navigationDrawer);
            img.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
            shopItem = (LinearLayout) ViewUtils.findView(R.id.shop, navigationDrawer);
            setViewStyle(shopItem, SettingsMenuItem.SHOP);
            img = (ImageView) ViewUtils.findView(R.id.shopIcon, navigationDrawer);
            img.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
            legalItem = (LinearLayout) ViewUtils.findView(R.id.legal, navigationDrawer);
            setViewStyle(legalItem, SettingsMenuItem.LEGAL);
            img = (ImageView) ViewUtils.findView(R.id.legalIcon, navigationDrawer);
            img.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
            helpItem = (RelativeLayout) ViewUtils.findView(R.id.help, navigationDrawer);
            setViewStyle(helpItem, SettingsMenuItem.HELP);
            img = (ImageView) ViewUtils.findView(R.id.helpIcon, navigationDrawer);
            img.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);

            refreshButton = (CustomTextView) ViewUtils.findViewInActivity(R.id.refreshButton, this);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadHomes();
                }
            });

            // The model is created only after the views and pager exist. Listeners are added for
            // four event classes, but handleEvent acts only on HomeDataEvent and SettingsMenuItem.
            model = new DashboardModel(this);
            model.addClassListener(PlaceholderEvent.class, this);
            model.addClassListener(HomeDataEvent.class, this);
            model.addClassListener(SettingsMenuItem.class, this);
            model.addClassListener(PushMessageEvent.class, this);
            // The home pages post HomeStateEvent.DEVICE_SELECTED when a detector is tapped; this
            // one presenter, living as long as the dashboard, opens its detail screen.
            deviceListPresenter = new DeviceListPresenter(this);

            final android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View view, float slideOffset)
                {

                }

                @Override
                public void onDrawerOpened(View view)
                {
                    DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.NAV_BAR));
                }

                @Override
                public void onDrawerClosed(View view)
                {
                    DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.NAV_BAR));
                }

                @Override
                public void onDrawerStateChanged(int newState)
                {

                }
            });
            drawerLayout.setDrawerListener(drawerToggle);

            // View.post defers this call to the UI message queue, so it runs after onManagerCreate
            // has returned.
            drawerLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    drawerToggle.syncState();
                }
            });
        }
    }


    /**
     * swipeRefreshLayout is assigned only on a fresh create, hence the null check before use.
     */
    private void updateSwipeEnabled(boolean enabled)
    {
        if (swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setEnabled(enabled);
        }
    }


    /**
     * With no CognitoManager, nothing is posted, so no load result event comes from this call.
     */
    public void loadHomes()
    {
        CognitoManager cognitoManager = DeltaManager.getInstance().getCloudManager();
        if (cognitoManager != null)
        {
            model.postEnum(HomeDataEvent.LOAD_HOMES_PERSISTENTLY, cognitoManager.getCognitoId());
        }
    }

    public void hideRefreshing()
    {
        swipeRefreshLayout.setRefreshing(false);
    }

    public void setRefreshEnabled(boolean enabled)
    {
        swipeRefreshLayout.setRefreshEnabled(enabled);
    }

    @Override
    public boolean handleEvent(Event evt)
    {
        // Returns true only for LOAD_HOMES_PERSISTENTLY_RESULT. SettingsMenuItem events and all
        // others fall through to false.
        HomeDataEvent homeEvent = evt.getTypeAs(HomeDataEvent.class);
        if (homeEvent != null)
        {
            switch (homeEvent)
            {
                case LOAD_HOMES_PERSISTENTLY_RESULT:
                    // With no homes, the pager is left untouched, but the result still counts as
                    // handled.
                    if (DeltaManager.getInstance().getDataStore().hasHomes())
                    {
                        // We have homes
                        // Now see if we need to update the current home
                        showSelectedHome();
                    }
                    return true;
            }
        }
        SettingsMenuItem item = evt.getTypeAs(SettingsMenuItem.class);
        if (item != null)
        {
            // closeDrawer runs for every menu item except HELP, and the event still returns
            // false.
            if (item != SettingsMenuItem.HELP)
            {
                drawerLayout.closeDrawer(navigationDrawer);
            }
        }
        return false;
    }

    /**
     * Shows the current home's page, or page 0 when DeltaManager has no current home or its
     * reference has been cleared.
     */
    private void showSelectedHome()
    {
        DeltaManager deltaManager = DeltaManager.getInstance();
        int i = 0;

        if (deltaManager.getHomeRef() != null && deltaManager.getHomeRef().get() != null)
        {
            String homeId = ((DeltaHome) deltaManager.getHomeRef().get()).gethomeUuid();
            i = deltaManager.getDataStore().indexOfHome(homeId);
        }

        // Refresh the homes
        pagerAdapter.refreshPages();

        // Let the pager adapter load all the data
        pagerAdapter.notifyDataSetChanged();

        // We have homes. So find the appropriate position to show.
        homeViewPager.setCurrentItem(i);
    }

    @Override
    public void onBackPressed()
    {
        // superBackPressed runs only when isDrawerOpen reports false for the drawer.
        if (drawerLayout.isDrawerOpen(navigationDrawer))
        {
            drawerLayout.closeDrawer(navigationDrawer);
        }
        else
        {
            superBackPressed();
        }
    }

    /**
     * Keeps one HomeFragment per home id, reusing the existing fragment across refreshes instead
     * of building a new one.
     */
    private class HomePagerAdapter extends FragmentStatePagerAdapter
    {

        private final ArrayList<HomeFragment> fragments;

        HomePagerAdapter(FragmentManager fm)
        {
            super(fm);
            fragments = new ArrayList<>();
        }

        /**
         * Rebuilds the page list in home id order and reuses fragments by id. Example: fragments
         * for [A, B] and new ids [B, C] give [B (reused), C (new)], and A is dropped. An empty id
         * list leaves no pages. A repeated id gets the same fragment instance at both positions.
         */
        public void refreshPages()
        {
            DeltaManager manager = DeltaManager.getInstance();
            List<String> homeIds = manager.getDataStore().getHomeUuids();

            // First, create a map between home id and fragment.  Home id is convenient because
            // it is stable.  The same home can move around the data store, so the list index
            // isn't stable between data store changes.
            Map<String, HomeFragment> homeIdToFragment = new HashMap<>();

            // Convert the array list to a set so that we can check for items in the home id list
            // easily.
            Set<String> homeIdSet = new HashSet<>(homeIds);

            // Go through each fragment in the existing array
            for (HomeFragment fragment : fragments)
            {
                // If its id is in the new list of home ids, then keep the fragment
                // and add it to the map with its id.
                if (homeIdSet.contains(fragment.getHomeId()))
                {
                    homeIdToFragment.put(fragment.getHomeId(), fragment);
                }
            }

            // Next, add all missing IDs
            for (String homeId : homeIdSet)
            {

                if (!homeIdToFragment.containsKey(homeId))
                {
                    // Home ID is new - create the fragment.
                    HomeFragment homeFragment = createHomeFragment(homeId);

                    // Put the fragment into the map so we don't recreate it.
                    homeIdToFragment.put(homeId, homeFragment);
                }
            }

            // Okay, now we have a map full of fragments - one mapped to each unique home id.
            // Remove all fragments from our array of fragments
            fragments.clear();

            // Now we fill the fragments array based on the order of the home id list.
            for (String homeId : homeIds)
            {
                // Never null: every id in homeIds was either kept from the old fragments or
                // created in the previous loop.
                fragments.add(homeIdToFragment.get(homeId));
            }
        }

        private HomeFragment createHomeFragment(String homeId)
        {
            return HomeFragment.newInstance(DashboardActivity.this, homeId);
        }

        @Override
        public Fragment getItem(int position)
        {
            // position must be in 0..size-1, or ArrayList throws IndexOutOfBoundsException.
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE: pages are recreated after every data change
            return -2;
        }
    }

}
