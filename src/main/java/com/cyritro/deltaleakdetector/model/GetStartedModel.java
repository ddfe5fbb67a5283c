/*
 * Posts CLEAR_BACK_STACK with its own activity class when constructed, then waits for either a
 * request to open device search or a sign-out. Device search opens with CLEAR_TOP. Sign-out starts
 * sign-in in a fresh task.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DeviceSearchActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.DeviceSearchNavigation;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;

public class GetStartedModel extends BaseScreenModel
{

    public GetStartedModel(BaseActivity activity)
    {
        super(activity, DeviceSearchNavigation.class, (AnalyticsScreenEvent.AnalyticsScreenName.GET_STARTED_SCREEN));

        // The activity class goes along as the event's argument.
        postEnum(PushMessageEvent.CLEAR_BACK_STACK, activity.getClass());
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        // Returns false for every event; all handling is in isIgnored.
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {
        // Navigation events are checked first; any other DeviceSearchNavigation value falls
        // through to the Cognito check and ends with false.
        DeviceSearchNavigation deviceSearchNav = (DeviceSearchNavigation)event.getTypeAs(DeviceSearchNavigation.class);

        if(deviceSearchNav != null)
        {
            switch(deviceSearchNav)
            {
                case MOVE_TO_DEVICE_SEARCH:
                    startActivityWithFlags(DeviceSearchActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    return true;
            }
        }

        CognitoEvent cognitoEvent = (CognitoEvent)event.getTypeAs(CognitoEvent.class);

        if(cognitoEvent != null)
        {
            switch(cognitoEvent)
            {
                case USER_SIGNED_OUT:

                    // NEW_TASK with CLEAR_TASK discards every activity in the current task, so
                    // Back cannot return here after sign-out.
                    startActivityWithFlags(SignInActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);

                    return true;
            }
        }

        return false;
    }
}
