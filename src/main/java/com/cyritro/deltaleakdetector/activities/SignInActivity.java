/*
 * Runs the sign-in screen. It binds the sign-up and forgot-password rows to LoginEvent constants,
 * sends both the login button and the keyboard's Done key to LoginEvent.SIGN_IN_CLICKED through
 * SignInModel, and prefills the email field. The activity listens on the model for CognitoEvent,
 * LoginEvent and PushMessageEvent. It shows the spinner when a sign-in starts and hides it on each
 * listed Cognito result or on a missing connection.
 */
package com.cyritro.deltaleakdetector.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.Strings;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.LoginEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.SignInModel;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;

public class SignInActivity extends BaseActivity<SignInModel>
{

    private CustomEditText emailInput;
    private CustomEditText passwordInput;
    private ProgressBar spinner;
    private CustomButton loginButton;
    private RelativeLayout signupParent;
    private RelativeLayout forgotPasswordParent;

    @Override
    public void onManagerCreate(Bundle state)
    {
        super.onManagerCreate(state);
        if (! restoredFromBundle)
        {
            setContentView(R.layout.activity_signin);
            emailInput = ViewUtils.findViewInActivity(R.id.email, this);
            ImageView emailIcon = ViewUtils.findViewInActivity(R.id.emailIcon, this);
            AppUtils.tintImage(emailIcon, R.color.darkGrey);
            ImageView passwordIcon = ViewUtils.findViewInActivity(R.id.passwordIcon, this);
            AppUtils.tintImage(passwordIcon, R.color.darkGrey);
            spinner = ViewUtils.findViewInActivity(R.id.signInSpinner, this);
            signupParent = ViewUtils.findViewInActivity(R.id.signup, this);
            ViewBinder.bindClick(signupParent, LoginEvent.SIGN_UP_CLICKED);
            passwordInput = ViewUtils.findViewInActivity(R.id.password, this);
            // Done on the password keyboard posts the same SIGN_IN_CLICKED as the button.
            // Returning false leaves the editor's default handling of the action in place.
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
                {
                    if (textView.equals(passwordInput))
                    {
                        if (i == EditorInfo.IME_ACTION_DONE)
                        {
                            model.postEnum(LoginEvent.SIGN_IN_CLICKED);
                        }
                    }
                    return false;
                }
            });
            forgotPasswordParent = ViewUtils.findViewInActivity(R.id.forgotPasswordParent, this);
            ViewBinder.bindClick(forgotPasswordParent, LoginEvent.FORGOT_PASSWORD);
            loginButton = ViewUtils.findViewInActivity(R.id.login, this);
            loginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The click goes through the model instead of touching the UI directly, so the
                    // spinner and keyboard handling in the SIGN_IN_CLICKED case of handleEvent
                    // serve both sign-in paths.
                    model.postEnum(LoginEvent.SIGN_IN_CLICKED);
                }
            });
            model = new SignInModel(this);
            model.addClassListener(CognitoEvent.class, this);
            model.addClassListener(LoginEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);
            String email = DeltaManager.getInstance().getSavedEmail();
            // setText runs even when the saved email is null or empty, so in that case the field
            // starts blank unless the intent extra fills it.
            emailInput.setText(email);
            //IF NO EMAIL IS SAVED, FILL IN THE ONE PASSED WITH THE INTENT
            //AND GIVE THE PASSWORD FOCUS
            if (Strings.isNullOrEmpty(email))
            {
                String userEmail = getIntent().getStringExtra("userEmail");
                if (userEmail != null && ! Strings.isNullOrEmpty(userEmail))
                {
                    emailInput.setText(userEmail);
                    passwordInput.requestFocus();
                }
            }
            else
            {
                // A saved email also moves focus to the password field.
                passwordInput.requestFocus();
            }
        }
    }

    /**
     * Both accessors return the field's text as it is at the moment of the call.
     */
    public String getPassword()
    {
        return passwordInput.getText().toString();
    }

    public String getEmail()
    {
        return emailInput.getText().toString();
    }

    private void showSignInError()
    {
        Toast.makeText(this, R.string.aws_sign_in_error, Toast.LENGTH_LONG).show();
    }


    private void showNoInternetError()
    {
        Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
    }


    @Override
    public boolean handleEvent(Event e)
    {
        CognitoEvent ce = e.getTypeAs(CognitoEvent.class);
        if (ce != null)
        {
            switch (ce)
            {
                // Each handled Cognito outcome hides the spinner started by SIGN_IN_CLICKED; only
                // SIGN_IN_FAILED also shows a message.
                case SIGN_IN_FAILED:
                    showSignInError();
                    spinner.setVisibility(View.GONE);
                    return true;
                case NEEDS_ACCT_CONFIRMATION:
                    spinner.setVisibility(View.GONE);
                    return true;
                case SIGNED_IN:
                    spinner.setVisibility(View.GONE);
                    return true;
                case CONTINUE_FORGOTTEN_PASSWORD:
                    spinner.setVisibility(View.GONE);
                    return true;
            }
        }
        LoginEvent le = e.getTypeAs(LoginEvent.class);
        if (le != null)
        {
            switch (le)
            {
                case SIGN_IN_CLICKED:
                    // The keyboard is hidden using the login button's window token, and the null
                    // check skips this step if the button is not yet assigned.
                    spinner.setVisibility(View.VISIBLE);
                    if (loginButton != null)
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
                    }
                    return true;
                // NO_INTERNET is the only LoginEvent case that ends a pending sign-in by hiding
                // the spinner.
                case NO_INTERNET:
                    showNoInternetError();
                    spinner.setVisibility(View.GONE);
                    return true;
                case UPDATE_EMAIL:
                    // Argument 0 must be the String email to show.
                    String email = (String) e.getArg(0);
                    emailInput.setText(email);
                    return true;
                case CLEAR_PASSWORD:
                    // Clearing the Editable in place empties the field without replacing its text
                    // object.
                    passwordInput.getText().clear();
                    return true;
                case FAILED_TO_GET_USER_INFO:
                    Toast.makeText(this, R.string.failed_to_load_user_info, Toast.LENGTH_LONG).show();
                    return true;
            }
        }
        // PushMessageEvent is registered but not handled here, so it returns false like any
        // unlisted value.
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Back is passed to BaseActivity's superBackPressed instead of calling
        // super.onBackPressed().
        superBackPressed();
    }
}
