/*
 * Screen model for the home list. It listens for HomeEditEvent and asks for the homes to be
 * cleared and shown when its listeners are unregistered. It turns edit and add requests into
 * launches of EditHomeActivity. Both launches use CLEAR_TOP and the same slide-in-from-right
 * transition, and the boolean extra areWeEditingHome tells the two requests apart.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.EditHomeActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent.AnalyticsScreenName;
import com.cyritro.deltaleakdetector.events.HomeEditEvent;

public class HomeListScreenModel extends BaseScreenModel
{

    public HomeListScreenModel(BaseActivity activity)
    {
        super(activity, HomeEditEvent.class, AnalyticsScreenName.USER_HOME_LIST_SCREEN);
    }
    @Override
    public boolean handleEnumEvent(Event event) {
        return false;
    }

    @Override
    public void unregisterClassListeners()
    {
        // call the parent class method
        super.unregisterClassListeners();

        // post an event to clear and show the homes
        postEnum(HomeEditEvent.CLEAR_AND_SHOW_HOMES);
    }


    @Override
    public boolean isIgnored(Event event)
    {
        Object homeEvent = event.getTypeAs(HomeEditEvent.class);
        if (homeEvent != null)
        {
            // One Bundle is built per event; ADD_HOME sends no homeUuid extra, only
            // areWeEditingHome set to false.
            final Bundle params = new Bundle();
            switch((HomeEditEvent)homeEvent)
            {
                case EDIT_HOME:
                    // Arg 0 must be the home's uuid as a String; an argument of any other type
                    // fails the cast here.
                    String homeUuid = (String)event.getArg(0);
                    params.putBoolean("areWeEditingHome", true);
                    params.putString("homeUuid", homeUuid);
                    startActivityWithExtrasAndFlags(EditHomeActivity.class, params, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    return true;

                case ADD_HOME:
                    params.putBoolean("areWeEditingHome", false);
                    startActivityWithExtrasAndFlags(EditHomeActivity.class, params, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    return true;
            }
        }
        // Other HomeEditEvent values and events of any other type return false.
        return false;
    }

}
