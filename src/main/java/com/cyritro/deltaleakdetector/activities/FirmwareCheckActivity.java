/*
 * Shows a firmware update check whose start button gets its click binding only once the model
 * reports the result as an UpdateCheckEvent. An available update binds the button to BEGIN_UPDATE;
 * none binds it to BACK and swaps the button label and texts to an up-to-date message. Views and
 * the model are set up only on a fresh start, not when restored from a bundle.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.UpdateCheckEvent;
import com.cyritro.deltaleakdetector.model.FirmwareCheckModel;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomTextView;

public class FirmwareCheckActivity extends BaseActivity<FirmwareCheckModel>
{

	private CustomButton startButton;
	private CustomTextView titleText;
	private CustomTextView blurbText;

	@Override
	public void onManagerCreate(Bundle savedInstanceState)
	{
		super.onManagerCreate(savedInstanceState);
		if (!restoredFromBundle)
		{
			setContentView(R.layout.activity_firmware_check);
			startButton = ViewUtils.findViewInActivity(R.id.startFirmwareButton, this);
			titleText = ViewUtils.findViewInActivity(R.id.titleText, this);
			blurbText = ViewUtils.findViewInActivity(R.id.firmwareTextBlurb, this);
			model = new FirmwareCheckModel(this);
			model.addClassListener(UpdateCheckEvent.class, this);
		}
	}

	@Override
	protected boolean handleEvent(Event event)
	{
		UpdateCheckEvent ev = event.getTypeAs(UpdateCheckEvent.class);
		if (ev != null)
		{
			switch (ev)
			{
				// Both cases make the button clickable and red before it is usable; only the
				// no-update case changes any text.
				case UPDATE_AVAILABLE:
					ViewBinder.bindClick((View) startButton, (Enum) UpdateCheckEvent.BEGIN_UPDATE);
					startButton.setClickable(true);
					startButton.setBackground(ContextCompat.getDrawable(this, R.drawable.rectangle_bevelled_red));
					return true;
				case UPDATE_NOT_AVAILABLE:
					ViewBinder.bindClick((View) startButton, (Enum) UpdateCheckEvent.BACK);
					startButton.setClickable(true);
					startButton.setBackground(ContextCompat.getDrawable(this, R.drawable.rectangle_bevelled_red));
					startButton.setText(R.string.okay);
					titleText.setText(R.string.firmware_up_to_date);
					blurbText.setText(R.string.firmware_up_to_date_desc);
					return true;
			}
		}
		// Events outside UpdateCheckEvent, and its unlisted cases, are left unhandled.
		return false;
	}
}
