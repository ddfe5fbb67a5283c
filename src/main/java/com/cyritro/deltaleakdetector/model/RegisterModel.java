/*
 * Backs the sign-up form. Each field edit arrives as a SignUpFormEvent with the new text as
 * argument 0 and is kept in the string fields. SUBMIT checks those fields in a fixed order and
 * posts the first failure as its own event. A valid form saves the email and posts CREATE_USER for
 * background work. handle reacts to CREATED_NEW_USER by opening the confirmation screen with that
 * email.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.event.ThreadMode;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.BaseActivity;
import com.cyritro.deltaleakdetector.activities.ConfirmUserActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.requests.CreateUserRequest;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.SignUpFormEvent;

public class RegisterModel extends BaseScreenModel {

    /**
     * The fields start as empty strings, and clearForm resets them to empty strings, so submitForm
     * can split, trim and compare them directly.
     */
    private String fullName = "";
    private String email = "";
    private String password = "";
    private String confirmPassword = "";

    public RegisterModel(BaseActivity activity)
    {
        super(activity, SignUpFormEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.REGISTER_SCREEN);
    }


    @Override
    public boolean handle(Event event)
    {
        super.handle(event);
        CognitoEvent cognitoEvent = event.getTypeAs(CognitoEvent.class);
        if (cognitoEvent != null)
        {
            switch(cognitoEvent)
            {
                case CREATED_NEW_USER:
                    final Bundle bundle = new Bundle();
                    bundle.putString("userEmail", email);
                    // The password is dropped once the account exists; only the email goes on to
                    // confirmation, as "userEmail".
                    password = "";
                    
                    startActivityWithExtrasAndFlags(ConfirmUserActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        // Assumes every event routed here has a SignUpFormEvent type; the cast throws on any other
        // type.
        SignUpFormEvent evt = (SignUpFormEvent) event.getType();
        switch(evt)
        {
            case FULL_NAME_CHANGED:
                fullName = (String) event.getArg(0);
                return false;
            case EMAIL_CHANGED:
                email = (String) event.getArg(0);
                return true;
            case PASSWORD_CHANGED:
                password = (String) event.getArg(0);
                return true;
            case CONFIRM_PASSWORD_CHANGED:
                confirmPassword = (String) event.getArg(0);
                return true;
            case SUBMIT:
                submitForm();
                return true;
            case BACK_TO_LOGIN:
                startActivityWithFlags(SignInActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                return true;

            case CLEAR:
                clearForm();
                return true;
        }
        return false;
    }

    private void clearForm()
    {
        password = "";
        confirmPassword = "";
        email = "";
        fullName = "";
    }

    /**
     * The checks run in order and stop at the first failure: name, non-blank email, a password of
     * at least 6 characters, a non-blank confirmation, a digit in the password, then matching
     * passwords. Only the email and the confirmation are trimmed; the password is checked exactly
     * as typed.
     */
    private void submitForm()
    {
        // The name must split on whitespace into exactly two parts. "Ada Lovelace" passes, while
        // "Ada" or an empty field is too short. "Ada King Lovelace" is too long, and so is " Ada
        // Lovelace", because a leading space adds an empty first part.
        if(fullName.split("\\s+").length < 2)
            postEnum(SignUpFormEvent.NAME_TOO_SHORT);

        else if(fullName.split("\\s+").length > 2)
            postEnum(SignUpFormEvent.NAME_TOO_LONG);

        else if (email.trim().length() == 0 || email.trim().equals(""))
            postEnum(SignUpFormEvent.NEED_EMAIL);

        else if (password.length() < 6)
            postEnum(SignUpFormEvent.PASSWORD_TOO_SHORT);

        else if (confirmPassword.trim().length() == 0 || confirmPassword.trim().equals(""))
            postEnum(SignUpFormEvent.NEED_CONFIRM_PASSWORD);
        else if (!password.matches(".*\\d.*"))
            postEnum(SignUpFormEvent.PASSWORD_DOESNT_CONTAIN_NUMBER);

        else if(!password.equals(confirmPassword))
            postEnum(SignUpFormEvent.PASSWORDS_DONT_MATCH);

        else
        {
            DeltaManager.getInstance().saveEmail(email);
            String[] name = fullName.split("\\s+");
            String firstName = name[0];
            // Index 1 exists because the checks above let only a two-part name reach this branch.
            String lastName = name[1];
            CreateUserRequest userAttributes =
                    new CreateUserRequest(firstName, lastName, email, password);

            // The request travels as the event argument and is scheduled on the background thread
            // mode.
            post(new Event.Builder(CognitoEvent.CREATE_USER, userAttributes).setScheduler(ThreadMode.getBackgroundMode()));
        }
    }
}
