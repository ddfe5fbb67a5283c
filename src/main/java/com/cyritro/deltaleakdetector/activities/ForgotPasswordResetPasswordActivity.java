/*
 * Collects a new password and its confirmation and sends both to the ResetPasswordModel. This
 * happens when the reset button is tapped, or when Done or Enter is pressed in the confirm field.
 * Outcomes come back as ResetPasswordEvent values, which handleEvent turns into message dialogs
 * for validation failures or other errors. Success shows a dialog whose OK posts
 * PASSWORD_RESET_SUCCESS back to the model. Events the SpinnerActivity parent handles first never
 * reach this activity's own switch.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.a.dialog.DialogHelper;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.ResetPasswordEvent;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.model.ResetPasswordModel;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;

public class ForgotPasswordResetPasswordActivity extends SpinnerActivity<ResetPasswordModel>
{
    /**
     * Holds the new password; its text is read only when the reset button's click listener runs.
     */
    private CustomEditText passwordEditText;
    private CustomEditText confirmPasswordEditText;
    private CustomButton resetPasswordButton;
    /**
     * Styled through setViewStyle with DIDNT_GET_CONFIRM_EMAIL_CLICKED instead of a click listener
     * set here.
     */
    private LinearLayout didntGetEmailLayout;
    

    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_forgot_password_reset_password);
        
        // tint the new password icons.
        AppUtils.tintImage((ImageView)ViewUtils.findViewInActivity(R.id.newPasswordIcon, this), R.color.darkGrey);
        AppUtils.tintImage((ImageView)ViewUtils.findViewInActivity(R.id.newPasswordConfirmIcon, this), R.color.darkGrey);
        
        // grab the password edit texts
        passwordEditText = ViewUtils.findViewInActivity(R.id.password, this);
        confirmPasswordEditText = ViewUtils.findViewInActivity(R.id.password2, this);
        
        // set the edit text listeners
        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                
                // if the action id is done or ime keyevent has occured, call the reset password functionality.
                if(actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    ViewUtils.hideKeyboard(ForgotPasswordResetPasswordActivity.this, confirmPasswordEditText);
                    // callOnClick keeps a single submit path. resetPasswordButton is assigned
                    // further down, which works because this code runs only when the user acts,
                    // after setup has finished.
                    resetPasswordButton.callOnClick();
                    handled = true;
                }
                
                // Returning true consumes the action; any other action falls back to the default
                // editor handling.
                return handled;
            }
        });
        
        progressBar = ViewUtils.findViewInActivity(R.id.progress, this);
        
        // setup the buttons
        resetPasswordButton = ViewUtils.findViewInActivity(R.id.resetPasswordButton, this);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // call our reset password functionality
                model.postEnum(ResetPasswordEvent.RESET_PASSWORD_CLICKED, passwordEditText.getText().toString(), confirmPasswordEditText.getText().toString());
            }
        });
        
        didntGetEmailLayout = ViewUtils.findViewInActivity(R.id.didntGetEmailLayout, this);
        setViewStyle(didntGetEmailLayout, ResetPasswordEvent.DIDNT_GET_CONFIRM_EMAIL_CLICKED);

        // Created after the listeners that use it; they read model only when fired, so by then it
        // is set.
        model = new ResetPasswordModel(this);
        model.addClassListener(ResetPasswordEvent.class, this);
        model.addClassListener(CognitoEvent.class, this);

        // add the default spinner handling
        registerSpinnerListener();
    }

    @Override
    View getSpinnerView() {
        return resetPasswordButton;
    }

    @Override
    protected boolean handleEvent(Event event) {
        // Only events the parent did not handle reach the ResetPasswordEvent switch.
        if(!super.handleEvent(event)) {
            
            // see if its a ResetPasswordEvent
            ResetPasswordEvent e = event.getTypeAs(ResetPasswordEvent.class);
            
            if (e != null) {
                switch(e) {
                    case PASSWORD_TOO_SHORT:
                        DialogHelper.showMessage(this, getString(R.string.forgot_password_title), getString(R.string.password_length_error));
                        break;
                    case PASSWORD_DOESNT_CONTAIN_NUMBER:
                        DialogHelper.showMessage(this, getString(R.string.forgot_password_title), getString(R.string.password_number_criteria_error));
                        break;
                    case PASSWORDS_DONT_MATCH:
                        DialogHelper.showMessage(this, getString(R.string.forgot_password_title), getString(R.string.passwords_dont_match));
                        break;
                    case SHOW_PASSWORD_RESET_SUCCESS:
                        DialogHelper.showChoice(this, getString(R.string.forgot_password_title), getString(R.string.password_reset_succeeded), new DialogHelper.ButtonCallback() {
                            @Override
                            public void onSelect(String choice) {
                                // Tapping OK hands the success back to the model rather than
                                // acting on it here.
                                model.postEnum(ResetPasswordEvent.PASSWORD_RESET_SUCCESS);
                            }
                        }, getString(R.string.okay));
                        break;
                    case OTHER_ERROR:
                        // The error text travels as the event's first argument.
                        String errorMessage = event.getArg(0);
                        DialogHelper.showMessage(this, getString(R.string.forgot_password_title), errorMessage);
                        break;
                }
            }
        }
        
        // Every event is reported as handled, whether or not any case matched.
        return true;
    }
}
