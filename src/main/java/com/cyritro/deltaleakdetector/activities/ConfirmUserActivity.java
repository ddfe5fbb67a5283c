/*
 * Lets a newly registered user enter a confirmation code, or request that it be sent again. The
 * email comes from the launching intent's "userEmail" extra and is fixed during onManagerCreate
 * into the confirm message, the resend binding and the confirm click. ConfirmUserModel is created
 * with this activity listening for CognitoEvent and LoginNavigation. CONFIRM_USER_RESULT shows
 * either a failure dialog or a non-cancelable registration-complete dialog whose button posts
 * MOVE_TO_LOGIN, and RESEND_CONFIRMATION_CODE_RESULT reports whether the code was sent.
 */
package com.cyritro.deltaleakdetector.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.a.a.dialog.CustomDialog;
import com.a.a.dialog.DialogHelper;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.LoginNavigation;
import com.cyritro.deltaleakdetector.model.ConfirmUserModel;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;
import com.cyritro.deltaleakdetector.view.CustomTextView;

public class ConfirmUserActivity extends BaseActivity<ConfirmUserModel> {

    private CustomEditText confirmationCodeEditText;

    private RelativeLayout resendConfirmationButton;
    private CustomButton confirmButton;
    private CustomTextView confirmMessage;

    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);
        if (!restoredFromBundle)
        {
            setContentView(R.layout.activity_confirm_user);

            // getStringExtra gives null when the extra is missing, and that null then reaches the
            // message format, which writes it as "null", and both posted events.
            final String userEmail = getIntent().getStringExtra("userEmail");

            confirmMessage = ViewUtils.findViewInActivity(R.id.confirmMessage, this);
            // confirm_description is a format pattern whose single argument is the email.
            confirmMessage.setText(String.format(getString(R.string.confirm_description), userEmail));
            confirmationCodeEditText = ViewUtils.findViewInActivity(R.id.confirmationCodeEditText, this);
            // SRC_IN tints the field's background drawable red while keeping its shape.
            confirmationCodeEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.deltaRed), PorterDuff.Mode.SRC_IN);


            resendConfirmationButton = ViewUtils.findViewInActivity(R.id.resendConfirmationButton, this);
            // The email is bound once, here, as the argument carried with
            // RESEND_CONFIRMATION_CODE.
            ViewBinder.bindClick(resendConfirmationButton, CognitoEvent.RESEND_CONFIRMATION_CODE, userEmail);

            confirmButton = ViewUtils.findViewInActivity(R.id.confirmButton, this);
            confirmButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The code is read from the field at click time and posted with the email,
                    // without trimming or an empty check. The keyboard is hidden afterwards.
                    model.postEnum(CognitoEvent.CONFIRM_USER, userEmail, confirmationCodeEditText.getText().toString());
                    // hide soft keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(confirmButton.getWindowToken(), 0);
                }
            });

            model = new ConfirmUserModel(this);
            // handleEvent has no LoginNavigation case, so MOVE_TO_LOGIN returns false from this
            // activity.
            model.addClassListener(LoginNavigation.class, this);
            model.addClassListener(CognitoEvent.class, this);
        }

    }



    @Override
    protected boolean handleEvent(Event event)
    {
        boolean eventHandled = false;
        // eventHandled becomes true only for the two result cases below; every other event returns
        // false.
        CognitoEvent cognitoEvent = event.getTypeAs(CognitoEvent.class);
        if (cognitoEvent != null)
        {
            switch (cognitoEvent)
            {
                case CONFIRM_USER_RESULT:
                    final boolean success = (Boolean) event.getArg(0);
                    if (!success)
                    {
                        // The callback does nothing, so the user's choice triggers no further step
                        // and the code can simply be re-entered.
                        AlertDialogs.showChoiceDialog(this, null, getString(R.string.failed_to_confirm_user), false, false,  new DialogHelper.ButtonCallback()
                        {
                            @Override
                            public void onSelect(String button)
                            {
                                // do nothing
                            }
                        });
                    }
                    else
                    {

                        final CustomDialog.Builder builder = new CustomDialog.Builder(this, R.layout.custom_dialog_with_title_layout);
                        builder.setTitle(R.string.registration_complete);
                        builder.setMessage(R.string.you_are_registered);
                        // The dialog can't be cancelled, either through the builder or by a touch
                        // outside below, so the okay button is the only way forward.
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // The soft input mode is set to hidden before navigating, so the
                                // keyboard isn't left open for the login screen.
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                model.postEnum(LoginNavigation.MOVE_TO_LOGIN);
                            }
                        });
                        final CustomDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }

                    eventHandled = true;
                    break;
                case RESEND_CONFIRMATION_CODE_RESULT:
                    // Arg 0 carries the resend result, unboxed from Boolean, and only selects
                    // which message the dialog shows.
                    boolean resendSuccess = (Boolean) event.getArg(0);
                    if (resendSuccess)
                    {
                        AlertDialogs.showChoiceDialog(this, null, getString(R.string.confirmation_code_sent), false, false,  new DialogHelper.ButtonCallback()
                        {
                            @Override
                            public void onSelect(String button)
                            {
                                // do nothing
                            }
                        });
                    }
                    else
                    {
                        AlertDialogs.showChoiceDialog(this, null, getString(R.string.failed_to_resend_confirmation_code), false, false,  new DialogHelper.ButtonCallback()
                        {
                            @Override
                            public void onSelect(String button)
                            {
                                // do nothing
                            }
                        });
                    }
                    eventHandled = true;
                    break;
            }
        }
        return eventHandled;
    }


}
