/*
 * Collects an email address for password recovery. The continue button posts CONTINUE_CLICKED with
 * the field's text to a ForgotPasswordModel, and the remember link posts REMEMBER_CLICKED. The
 * model's ForgotPasswordEvent replies become untitled message dialogs in handleEvent, after the
 * spinner base class has had the first chance at each event. Pressing Done or Enter in the email
 * field hides the keyboard and triggers the same continue click.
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
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.ForgotPasswordEvent;
import com.cyritro.deltaleakdetector.model.ForgotPasswordModel;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;

public class ForgotPasswordActivity extends SpinnerActivity<ForgotPasswordModel>
{

	private CustomEditText emailField;

	private CustomButton continueButton;

	private LinearLayout rememberLayout;

	@Override
	public void onManagerCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_forgot_password);

		ImageView emailIcon = ViewUtils.findViewInActivity(R.id.emailIcon, this);
		AppUtils.tintImage(emailIcon, R.color.darkGrey);

		emailField = ViewUtils.findViewInActivity(R.id.email, this);
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// IME actions can arrive with a null KeyEvent, hence the null check before reading
				// the hardware Enter key. Returning false keeps the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					ViewUtils.hideKeyboard(ForgotPasswordActivity.this, emailField);
					// continueButton is assigned later in this method, but this listener only
					// fires after setup has finished.
					continueButton.callOnClick();
				}
				return false;
			}
		});

		progressBar = ViewUtils.findViewInActivity(R.id.progress, this);
		rememberLayout = ViewUtils.findViewInActivity(R.id.rememberLayout, this);
		ViewBinder.bindClick(rememberLayout, ForgotPasswordEvent.REMEMBER_CLICKED);
		continueButton = ViewUtils.findViewInActivity(R.id.continueButton, this);

		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The text is sent as typed, with no check on this screen; INVALID_EMAIL is the
				// event this screen shows for a rejected address.
				model.postEnum(ForgotPasswordEvent.CONTINUE_CLICKED, emailField.getText().toString());
			}
		});

		model = new ForgotPasswordModel(this);
		model.addClassListener(ForgotPasswordEvent.class, this);
		registerSpinnerListener();
	}

	@Override
	View getSpinnerView()
	{
		// The continue button is the view the spinner base class works with.
		return continueButton;
	}

	@Override
	protected boolean handleEvent(Event e)
	{
		// The spinner base class sees every event first; if it consumes one, the email-specific
		// cases are skipped.
		if (super.handleEvent(e))
			return true;

		ForgotPasswordEvent fpe = e.getTypeAs(ForgotPasswordEvent.class);
		if (fpe != null)
		{
			switch (fpe)
			{
				case INVALID_EMAIL:
				{
					AlertDialogs.showTitledMessage(this, null, getString(R.string.not_valid_email));
					return true;
				}
				case USERNAME_NOT_FOUND:
				{
					AlertDialogs.showTitledMessage(this, null, getString(R.string.username_not_found));
					return true;
				}
				case OTHER_ERROR:
				{
					// OTHER_ERROR carries a ready-made message string as its first argument, shown
					// as-is.
					AlertDialogs.showTitledMessage(this, null, (String) e.getArg(0));
					return true;
				}
				case LIMIT_EXCEEDED:
				{
					AlertDialogs.showTitledMessage(this, null, getString(R.string.limit_exceeded));
					return true;
				}
			}
		}

		return false;
	}
}
