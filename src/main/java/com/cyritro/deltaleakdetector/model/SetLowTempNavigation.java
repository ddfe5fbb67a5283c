/*
 * Sends a new low-temperature threshold for one leak detector and reports the outcome only after
 * home data has been reloaded. The constructor finds the detector by the deviceId extra.
 * SET_LOW_TEMP posts UPDATE_CONFIG carrying that detector's current settings except the low
 * temperature. A successful UPDATE_CONFIG_RESULT posts LOAD_HOMES, and HOMES_LOADED_RESULT is
 * turned into SET_LOW_TEMP_RESULT; a failed config update skips the reload and reports false at
 * once.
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
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.LowTempCommand;

public class SetLowTempNavigation extends BaseScreenModel
{

    /**
     * The last value requested through SET_LOW_TEMP, sent as the low threshold in the config
     * update.
     */
    private int lowTemp;
	private LeakDetector leakDetector;

    public SetLowTempNavigation(BaseActivity act)
    {
        super(act, LowTempCommand.class, AnalyticsScreenEvent.AnalyticsScreenName.SET_LOW_TEMP_SCREEN);
		// Intent.getExtras returns null when the intent has no extras, so this requires the
		// deviceId extra to be present.
		Bundle bundle = getIntent().getExtras();
		String deviceId = bundle.getString("deviceId");
        leakDetector = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);
    }

    @Override
    public boolean isIgnored(Event event)
    {
        // BEGIN LOW TEMP EVENTS
        LowTempCommand eEvent = event.getTypeAs(LowTempCommand.class);
        if (eEvent != null)
        {
            switch (eEvent)
            {
                case SET_LOW_TEMP:
                    // Post the analytics event
                    DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.SET_LOW_TEMP));
                    lowTemp = (int) event.getArg(0);
                    // Arguments are cognito id, device id, check-in interval, low threshold, high
                    // threshold and name. Every value except the low threshold is copied from the
                    // stored detector, so a request for 40 changes only that one setting.
                    postEnum(DetectorConfigEvent.UPDATE_CONFIG, DeltaManager.getInstance().getCloudManager().getCognitoId(),
                             leakDetector.getDeviceId(), leakDetector.getCheckInInterval(),
                             lowTemp, leakDetector.getHighTempThreshold(),
                             leakDetector.getDeviceName());
                    return true;
            }
        }
        // END LOW TEMP EVENTS

        // BEGIN DETECTOR CONFIG EVENTS
        DetectorConfigEvent dEvent = event.getTypeAs(DetectorConfigEvent.class);
        if (dEvent != null)
        {
            switch (dEvent)
            {
                case UPDATE_CONFIG_RESULT:
                    boolean success = (boolean) event.getArg(0);
                    if (success)
                    {
                        postEnum(HomeDataEvent.LOAD_HOMES, DeltaManager.getInstance().getCloudManager().getCognitoId());
                    }
                    else
                    {
                        // On failure the result is reported immediately as false, without
                        // reloading homes.
                        postEnum(LowTempCommand.SET_LOW_TEMP_RESULT, success);
                    }
                    break;
            }
        }
        // END DETECTOR CONFIG EVENTS

        // BEGIN HOME DATA EVENTS
        HomeDataEvent hEvent = event.getTypeAs(HomeDataEvent.class);
        if (hEvent != null)
        {
            switch (hEvent)
            {
                case HOMES_LOADED_RESULT:
                    boolean success = (boolean) event.getArg(0);
                    // The reload's own flag becomes the result, so a saved config followed by a
                    // failed reload still reports false.
                    postEnum(LowTempCommand.SET_LOW_TEMP_RESULT, success);
                    return true;
            }
        }
        // END HOME DATA EVENTS
        return false;
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }
}
