/*
 * Runs the first step of a forgotten-password flow: it checks the typed email, asks Cognito to
 * send a code and moves to the code entry screen. CONTINUE_CLICKED stores the email and posts
 * FORGOT_PASSWORD. When CONTINUE_FORGOTTEN_PASSWORD comes back, the continuation is saved in
 * CognitoManager for the later screens, and the email goes forward in the intent. Failures map to
 * specific ForgotPasswordEvent values, and REMEMBER_CLICKED closes the screen.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.ForgotPasswordEnterCodeActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.CognitoManager;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.ForgotPasswordEvent;
import com.cyritro.deltaleakdetector.events.SpinnerEvent;

public class ForgotPasswordModel extends BaseScreenModel {

    /**
     * Set by CONTINUE_CLICKED and read when the continuation arrives, so the click must come
     * before the Cognito reply for the next screen to get the address.
     */
    private String email;

    public ForgotPasswordModel(BaseActivity activity) {
        super(activity, ForgotPasswordEvent.class, (AnalyticsScreenEvent.AnalyticsScreenName.FORGOT_PASSWORD_SCREEN));
    }

    @Override
    public boolean isIgnored(Event event) {
        CognitoEvent cognitoEvent = (CognitoEvent) event.getTypeAs(CognitoEvent.class);

        if(cognitoEvent != null) {
            switch(cognitoEvent) {
                case CONTINUE_FORGOTTEN_PASSWORD:
                    // Navigation happens only while screenActive is set; otherwise the
                    // continuation is consumed without being stored.
                    if(screenActive) {
                        postEnum(SpinnerEvent.HIDE_SPINNER);
                        ForgotPasswordContinuation continuation = (ForgotPasswordContinuation)event.getArg(0);
                        // Stored in CognitoManager so the code screen and the reset screen can
                        // fetch this same continuation.
                        CognitoManager.getInstance(getActivity()).setForgotPasswordContinuation(continuation);

                        Bundle args = new Bundle();
                        args.putString("email", email);

                        startActivityWithExtrasAndFlags(ForgotPasswordEnterCodeActivity.class, args, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    }

                    return true;
                case FORGOT_PASSWORD_ERROR:

                    // Unlike the continuation case, errors are handled whether or not the screen
                    // is active.
                    postEnum(SpinnerEvent.HIDE_SPINNER);

                    Exception exception = (Exception)event.getArg(0);

                        // Checked in order: unknown user, then rate limit, then any other
                        // exception, which passes on only its message.
                        if(exception instanceof UserNotFoundException) {
                            postEnum(ForgotPasswordEvent.USERNAME_NOT_FOUND);
                        }
                        else if(exception instanceof LimitExceededException) {
                            postEnum(ForgotPasswordEvent.LIMIT_EXCEEDED);
                        }
                        else {
                            postEnum(ForgotPasswordEvent.OTHER_ERROR, exception.getMessage());
                        }

                    return true;
            }
        }

        boolean modelHandledIt = super.isIgnored(event);
        return modelHandledIt;
    }

    @Override
    public boolean handleEnumEvent(Event event) {
        ForgotPasswordEvent forgotPasswordEvent = (ForgotPasswordEvent)event.getTypeAs(ForgotPasswordEvent.class);

        boolean eventConsumed = true;

        switch(forgotPasswordEvent) {
            case CONTINUE_CLICKED:
                email = (String)event.getArg(0);

                // The argument must be non-null text; input such as "abc" fails the pattern and no
                // request is sent.
                if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    postEnum(ForgotPasswordEvent.INVALID_EMAIL);
                } else
                {
                    postEnum(SpinnerEvent.SHOW_SPINNER);
                    postEnum(CognitoEvent.FORGOT_PASSWORD, email);
                }

                break;
            case REMEMBER_CLICKED:
                finish();
                // Uses the reverse of the forward transition, since this goes back to the previous
                // screen.
                setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);

                break;
            default:
                eventConsumed = false;
                break;
        }

        return eventConsumed;
    }
}
