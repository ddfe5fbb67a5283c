/*
 * Takes the confirmation code for a password reset. Confirm posts CONFIRM_CLICKED with the code to
 * a ForgotPasswordCodeModel, or posts INVALID_CODE when the field is empty. The didn't-get-email
 * layout is passed to setViewStyle together with DIDNT_GET_EMAIL_CLICKED. handleEvent lets the
 * spinner base class go first, then shows a dialog under the forgot-password title for each
 * VerificationCodeEvent listed.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.a.event.Event;
import com.a.a.dialog.DialogHelper;
import com.a.a.util.Strings;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.VerificationCodeEvent;
import com.cyritro.deltaleakdetector.model.ForgotPasswordCodeModel;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;

public class ForgotPasswordEnterCodeActivity extends SpinnerActivity<ForgotPasswordCodeModel>
{

	private CustomButton confirmButton;

	private LinearLayout didntGetEmailLayout;

	private CustomEditText codeField;

	@Override
	public void onManagerCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_forgot_password_enter_code);

		ImageView emailIcon = ViewUtils.findViewInActivity(R.id.emailIcon, this);
		AppUtils.tintImage(emailIcon, R.color.darkGrey);

		codeField = ViewUtils.findViewInActivity(R.id.confirmationCode, this);
		codeField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Done or hardware Enter behaves like tapping confirm; the KeyEvent is null for
				// plain IME actions.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					ViewUtils.hideKeyboard(ForgotPasswordEnterCodeActivity.this, codeField);
					confirmButton.callOnClick();
				}
				return false;
			}
		});

		progressBar = ViewUtils.findViewInActivity(R.id.progress, this);
		confirmButton = ViewUtils.findViewInActivity(R.id.confirmButton, this);
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty field is rejected here by posting INVALID_CODE, so the model only ever
				// receives non-empty text with CONFIRM_CLICKED.
				if (!Strings.isNullOrEmpty(codeField.getText().toString()))
				{
					model.postEnum(VerificationCodeEvent.CONFIRM_CLICKED, codeField.getText().toString());
				}
				else
				{
					model.postEnum(VerificationCodeEvent.INVALID_CODE);
				}
			}
		});

		didntGetEmailLayout = ViewUtils.findViewInActivity(R.id.didntGetEmailLayout, this);
		// DIDNT_GET_EMAIL_CLICKED is the event handleEvent answers with the new-code-sent message.
		setViewStyle(didntGetEmailLayout, VerificationCodeEvent.DIDNT_GET_EMAIL_CLICKED);

		model = new ForgotPasswordCodeModel(this);
		model.addClassListener(VerificationCodeEvent.class, this);
		registerSpinnerListener();
	}

	@Override
	View getSpinnerView()
	{
		// The confirm button is the view the spinner base class works with.
		return confirmButton;
	}

	@Override
	protected boolean handleEvent(Event e)
	{
		// Events the spinner base class consumes never reach the code-specific cases below.
		if (super.handleEvent(e))
			return true;

		VerificationCodeEvent pcv = e.getTypeAs(VerificationCodeEvent.class);
		if (pcv != null)
		{
			switch (pcv)
			{
				case INVALID_CODE:
					// INVALID_CODE is reached from the empty-field check above as well as from any
					// other source that posts it.
					DialogHelper.showMessage(this, R.string.forgot_password_title, R.string.invalid_confirmation_code);
					return true;
				case OTHER_ERROR:
					// Unlike the email screen, OTHER_ERROR here carries an Exception, and its
					// getMessage() text becomes the dialog body.
					Exception ex = (Exception) e.getArg(0);
					DialogHelper.showMessage(this, getString(R.string.forgot_password_title), ex.getMessage());
					return true;
				case LIMIT_EXCEEDED:
					DialogHelper.showMessage(this, getString(R.string.forgot_password_title), getString(R.string.limit_exceeded));
					return true;
				case DIDNT_GET_EMAIL_CLICKED:
					// On this event the screen only shows the new-code-sent message; returning
					// true ends handling here.
					DialogHelper.showMessage(this, R.string.forgot_password_title, R.string.new_confirmation_code_sent);
					return true;
			}
		}

		return false;
	}
}
