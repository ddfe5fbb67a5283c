/*
 * Backs the app settings screen. Each time the screen becomes active, it posts SET_HOME_AMOUNT
 * after the base class has logged the screen entry. An EDIT_HOME event opens the home list screen
 * over a cleared back stack with a right-to-left transition.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.UserHomeListActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent.AnalyticsScreenName;
import com.cyritro.deltaleakdetector.events.HomeSettingsEvent;

public class SettingsModel extends BaseScreenModel
{

    public SettingsModel(BaseActivity activity)
    {
        super(activity, HomeSettingsEvent.class, AnalyticsScreenName.APP_SETTINGS_SCREEN);
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();
        // Posted on every entry, so the amount is requested again when the user returns from the
        // home list as well.
        postEnum(HomeSettingsEvent.SET_HOME_AMOUNT);
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {
        HomeSettingsEvent e = event.getTypeAs(HomeSettingsEvent.class);
        if (e != null)
        {
            switch (e)
            {
                case EDIT_HOME:
                    // The settings screen is not finished here.
                    startActivityWithFlags(UserHomeListActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    return true;
            }
        }
        return false;
    }
}
