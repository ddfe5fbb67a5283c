/*
 * Screen model for the home-image editor that registers NoOpEvent, reports the EDIT_HOME_IMAGE
 * analytics screen and handles no events itself.
 */
package com.cyritro.deltaleakdetector.model;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.events.NoOpEvent;

public class EditHomeImageNavigation extends BaseScreenModel
{

    public EditHomeImageNavigation(BaseActivity act)
    {
        super(act, NoOpEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.EDIT_HOME_IMAGE);
    }

    @Override
    public boolean isIgnored(Event event)
    {

        // Every event is left to the base class to decide.
        return super.isIgnored(event);
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }
}
