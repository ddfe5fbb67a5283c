/*
 * Shows one button that posts FirmwareUpdateCommand.UPDATE_FIRMWARE when clicked. On a fresh start
 * it creates a FirmwareWakeUpModel that listens for that command class.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.FirmwareUpdateCommand;
import com.cyritro.deltaleakdetector.model.FirmwareWakeUpModel;
import com.cyritro.deltaleakdetector.view.CustomButton;

public class FirmwareWakeUpActivity extends BaseActivity<FirmwareWakeUpModel>
{
	private CustomButton updateFirmwareButton;

	@Override
	public void onManagerCreate(Bundle savedInstanceState)
	{
		super.onManagerCreate(savedInstanceState);

		if (!restoredFromBundle)
		{
			setContentView(R.layout.activity_firmware_wakeup);

			updateFirmwareButton = ViewUtils.findViewInActivity(R.id.updateFirmwareButton, this);
			ViewBinder.bindClick(updateFirmwareButton, FirmwareUpdateCommand.UPDATE_FIRMWARE);

			model = new FirmwareWakeUpModel(this);

			model.addClassListener(FirmwareUpdateCommand.class, this);
		}

	}

	@Override
	protected boolean handleEvent(Event e)
	{
		// Returns false for every event, so this activity reacts to none of them itself.
		return false;
	}


}
