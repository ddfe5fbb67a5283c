/*
 * Opens the detail screen for a detector when a DEVICE_SELECTED home-state event arrives. The
 * detector comes from the event's first argument, and its device id is passed in the extras. When
 * the presenter unregisters its listeners, it posts CHECK_HOME_STATE so the home state is looked
 * at again.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DeviceDetailActivity;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.HomeStateEvent;

public class DeviceListPresenter extends BaseScreenModel
{


	public DeviceListPresenter(BaseActivity view)
	{
		super(view, HomeStateEvent.class);
	}


	@Override
	public void unregisterClassListeners()
	{
		super.unregisterClassListeners();
		// ask the home screen to check its state again
		postEnum(HomeStateEvent.CHECK_HOME_STATE);
	}

	@Override
	public boolean handleEnumEvent(Event event) {
		return false;
	}

	@Override
	public boolean isIgnored(Event event)
	{
		// When getTypeAs gives null, the switch is skipped and false is returned. Of all the
		// HomeStateEvent values, only DEVICE_SELECTED returns true.
		HomeStateEvent homeStateEvent = event.getTypeAs(HomeStateEvent.class);
		if (homeStateEvent != null)
		{
			switch (homeStateEvent)
			{
				case DEVICE_SELECTED:
					switchToDevice((LeakDetector)event.getArg(0));
					return true;
				default:

			}
		}
		return false;
	}

	private void switchToDevice(LeakDetector detector)
	{
		Bundle extras = new Bundle();
		// deviceId is the same extra key that HighTempPresenter reads back.
		// FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an existing instance of the
		// detail activity.
		extras.putString("deviceId", detector.getDeviceId());

		startActivityWithExtrasAndFlags(DeviceDetailActivity.class, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
	}

}
