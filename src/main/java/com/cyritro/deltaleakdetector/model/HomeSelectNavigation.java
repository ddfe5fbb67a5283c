/*
 * Drives home selection: picking a home saves the given detector against that home, reloads the
 * homes, and then posts GO_BACK. The chain runs through posted events. SELECT_HOME posts
 * UPDATE_LEAK_DETECTOR, a successful UPDATE_LEAK_DETECTOR_RESULT posts LOAD_HOMES, and
 * HOMES_LOADED_RESULT posts GO_BACK only while screenActive is true. ADD_A_HOME instead opens the
 * edit-home activity and clears screenActive, so a later home load posts no GO_BACK.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.EditHomeActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.HomeListEvent;

import java.lang.ref.WeakReference;

public class HomeSelectNavigation extends BaseScreenModel
{

    public HomeSelectNavigation(BaseActivity act)
    {
        super(act, HomeListEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.HOME_SELECT_SCREEN);
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();
        // POPULATE_HOMES is posted each time listeners are unregistered, after the base class has
        // unregistered its own.
        postEnum(HomeListEvent.POPULATE_HOMES);
    }

    @Override
    public boolean isIgnored(Event event)
    {
        // BEGIN HOME LIST EVENTS
        HomeListEvent lEvent = event.getTypeAs(HomeListEvent.class);
        if (lEvent != null)
        {
            switch (lEvent)
            {
                case ADD_A_HOME:
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("areWeEditingHome", false);
                    startActivityWithExtrasAndFlags(EditHomeActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    // Clearing screenActive keeps the HOMES_LOADED_RESULT case below from posting
                    // GO_BACK once this screen has handed off to the add-home flow.
                    screenActive = false;
                    return true;
                case SELECT_HOME:
                    // Arg 0 is the detector and arg 1 a weak reference to the chosen home; both
                    // are passed on unchanged.
                    LeakDetector detector = (LeakDetector) event.getArg(0);
                    @SuppressWarnings("unchecked")
                    WeakReference<DeltaHome> home = (WeakReference<DeltaHome>) event.getArg(1);
                    // Post the analytics event
                    DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.HOME_CHANGED));
                    // The outcome returns as UPDATE_LEAK_DETECTOR_RESULT, handled below.
                    postEnum(HomeDataEvent.UPDATE_LEAK_DETECTOR, detector, DeltaManager.getInstance().getCurrentUser(), home, false);
                    return true;
            }
        }
        // END HOME LIST EVENTS

        // BEGIN HOME DATA EVENTS
        HomeDataEvent hEvent = event.getTypeAs(HomeDataEvent.class);
        if (hEvent != null)
        {
            switch (hEvent)
            {
                case UPDATE_LEAK_DETECTOR_RESULT:
                    // A null arg here would throw NullPointerException on unboxing. On false the
                    // chain stops, with no reload and no GO_BACK.
                    boolean success = (Boolean) event.getArg(0);
                    if (success)
                    {
                        postEnum(HomeDataEvent.LOAD_HOMES, DeltaManager.getInstance().getCloudManager().getCognitoId());
                    }
                    return true;
                case HOMES_LOADED_RESULT:
                    if (screenActive)
                    {
                        postEnum(HomeListEvent.GO_BACK);
                    }
                    return true;
            }
        }
        // END HOME DATA EVENTS

        return false;
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }
}
