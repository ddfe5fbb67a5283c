/*
 * Drives the account sign-up screen: it finds the four text inputs, the submit button, the spinner
 * and the back-to-login row, binds them to SignUpFormEvent constants, and then reacts to results
 * coming back through RegisterModel. A SUBMIT click locks the form. Either a validation-error
 * SignUpFormEvent or a CognitoEvent result then unlocks it. The model is the shared hub: this
 * activity posts to it and is registered on it as a listener for four event classes. On success
 * the form is cleared by a CLEAR event sent through the model.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.SignUpFormEvent;
import com.cyritro.deltaleakdetector.model.RegisterModel;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;

public class RegisterActivity extends BaseActivity<RegisterModel>
{
    /**
     * These view references are assigned only in onManagerCreate on a fresh start, and handleEvent
     * relies on them being set.
     */
    private CustomEditText fullNameInput;
    private CustomEditText emailInput;
    private CustomEditText passwordInput;
    private CustomEditText confirmPasswordInput;
    private CustomButton submitButton;
    private ProgressBar registerSpinner;
    private RelativeLayout alreadyHaveAccountParent;

    @Override
    public void onManagerCreate(Bundle state)
    {
        super.onManagerCreate(state);
        // When restoredFromBundle is true, this method assigns no views and creates no model.
        if (! restoredFromBundle)
        {
            setContentView(R.layout.activity_register);
            registerSpinner = ViewUtils.findViewInActivity(R.id.registerSpinner, this);
            fullNameInput = ViewUtils.findViewInActivity(R.id.fullName, this);
            // Each text field is bound to its own SignUpFormEvent constant. handleEvent has no
            // case for these change events, so they fall through to return false.
            ViewBinder.bindTextChange(fullNameInput, SignUpFormEvent.FULL_NAME_CHANGED);
            ImageView fullNameIcon = ViewUtils.findViewInActivity(R.id.fullNameIcon, this);
            AppUtils.tintImage(fullNameIcon, R.color.darkGrey);
            emailInput = ViewUtils.findViewInActivity(R.id.email, this);
            ViewBinder.bindTextChange(emailInput, SignUpFormEvent.EMAIL_CHANGED);
            ImageView emailIcon = ViewUtils.findViewInActivity(R.id.emailIcon, this);
            AppUtils.tintImage(emailIcon, R.color.darkGrey);
            passwordInput = ViewUtils.findViewInActivity(R.id.password, this);
            ViewBinder.bindTextChange(passwordInput, SignUpFormEvent.PASSWORD_CHANGED);
            ImageView passwordIcon = ViewUtils.findViewInActivity(R.id.passwordIcon, this);
            AppUtils.tintImage(passwordIcon, R.color.darkGrey);
            confirmPasswordInput = ViewUtils.findViewInActivity(R.id.confirmPassword, this);
            ViewBinder.bindTextChange(confirmPasswordInput, SignUpFormEvent.CONFIRM_PASSWORD_CHANGED);
            ImageView confirmPasswordIcon = ViewUtils.findViewInActivity(R.id.confirmPasswordIcon, this);
            AppUtils.tintImage(confirmPasswordIcon, R.color.darkGrey);
            submitButton = ViewUtils.findViewInActivity(R.id.submit, this);
            ViewBinder.bindClick(submitButton, SignUpFormEvent.SUBMIT);
            alreadyHaveAccountParent = ViewUtils.findViewInActivity(R.id.alreadyHaveADeltaAcctParent, this);
            ViewBinder.bindClick(alreadyHaveAccountParent, SignUpFormEvent.BACK_TO_LOGIN);
            // The model is created and given its listeners only after every view field is
            // assigned, because handleEvent dereferences those fields as soon as events arrive.
            model = new RegisterModel(this);
            model.addClassListener(SignUpFormEvent.class, this);
            model.addClassListener(CognitoEvent.class, this);
            model.addClassListener(HomeDataEvent.class, this);
            // HomeDataEvent and PushMessageEvent are registered too, but handleEvent does not act
            // on them and returns false.
            model.addClassListener(PushMessageEvent.class, this);
        }
    }

    @Override
    public boolean handleEvent(Event e)
    {
        // An event is treated as at most one of the two enum classes: CognitoEvent is checked only
        // when getTypeAs found no SignUpFormEvent.
        SignUpFormEvent se = e.getTypeAs(SignUpFormEvent.class);
        CognitoEvent ce = e.getTypeAs(CognitoEvent.class);
        if (se != null)
        {
            switch (se)
            {
                case ENABLE_SUBMIT:
                    // Argument 0 must be a non-null Boolean, because unboxing a null would throw.
                    boolean enable = (Boolean) e.getArg(0);
                    submitButton.setEnabled(enable);
                    return true;
                case SUBMIT:
                    // SUBMIT locks the form and shows the spinner. Each validation-error case
                    // below and each Cognito result undoes both, so the user can retry.
                    submitButton.setEnabled(false);
                    registerSpinner.setVisibility(View.VISIBLE);
                    return true;
                case PASSWORD_TOO_SHORT:
                    // The seven validation cases share one shape: a long toast with the specific
                    // message, the spinner hidden and the button re-enabled.
                    Toast.makeText(this, R.string.password_length_error, Toast.LENGTH_LONG).show();
                    registerSpinner.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    return true;
                case PASSWORD_DOESNT_CONTAIN_NUMBER:
                    Toast.makeText(this, R.string.password_number_criteria_error, Toast.LENGTH_LONG).show();
                    registerSpinner.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    return true;
                case NAME_TOO_LONG:
                    Toast.makeText(this, R.string.name_too_long, Toast.LENGTH_LONG).show();
                    registerSpinner.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    return true;
                case NAME_TOO_SHORT:
                    Toast.makeText(this, R.string.name_too_short, Toast.LENGTH_LONG).show();
                    registerSpinner.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    return true;
                case NEED_EMAIL:
                    Toast.makeText(this, R.string.need_email, Toast.LENGTH_LONG).show();
                    registerSpinner.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    return true;
                case NEED_CONFIRM_PASSWORD:
                    Toast.makeText(this, R.string.need_confirm_password, Toast.LENGTH_LONG).show();
                    registerSpinner.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    return true;
                case PASSWORDS_DONT_MATCH:
                    Toast.makeText(this, R.string.confirm_password_doesnt_match, Toast.LENGTH_LONG).show();
                    registerSpinner.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    return true;
                case CLEAR:
                    // CLEAR empties all four inputs but leaves the spinner and button state to
                    // whoever posted it.
                    fullNameInput.setText("");
                    emailInput.setText("");
                    passwordInput.setText("");
                    confirmPasswordInput.setText("");
                    return true;
            }
        }
        else if (ce != null)
        {
            switch (ce)
            {
                case CREATE_USER_FAILED:
                    // Argument 0 is the failure cause. Only the AWS SDK's UsernameExistsException
                    // maps to the email-in-use message; any other value, including null, gets the
                    // generic message.
                    Exception exc = (Exception) e.getArg(0);
                    if (exc instanceof UsernameExistsException)
                    {
                        Toast.makeText(this, R.string.email_already_used, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_make_new_account, Toast.LENGTH_LONG).show();
                    }
                    registerSpinner.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    return true;
                case CREATED_NEW_USER:
                    registerSpinner.setVisibility(View.GONE);
                    // Success clears the form by posting CLEAR through the model instead of
                    // setting the fields directly, so the clearing takes the same SignUpFormEvent
                    // path as other form events.
                    model.postEnum(SignUpFormEvent.CLEAR);
                    submitButton.setEnabled(true);
                    return true;
            }

        }
        // Unlisted values of either enum class, and events of any other class, are reported as not
        // handled.
        return false;
    }
}
