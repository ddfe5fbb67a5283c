/*
 * Runs the set-high-temperature screen for one detector, whose id comes from the deviceId extra of
 * the launching intent. A SET_HIGH_TEMP command carries the new threshold. The presenter logs an
 * analytics event and posts UPDATE_CONFIG, re-sending the detector's other settings unchanged. A
 * successful UPDATE_CONFIG_RESULT posts LOAD_HOMES, and the HOMES_LOADED_RESULT that follows is
 * passed on as SET_HIGH_TEMP_RESULT. A failed update posts SET_HIGH_TEMP_RESULT with false
 * straight away, so the screen hears exactly one result either way.
 */
package com.cyritro.deltaleakdetector.model;

import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DetectorConfigEvent;
import com.cyritro.deltaleakdetector.events.HighTempCommand;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;

public class HighTempPresenter extends BaseScreenModel
{


	private int highTemp;
	private LeakDetector detector;


	public HighTempPresenter(BaseActivity view)
	{
		super(view, HighTempCommand.class, AnalyticsScreenEvent.AnalyticsScreenName.SET_HIGH_TEMP_SCREEN);

		Bundle extras = getIntent().getExtras();
		String deviceId = extras.getString("deviceId");
		// The detector is looked up only once, here. Later commands take the check-in interval,
		// low threshold and name from this same reference.
		detector = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);
	}

	@Override
	public boolean handleEnumEvent(Event event) {
		return false;
	}

	@Override
	public boolean isIgnored(Event event)
	{
		HighTempCommand cmd = event.getTypeAs(HighTempCommand.class);
		if (cmd != null)
		{
			switch (cmd)
			{
				case SET_HIGH_TEMP:
					DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.SET_HIGH_TEMP));
					highTemp = (Integer)event.getArg(0);
					postEnum(DetectorConfigEvent.UPDATE_CONFIG, DeltaManager.getInstance().getCloudManager().getCognitoId(), detector.getDeviceId(), detector.getCheckInInterval(), detector.getLowTempThreshold(), highTemp, detector.getDeviceName());
					return true;
				default:

			}
		}

		DetectorConfigEvent configEvent = event.getTypeAs(DetectorConfigEvent.class);
		if (configEvent != null)
		{
			switch (configEvent)
			{
				case UPDATE_CONFIG_RESULT:
					boolean result = (Boolean)event.getArg(0);
					if (result)
					{
						postEnum(HomeDataEvent.LOAD_HOMES, DeltaManager.getInstance().getCloudManager().getCognitoId());
					}
					else
					{
						postEnum(HighTempCommand.SET_HIGH_TEMP_RESULT, result);
					}
					
					// Unlike the other branches, this one breaks instead of returning, so the
					// method goes on to the HomeDataEvent check and then returns false.
					break;
				default:

			}
		}

		HomeDataEvent dataEvent = event.getTypeAs(HomeDataEvent.class);
		if (dataEvent != null)
		{
			switch (dataEvent)
			{
				case HOMES_LOADED_RESULT:
					boolean loaded = (Boolean)event.getArg(0);
					postEnum(HighTempCommand.SET_HIGH_TEMP_RESULT, loaded);
					return true;
				default:

			}
		}
		return false;
	}


}
