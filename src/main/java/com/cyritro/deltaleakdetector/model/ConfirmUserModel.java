/*
 * Sends the user from the account confirmation screen back to sign-in, carrying the email address
 * read from the "userEmail" intent extra. On MOVE_TO_LOGIN it posts the email as an UPDATE_EMAIL
 * event and opens SignInActivity with the email as an extra over a cleared back stack. It then
 * finishes itself.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent.AnalyticsScreenName;
import com.cyritro.deltaleakdetector.events.LoginEvent;
import com.cyritro.deltaleakdetector.events.LoginNavigation;

public class ConfirmUserModel extends BaseScreenModel
{

    private String userEmail;

    public ConfirmUserModel(BaseActivity activity)
    {
        super(activity, LoginNavigation.class, AnalyticsScreenName.CONFIRM_USER_SCREEN);
        // Null if the starting intent had no such extra; the value is passed on unchanged in both
        // the event and the extra.
        userEmail = getIntent().getStringExtra("userEmail");
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {
        LoginNavigation e = event.getTypeAs(LoginNavigation.class);
        if (e != null)
        {
            switch (e)
            {

                case MOVE_TO_LOGIN:
                    Bundle bundle = new Bundle();
                    bundle.putString("userEmail",userEmail);
                    postEnum(LoginEvent.UPDATE_EMAIL,userEmail);
                    startActivityWithExtrasAndFlags(SignInActivity.class,bundle,Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    // Finishes after starting the next activity, so this screen does not remain on
                    // the stack.
                    finish();
                    return true;
            }
        }
        return false;
    }
}
