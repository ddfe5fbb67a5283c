/*
 * Lets the user move the leak detector named by the deviceId intent extra into one of the stored
 * homes. On POPULATE_HOMES it looks the detector up in the DeltaManager data store and draws its
 * use-case icon and alarm state. It then builds one clickable row per home, which posts
 * SELECT_HOME with the detector and the home reference. While an update runs, a tinted waiting
 * screen covers the list and back navigation is blocked; a failed result or HOMES_LOADED_RESULT
 * lifts both.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.a.a.dialog.DialogHelper;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.HomeListEvent;
import com.cyritro.deltaleakdetector.model.HomeSelectNavigation;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomTextView;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class HomeSelectActivity extends BaseActivity<HomeSelectNavigation>
{
    private ImageView useCaseImageView;
    private ImageView leakStatusIcon;
    private LinearLayout homeList;
    private CustomButton addHomeButton;
    /**
     * Read once from the intent and used to find the detector each time the list is populated.
     */
    private String deviceId;
    /**
     * Set on POPULATE_HOMES; updateHeader and populateHomeList read it, so they must run after
     * that lookup.
     */
    private LeakDetector leakDetector;
    private RelativeLayout tintedWaitingScreen;
    /**
     * True from UPDATE_LEAK_DETECTOR until a failed result or HOMES_LOADED_RESULT; while true,
     * back presses are swallowed.
     */
    private boolean updatingLeakDetector = false;
    
    
    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);

        if(restoredFromBundle == false)
        {
            setContentView(R.layout.activity_select_home);

            deviceId = getIntent().getStringExtra("deviceId");

            tintedWaitingScreen = ViewUtils.findViewInActivity(R.id.tintedWaitingScreen, this);

            homeList = ViewUtils.findViewInActivity(R.id.homeList, this);

            addHomeButton = ViewUtils.findViewInActivity(R.id.addHomeButton, this);
            ViewBinder.bindClick(addHomeButton, HomeListEvent.ADD_A_HOME);

            leakStatusIcon = ViewUtils.findViewInActivity(R.id.leakStatusIcon, this);

            useCaseImageView = ViewUtils.findViewInActivity(R.id.useCaseImageView, this);

            model = new HomeSelectNavigation(this);
            model.addClassListener(HomeListEvent.class, this);
            model.addClassListener(HomeDataEvent.class, this);
        }
    }

    private void updateHeader()
    {
        // The use-case icon is tinted dark grey after it is set.
        useCaseImageView.setImageResource(leakDetector.getUseCase().getIconRes());
        AppUtils.tintImage(useCaseImageView, R.color.darkGrey);

        // An active alarm shows the large alert icon; otherwise the large check icon.
        if (leakDetector.hasAlarm())
        {
            leakStatusIcon.setImageResource(R.drawable.icon_alert_large);
        }
        else
        {
            leakStatusIcon.setImageResource(R.drawable.icon_check_large);
        }
    }

    private void populateHomeList()
    {
        // Old rows are removed first, so a repeated POPULATE_HOMES rebuilds the list instead of
        // adding duplicates.
        homeList.removeAllViews();

        // Homes come from the shared data store as weak references; each row's click carries the
        // reference, not the home itself.
        Iterator<WeakReference<DeltaHome>> iterator = DeltaManager.getInstance().getDataStore().getHomeReferences();

        while(iterator.hasNext())
        {
            WeakReference<DeltaHome> homeRef = iterator.next();

            View row = ViewUtils.inflateLayout(this, R.layout.select_home_row);

            CustomTextView nameTextView = ViewUtils.findView(R.id.homeNameTextView, row);
            nameTextView.setText(homeRef.get().getName());

            // A row click posts SELECT_HOME with the current detector and that row's home
            // reference as arguments.
            ViewBinder.bindClick(row, HomeListEvent.SELECT_HOME, leakDetector, homeRef);

            homeList.addView(row);
        }
    }

    @Override
    protected boolean handleEvent(Event event)
    {
        HomeListEvent homeListEvent = event.getTypeAs(HomeListEvent.class);

        if(homeListEvent != null)
        {
            switch(homeListEvent)
            {
                case POPULATE_HOMES:
                {
                    DeltaManager manager = DeltaManager.getInstance();
                    // Looked up fresh on every populate, so the header reflects what is currently
                    // in the store.
                    leakDetector = manager.getDataStore().findLeakDetector(deviceId);
                    updateHeader();
                    populateHomeList();
                    return true;
                }

                case GO_BACK:
                {
                    // Goes through the overridden onBackPressed, so GO_BACK has no effect while an
                    // update is running.
                    onBackPressed();
                    return true;
                }
            }
        }

        HomeDataEvent homeDataEvent = event.getTypeAs(HomeDataEvent.class);

        if(homeDataEvent != null)
        {
            switch(homeDataEvent)
            {
                case UPDATE_LEAK_DETECTOR:
                    updatingLeakDetector = true;
                    tintedWaitingScreen.setVisibility(View.VISIBLE);
                    return true;

                case UPDATE_LEAK_DETECTOR_RESULT:
                {
                    // The first argument tells whether the update succeeded.
                    boolean success = event.getArg(0);

                    // Only failure lifts the waiting screen here; on success it stays up until
                    // HOMES_LOADED_RESULT arrives.
                    if(success == false)
                    {
                        updatingLeakDetector = false;
                        tintedWaitingScreen.setVisibility(View.GONE);

                        AlertDialogs.showChoiceDialog(this, null, getString(R.string.failed_to_change_homes), false, true, new DialogHelper.ButtonCallback() {

                            @Override
                            public void onSelect(String choice)
                            {

                            }
                        }, new String[0]);
                    }
                    return true;
                }

                case HOMES_LOADED_RESULT:
                {
                    tintedWaitingScreen.setVisibility(View.GONE);
                    updatingLeakDetector = false;
                    return true;
                }
            }
        }

        // Events that neither switch handles return false.
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // block leaving while the detector is being updated
        if(!updatingLeakDetector)
        {
            super.onBackPressed();
        }
    }
}
