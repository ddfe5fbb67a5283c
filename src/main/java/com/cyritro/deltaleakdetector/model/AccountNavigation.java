/*
 * Routes account-screen events to other activities: a CognitoEvent of USER_SIGNED_OUT opens the
 * sign-in activity, and an AccountUpdateEvent of CHANGE_PASSWORD opens the change-password
 * activity. Each of these two cases starts its activity with FLAG_ACTIVITY_CLEAR_TOP, sets a slide
 * animation and returns true. Every other event returns false.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.ChangePasswordActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.events.AccountUpdateEvent;
import com.cyritro.deltaleakdetector.events.CognitoEvent;

public class AccountNavigation extends BaseScreenModel
{

    public AccountNavigation(BaseActivity activity)
    {
        // Registers AccountUpdateEvent as this model's event class and tags the screen as
        // ACCOUNT_INFO_SCREEN for analytics.
        super(activity, AccountUpdateEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.ACCOUNT_INFO_SCREEN);
    }

    @Override
    public boolean isIgnored(Event event)
    {
        // BEGIN COGNITO EVENTS
        CognitoEvent cEvent = event.getTypeAs(CognitoEvent.class);
        if (cEvent != null)
        {
            switch (cEvent)
            {
                case USER_SIGNED_OUT:
                    // With CLEAR_TOP, Android reuses a sign-in activity already in the task and
                    // finishes the activities above it instead of stacking a new one.
                    startActivityWithFlags(SignInActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Left-in, right-out animation, the reverse of the change-password transition
                    // below.
                    setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    return true;
            }
        }
        // END COGNITO EVENTS

        // BEGIN ACCOUNT UPDATE EVENTS
        AccountUpdateEvent aEvent = event.getTypeAs(AccountUpdateEvent.class);
        if (aEvent != null)
        {
            switch (aEvent)
            {
                case CHANGE_PASSWORD:
                    startActivityWithFlags(ChangePasswordActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    return true;
            }
        }
        // END ACCOUNT UPDATE EVENTS

        return false;
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }
}
