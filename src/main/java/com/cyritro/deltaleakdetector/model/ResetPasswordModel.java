/*
 * Finishes the forgotten-password flow by checking the new password and handing it to the
 * ForgotPasswordContinuation kept by CognitoManager. RESET_PASSWORD_CLICKED runs the local checks,
 * and only a GOOD result shows the spinner and continues the Cognito task on a background thread.
 * FORGOT_PASSWORD_RESET_SUCCESS and FORGOT_PASSWORD_ERROR hide the spinner and become screen
 * events. PASSWORD_RESET_SUCCESS then closes this screen and opens sign-in.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.a.a.util.TaskExecutor;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.CognitoManager;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.ResetPasswordEvent;
import com.cyritro.deltaleakdetector.events.SpinnerEvent;
import com.cyritro.deltaleakdetector.events.VerificationCodeEvent;

public class ResetPasswordModel extends BaseScreenModel
{


    public ResetPasswordModel(BaseActivity activity)
    {
        super(activity, ResetPasswordEvent.class, (AnalyticsScreenEvent.AnalyticsScreenName.FORGOT_PASSWORD_RESET_PASSWORD_SCREEN));

    }

    @Override
    public boolean isIgnored(Event event)
    {
        CognitoEvent cognitoEvent = (CognitoEvent)event.getTypeAs(CognitoEvent.class);

        if(cognitoEvent != null)
        {
            switch(cognitoEvent)
            {
                case FORGOT_PASSWORD_ERROR:

                    postEnum(SpinnerEvent.HIDE_SPINNER);
                    Exception exception = (Exception)event.getArg(0);

                    // Starts from a generic message and switches to the mismatch text only for
                    // CodeMismatchException, so the view always receives a ready string.
                    String errorMsg = getActivity().getString(R.string.reset_password_error);

                    if(exception instanceof CodeMismatchException)
                    {
                         errorMsg = getActivity().getString(R.string.confirmation_code_mismatch);
                    }

                    postEnum(ResetPasswordEvent.OTHER_ERROR, errorMsg);

                    return true;
                case FORGOT_PASSWORD_RESET_SUCCESS:
                    postEnum(SpinnerEvent.HIDE_SPINNER);
                    // Shows the success state first; moving to sign-in waits for
                    // PASSWORD_RESET_SUCCESS.
                    postEnum(ResetPasswordEvent.SHOW_PASSWORD_RESET_SUCCESS);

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
        ResetPasswordEvent resetPasswordEvent = (ResetPasswordEvent)event.getTypeAs(ResetPasswordEvent.class);

        boolean eventConsumed = true;

        switch(resetPasswordEvent)
        {
            case DIDNT_GET_CONFIRM_EMAIL_CLICKED:

                postEnum(SpinnerEvent.SHOW_SPINNER);
                // The code screen handles this by posting FORGOT_PASSWORD with its stored email;
                // this screen then closes.
                postEnum(VerificationCodeEvent.DIDNT_GET_EMAIL_CLICKED);
                finish();
                break;
            case RESET_PASSWORD_CLICKED:

                String password = (String)event.getArg(0);
                String confirmPassword = (String)event.getArg(1);

                resetPassword(password, confirmPassword);

                break;
            case PASSWORD_RESET_SUCCESS:

                finish();
                // CLEAR_TOP removes any screens above an existing sign-in activity in the task.
                startActivityWithFlags(SignInActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);

                break;
            default:
                // Other values are reported as not consumed.
                eventConsumed = false;
        }

        return eventConsumed;
    }

    private void resetPassword(String password, String confirmPassword)
    {
        // Each failing result posts its own event and stops there; only GOOD goes on to Cognito.
        AppUtils.PasswordCheckResult checkResult = AppUtils.checkPasswordWithConfirmation(password, confirmPassword);

        switch(checkResult)
        {
            case DONT_MATCH:

                postEnum(ResetPasswordEvent.PASSWORDS_DONT_MATCH);

                break;
            case NO_NUMBER:

                postEnum(ResetPasswordEvent.PASSWORD_DOESNT_CONTAIN_NUMBER);

                break;
            case TOO_SHORT:

                postEnum(ResetPasswordEvent.PASSWORD_TOO_SHORT);

                break;
            case GOOD:

                postEnum(SpinnerEvent.SHOW_SPINNER);
                // The spinner stays up until FORGOT_PASSWORD_ERROR or
                // FORGOT_PASSWORD_RESET_SUCCESS arrives in isIgnored and hides it.
                TaskExecutor.executeInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //Continue the task in the background
                        ForgotPasswordContinuation continuation = CognitoManager.getInstance(getActivity()).getForgotPasswordContinuation();
                        // The continuation is fetched when the task runs, so it is whichever one
                        // the code screen last stored, already carrying the verification code.
                        continuation.setPassword(password);

                        continuation.continueTask();
                    }
                });

        }
    }

}
