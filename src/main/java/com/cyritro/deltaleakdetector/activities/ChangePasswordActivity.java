/*
 * Collects the current password, a new password and its confirmation, and asks PasswordChangeModel
 * to make the change. Each field's text changes are bound to a PasswordChangeEvent, and the model
 * answers with ENABLE_RESET to turn the reset button on or off, or with errors for a password that
 * is too short or lacks a number. A reset is posted either by the button or by the keyboard's done
 * action on the confirm field. The CognitoEvent result then decides whether a success dialog
 * closes the screen or a failure or time-limit message is shown.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.a.a.dialog.DialogHelper;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.PasswordChangeEvent;
import com.cyritro.deltaleakdetector.model.PasswordChangeModel;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;

public class ChangePasswordActivity extends BaseActivity<PasswordChangeModel> {

    private CustomEditText currentPasswordEditText;
    private CustomEditText newPasswordEditText;
    private CustomEditText confirmPasswordEditText;

    private CustomButton resetPasswordButton;

    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);
        if (!restoredFromBundle)
        {
            setContentView(R.layout.activity_change_password);

            currentPasswordEditText = ViewUtils.findViewInActivity(R.id.currentPasswordEditText, this);
            // Every text change in each field posts its own update event, so the model sees the
            // fields as they are typed.
            ViewBinder.bindTextChange(currentPasswordEditText, PasswordChangeEvent.CURRENT_PASSWORD_UPDATED);

            newPasswordEditText = ViewUtils.findViewInActivity(R.id.newPasswordEditText, this);
            ViewBinder.bindTextChange(newPasswordEditText, PasswordChangeEvent.NEW_PASSWORD_UPDATED);

            confirmPasswordEditText = ViewUtils.findViewInActivity(R.id.confirmPasswordEditText, this);
            ViewBinder.bindTextChange(confirmPasswordEditText, PasswordChangeEvent.CONFIRM_PASSWORD_UPDATED);
            confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // The done action posts RESET_PASSWORD only while the button is enabled, so
                    // the keyboard path passes through the same gate as the button.
                    if (resetPasswordButton.isEnabled() && actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        // only allow if button is enabled
                        model.postEnum(PasswordChangeEvent.RESET_PASSWORD);
                    }
                    // Returning false leaves the action unconsumed, so the default handling for it
                    // still runs.
                    return false;
                }
            });

            // The button is found after the editor listener is set; that listener reads
            // resetPasswordButton only when an action fires, by which time it has been assigned.
            resetPasswordButton = ViewUtils.findViewInActivity(R.id.resetPasswordButton, this);
            ViewBinder.bindClick(resetPasswordButton, PasswordChangeEvent.RESET_PASSWORD);

            model = new PasswordChangeModel(this);
            model.addClassListener(PasswordChangeEvent.class, this);
            model.addClassListener(CognitoEvent.class, this);
        }

    }

    /**
     * Background and enabled state change together, so red always means a tappable button and grey
     * a disabled one.
     */
    private void setResetEnabled(boolean isEnabled)
    {
        if (isEnabled)
        {
            // background = red
            resetPasswordButton.setBackgroundResource(R.drawable.rectangle_bevelled_red);
            resetPasswordButton.setEnabled(true);
        }
        else
        {
            // background = grey
            resetPasswordButton.setBackgroundResource(R.drawable.rectangle_bevelled_grey);
            resetPasswordButton.setEnabled(false);
        }
    }

    private void showPasswordTooShortError()
    {
        AlertDialogs.showTitledMessage(this, null, getString(R.string.password_length_error));
    }

    private void showPasswordNumberError()
    {
        AlertDialogs.showTitledMessage(this, null, getString(R.string.password_number_criteria_error));
    }

    /**
     * Both outcomes use the same dialog. Only on success does choosing a button finish the screen
     * through the model; after a failure the screen stays open for another attempt.
     */
    private void showResetResult(final boolean success)
    {
        String message = getString(success ? R.string.password_reset_succeeded : R.string.password_reset_failed);
        DialogHelper.ButtonCallback callback = new DialogHelper.ButtonCallback()
        {
            @Override
            public void onSelect(String button)
            {
                // The chosen button's label is ignored, so any choice finishes on success.
                if (success)
                {
                    model.finish();
                }
            }
        };

        AlertDialogs.showChoiceDialog(this, null, message, false, true, callback);
    }

    private void showResetTimeLimitError()
    {
        String message = getString(R.string.password_reset_attempt_time_limit_exceeded);
        AlertDialogs.showTitledMessage(this, null, message);
    }


    @Override
    protected boolean handleEvent(Event event)
    {
        PasswordChangeEvent passwordEvent = event.getTypeAs(PasswordChangeEvent.class);
        if (passwordEvent != null)
        {
            switch (passwordEvent)
            {
                case ENABLE_RESET:
                    setResetEnabled((Boolean) event.getArg(0));
                    return true;
                case PASSWORD_TOO_SHORT:
                    showPasswordTooShortError();
                    return true;
                case PASSWORD_DOESNT_CONTAIN_NUMBER:
                    showPasswordNumberError();
                    return true;
                // Returns true without doing anything, since the visible response comes only from
                // the CognitoEvent results below.
                case RESET_PASSWORD:
                    return true;
            }
        }

        CognitoEvent cognitoEvent = event.getTypeAs(CognitoEvent.class);
        if (cognitoEvent != null)
        {
            switch (cognitoEvent)
            {
                case RESET_PASSWORD_RESULT:
                    // Arg 0 carries the success flag, unboxed from Boolean.
                    boolean success = (Boolean) event.getArg(0);
                    showResetResult(success);
                    return true;
                case RESET_PASSWORD_TIME_LIMIT_EXCEEDED:
                    showResetTimeLimitError();
                    return true;
            }
        }

        return false;
    }
}
