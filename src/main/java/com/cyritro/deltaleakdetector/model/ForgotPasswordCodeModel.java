/*
 * Drives the screen where the user enters the emailed verification code for a password reset.
 * CONFIRM_CLICKED takes the ForgotPasswordContinuation stored in CognitoManager, sets the code on
 * it, stores it back and opens the reset-password screen, which later sets the new password on
 * that same continuation. DIDNT_GET_EMAIL_CLICKED restarts the request using the email from the
 * intent. The Cognito replies either refresh the held continuation or turn errors into
 * VerificationCodeEvent values.
 */
package com.cyritro.deltaleakdetector.model;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.ForgotPasswordResetPasswordActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.CognitoManager;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.SpinnerEvent;
import com.cyritro.deltaleakdetector.events.VerificationCodeEvent;

public class ForgotPasswordCodeModel extends BaseScreenModel
{
    /**
     * Set from CONTINUE_FORGOTTEN_PASSWORD, but CONFIRM_CLICKED replaces it with the one held by
     * CognitoManager before using it.
     */
    private ForgotPasswordContinuation continuation;

    private String email;

    public ForgotPasswordCodeModel(BaseActivity activity)
    {
        super(activity, VerificationCodeEvent.class, (AnalyticsScreenEvent.AnalyticsScreenName.FORGOT_PASSWORD_ENTER_CODE_SCREEN));

        // Kept so that a resend can post FORGOT_PASSWORD for the same address.
        email = getIntent().getStringExtra("email");
    }

    @Override
    public boolean isIgnored(Event event)
    {
        CognitoEvent cognitoEvent = (CognitoEvent)event.getTypeAs(CognitoEvent.class);

        if(cognitoEvent != null)
        {
            switch(cognitoEvent)
            {
                case CONTINUE_FORGOTTEN_PASSWORD:

                    postEnum(SpinnerEvent.HIDE_SPINNER);
                    continuation = (ForgotPasswordContinuation)event.getArg(0);

                    return true;
                case FORGOT_PASSWORD_ERROR:

                    // Errors show only while screenActive is set; once CONFIRM_CLICKED has moved
                    // on, the error is still consumed here but nothing is posted.
                    if(screenActive)
                    {
                        postEnum(SpinnerEvent.HIDE_SPINNER);
                        Exception exception = (Exception)event.getArg(0);

                        // LimitExceededException gets its own event; any other exception is passed
                        // along as the argument of OTHER_ERROR.
                        if(exception instanceof LimitExceededException)
                        {
                            postEnum(VerificationCodeEvent.LIMIT_EXCEEDED);
                        }
                        else
                        {
                            postEnum(VerificationCodeEvent.OTHER_ERROR, exception);
                        }

                    }

                    return true;
            }
        }

        // Events not matched above fall through to the base class.
        boolean modelHandledIt = super.isIgnored(event);
        return modelHandledIt;
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        VerificationCodeEvent verificationCodeEvent = (VerificationCodeEvent)event.getTypeAs(VerificationCodeEvent.class);

        boolean eventConsumed = true;

        switch(verificationCodeEvent)
        {
            case CONFIRM_CLICKED:

                String verificationCode = (String)event.getArg(0);
                continuation = CognitoManager.getInstance(getActivity()).getForgotPasswordContinuation();

                // With no stored continuation the click does nothing and the screen stays put.
                if(continuation != null)
                {
                    continuation.setVerificationCode(verificationCode);

                    CognitoManager.getInstance(getActivity()).setForgotPasswordContinuation(continuation);

                    startActivity(ForgotPasswordResetPasswordActivity.class);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);

                    // Marks the screen inactive, so later FORGOT_PASSWORD_ERROR events stop
                    // posting spinner and error events from here.
                    screenActive = false;
                }

                break;
            case DIDNT_GET_EMAIL_CLICKED:
                // The spinner shown here is hidden again when either CONTINUE_FORGOTTEN_PASSWORD
                // or FORGOT_PASSWORD_ERROR comes back.
                postEnum(SpinnerEvent.SHOW_SPINNER);
                postEnum(CognitoEvent.FORGOT_PASSWORD, email);

                break;
            default:
                eventConsumed = false;
                break;
        }

        return eventConsumed;
    }

}
