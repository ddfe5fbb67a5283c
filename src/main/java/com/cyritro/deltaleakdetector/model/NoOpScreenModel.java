/*
 * Minimal screen model registered with the base class for CrashReportEvent and no analytics screen
 * name; both overrides return false for every event.
 */
package com.cyritro.deltaleakdetector.model;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.events.CrashReportEvent;

public class NoOpScreenModel extends BaseScreenModel
{

    public NoOpScreenModel(BaseActivity activity)
    {
        super(activity, CrashReportEvent.class);
    }

    @Override
    public boolean handleEnumEvent(Event event) {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {
        return false;
    }
}
