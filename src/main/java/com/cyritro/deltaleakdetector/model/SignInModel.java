/*
 * Runs sign-in as a chain of posted events. SIGN_IN_CLICKED triggers an internet check, which
 * reads the email from SignInActivity and posts CHECK_SIGN_IN. The NEEDS_SIGN_IN reply brings a
 * Cognito continuation, which is posted back in SIGN_IN with the email and the password read from
 * the screen. After SIGNED_IN the app goes to the dashboard or the get-started screen, based on
 * the stored homes and detectors, or first fetches user info and then homes. Confirmation and
 * forgotten-password replies open their own screens, using the email kept in the field.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.a.a.event.Event;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.ConfirmUserActivity;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.ForgotPasswordActivity;
import com.cyritro.deltaleakdetector.activities.ForgotPasswordEnterCodeActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.RegisterActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.CognitoManager;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.LoginEvent;
import com.cyritro.deltaleakdetector.events.MessagingEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;

public class SignInModel extends BaseScreenModel {


    /**
     * Set at the internet check and replaced by the address in NEEDS_SIGN_IN. The confirmation and
     * password-reset steps reuse it, so it is null until one of those two has run.
     */
    private String email;

    /**
     * Records that user info was already fetched in this sign-in, which keeps GET_USER_INFO and
     * LOAD_HOMES from calling each other endlessly; see HOMES_LOADED_RESULT below.
     */
    private boolean userInfoLoaded = false;


    public SignInModel(BaseActivity activity) {
        super(activity, LoginEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.SIGN_IN_SCREEN);
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();
        // Once this model's listeners are gone, it posts CLEAR_BACK_STACK with the class from
        // getSignInActivityClass, a public method that subclasses can override.
        postEnum(PushMessageEvent.CLEAR_BACK_STACK, new Object[] {getSignInActivityClass()});
    }

    public Class<?> getSignInActivityClass()
    {
        return SignInActivity.class;
    }

    @Override
    public boolean handleEnumEvent(Event event) {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {

            LoginEvent use = event.getTypeAs(LoginEvent.class);
        if (use != null)
        {

            switch (use)
            {
                case SIGN_UP_CLICKED:
                    
                    startActivity(RegisterActivity.class);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    postEnum(LoginEvent.CLEAR_PASSWORD);

                    return true;
                case SIGN_IN_CLICKED:
                    postEnum(LoginEvent.CHECK_INTERNET_CONNECTION);
                    return true;

                case CHECK_INTERNET_CONNECTION:
                    final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                    // Requires an active network that is both connected and in the CONNECTED
                    // state; otherwise NO_INTERNET is posted and no sign-in is attempted.
                    if (connectivityManager != null && networkInfo != null && networkInfo.isConnected()&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {

                        // Assumes the hosting activity is a SignInActivity; this cast, and the one
                        // for getPassword below, throws otherwise.
                        email = ((SignInActivity)getActivity()).getEmail();
                        postEnum(CognitoEvent.CHECK_SIGN_IN, new Object[] {email});
                    } else {
                        postEnum(LoginEvent.NO_INTERNET);
                    }
                    return true;

                case FORGOT_PASSWORD:
                    startActivity(ForgotPasswordActivity.class);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    return true;
            }
        }
        CognitoEvent cognitoEvent = event.getTypeAs(CognitoEvent.class);
        if (cognitoEvent != null)
        {
            switch(cognitoEvent)
            {
                case NEEDS_SIGN_IN:
                    AuthenticationContinuation continuation = (AuthenticationContinuation) event.getArg(0);
                    email = (String)event.getArg(1);
                    // The password is read from the screen at this point and only passed along in
                    // the event; this model never stores it.
                    String password = ((SignInActivity)getActivity()).getPassword();
                    DeltaManager.getInstance().saveEmail(email);
                    postEnum(CognitoEvent.SIGN_IN, continuation, email, password);
                    return true;
                case SIGNED_IN:
                    // Push messaging is registered only when the user allows notifications for the
                    // app.
                    if (NotificationManagerCompat.from(getActivity()).areNotificationsEnabled())
                    {
                        postEnum(MessagingEvent.REGISTER_FIREBASE_MESSAGING);
                    }

                    // Going straight to a screen needs both a current user and stored homes. If
                    // either is missing, user info is fetched first, and GET_USER_INFO_RESULT
                    // continues from there.
                    if (DeltaManager.getInstance().getCurrentUser() != null)
                    {
                        if (DeltaManager.getInstance().getDataStore().hasHomes())
                        {
                            if (DeltaManager.getInstance().getDataStore().hasDetectors())
                            {
                                startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                postEnum(LoginEvent.CLEAR_PASSWORD);
                            }
                            else
                            {
                                startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                postEnum(LoginEvent.CLEAR_PASSWORD);
                            }
                        }
                        else
                        {
                            postEnum(CognitoEvent.GET_USER_INFO);
                        }
                    }
                    else
                    {
                        postEnum(CognitoEvent.GET_USER_INFO);
                    }

                    return true;
                case SIGN_IN_FAILED:
                    Exception e = (Exception) event.getArg(0);
                    // A failed sign-in is only printed to the log here; the event still counts as
                    // handled.
                    e.printStackTrace();
                    return true;
                case NEEDS_ACCT_CONFIRMATION:
                    Bundle bundle = new Bundle();
                    bundle.putString("userEmail", email);
                    startActivityWithExtrasAndFlags(ConfirmUserActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    postEnum(LoginEvent.CLEAR_PASSWORD);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    return true;
                // This case and PASSWORD_RESET_REQUIRED both start a password reset for the stored
                // address.
                case COGNITO_INTERNAL_EVENT:
                    postEnum(CognitoEvent.FORGOT_PASSWORD, new Object[] { email });
                    return true;
                case PASSWORD_RESET_REQUIRED:
                    postEnum(CognitoEvent.FORGOT_PASSWORD, new Object[] { email });
                    return true;
                case CONTINUE_FORGOTTEN_PASSWORD:
                    // Only while this screen is active, as the answer to its own reset request
                    // above; a reset begun on the forgot-password screens behind it is theirs
                    // (answered here too, it opened the code screen a second time, without the
                    // e-mail address).
                    if (screenActive)
                    {
                        CognitoManager.getInstance(getActivity()).setForgotPasswordContinuation((ForgotPasswordContinuation)event.getArg(0));
                        Bundle b = new Bundle();
                        b.putString("email", email);
                        startActivityWithExtrasAndFlags(ForgotPasswordEnterCodeActivity.class, b, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        postEnum(LoginEvent.CLEAR_PASSWORD);
                        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    }
                    return true;
                case GET_USER_INFO_RESULT:
                    // Argument 0 is the outcome and, on failure, argument 1 is the exception.
                    // Success sets userInfoLoaded and requests the homes for the signed-in Cognito
                    // id.
                    if ((Boolean)event.getArg(0))
                    {
                        // success getting user info
                        userInfoLoaded = true;
                        postEnum(HomeDataEvent.LOAD_HOMES, new Object[] {DeltaManager.getInstance().getCloudManager().getCognitoId()});
                    }
                    else
                    {
                        Exception e1 = (Exception) event.getArg(1);
                        e1.printStackTrace();
                        postEnum(LoginEvent.FAILED_TO_GET_USER_INFO);
                    }
                    return true;
                // Other Cognito events fall through to the home-data check instead of returning
                // here.
                default:
                    break;
            }
        }

        HomeDataEvent homeDataEvent = event.getTypeAs(HomeDataEvent.class);
        if (homeDataEvent != null)
        {
            switch(homeDataEvent)
            {
                case HOMES_LOADED_RESULT:
                    // This path goes to the dashboard whenever homes exist and does not check for
                    // detectors; a failed load goes to get-started.
                    if ((Boolean) event.getArg(0))
                    {
                        if (DeltaManager.getInstance().getDataStore().hasHomes())
                        {
                            startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                            postEnum(LoginEvent.CLEAR_PASSWORD);
                        }
                        else
                        {
                            // With no homes and no current user, the first pass fetches user info,
                            // and that success loads homes again. If this second load still finds
                            // neither, userInfoLoaded is true, so the failure is reported and the
                            // flag is reset instead of starting another round.
                            if (DeltaManager.getInstance().getCurrentUser() == null)
                            {
                                if (userInfoLoaded)
                                {
                                    userInfoLoaded = false;
                                    postEnum(LoginEvent.FAILED_TO_GET_USER_INFO);
                                }
                                else
                                {
                                    postEnum(CognitoEvent.GET_USER_INFO);
                                }
                            }
                            else
                            {
                                // A known user with no homes starts at the get-started screen.
                                startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                postEnum(LoginEvent.CLEAR_PASSWORD);
                            }
                        }
                    }
                    else
                    {
                        startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                        postEnum(LoginEvent.CLEAR_PASSWORD);
                    }
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }
}
