/*
 * Backs the settings screen for one leak detector, identified by the "deviceId" extra. The
 * constructor reads the extras and, when a last check-in was passed, posts its firmware revision
 * for display. unregisterClassListeners loads the detector from the data store and posts
 * UPDATE_VIEW. isIgnored turns settings events into navigation that carries the device id. After a
 * successful detector update it reloads homes, then routes to the dashboard or the get-started
 * screen depending on whether any detectors remain.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.FirmwareCheckActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.HomeSelectActivity;
import com.cyritro.deltaleakdetector.activities.NameDeviceActivity;
import com.cyritro.deltaleakdetector.activities.SetHighTempActivity;
import com.cyritro.deltaleakdetector.activities.SetLowTempActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.DetectorCheckin;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DetectorSettingsEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;

public class DeviceSettingsPresenter extends BaseScreenModel
{

    /**
     * Looked up from the data store by deviceId, and refreshed when homes are reloaded
     * persistently.
     */
    private LeakDetector leakDetector;

    private String deviceId;

    /**
     * Optional check-in passed in by the caller. When the extra is absent it stays null, and
     * UPDATE_FIRMWARE then passes a null firmware string.
     */
    private DetectorCheckin lastCheckin = null;

    public DeviceSettingsPresenter(BaseActivity activity)
    {
        super(activity, DetectorSettingsEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.DEVICE_SETTINGS_SCREEN);
        Bundle bundle = getIntent().getExtras();
        deviceId = bundle.getString("deviceId");
        if (bundle.containsKey("lastCheckin"))
        {
            lastCheckin = bundle.getParcelable("lastCheckin");
            postEnum(DetectorSettingsEvent.UPDATE_FIRMWARE_TEXTVIEW, lastCheckin.getFirmwareRevision());
        }
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();
        DeltaManager manager = DeltaManager.getInstance();
        // The lookup happens after the base class call and before UPDATE_VIEW is posted, so the
        // view update sees the current detector.
        leakDetector = manager.getDataStore().findLeakDetector(deviceId);
        postEnum(DetectorSettingsEvent.UPDATE_VIEW);
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        // Returns false for every event; all handling is in isIgnored.
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {
        DetectorSettingsEvent dse = event.getTypeAs(DetectorSettingsEvent.class);
        if (dse != null)
        {
            // A fresh bundle is built for each event and seeded with the device id. Every
            // destination below except the dashboard receives it.
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            switch (dse)
            {
                case UPDATE_FIRMWARE:
                    bundle.putString("firmware", lastCheckin != null ? lastCheckin.getFirmwareRevision() : null);
                    startActivityWithExtrasAndFlags(FirmwareCheckActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    // Marking the screen inactive stops the home-data results below from
                    // navigating a second time.
                    screenActive = false;
                    return true;
                case GOTO_LOW_TEMP:
                    startActivityWithExtrasAndFlags(SetLowTempActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    screenActive = false;
                    return true;
                case GOTO_HIGH_TEMP:
                    startActivityWithExtrasAndFlags(SetHighTempActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    screenActive = false;
                    return true;
                case UPDATE_NAME:
                    // The name screen gets the whole detector, its use case as an ordinal, and the
                    // "updating" flag. Unlike the other screens, it is started without the
                    // clear-top flag.
                    bundle.putParcelable("detector", leakDetector);
                    bundle.putInt("useCaseOrdinal", leakDetector.getUseCase().ordinal());
                    bundle.putBoolean("updating", true);
                    startActivityWithExtras(NameDeviceActivity.class, bundle);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    screenActive = false;
                    return true;
                case UPDATE_HOME:
                    bundle.putString("deviceId", deviceId);
                    startActivityWithExtrasAndFlags(HomeSelectActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    screenActive = false;
                    return true;
                case GO_TO_DASHBOARD:
                    startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    return true;
            }
        }

        HomeDataEvent hse = event.getTypeAs(HomeDataEvent.class);
        if (hse != null)
        {
            switch (hse)
            {
                case UPDATE_LEAK_DETECTOR_RESULT:
                    boolean success = (Boolean) event.getArg(0);
                    // A successful update triggers a home reload for the current Cognito id.
                    // Failures, and results arriving after the screen is left, are simply
                    // consumed.
                    if (screenActive && success)
                    {
                        postEnum(HomeDataEvent.LOAD_HOMES, DeltaManager.getInstance().getCloudManager().getCognitoId());
                    }
                    return true;
                case HOMES_LOADED_RESULT:
                    if (screenActive)
                    {
                        DeltaManager manager = DeltaManager.getInstance();
                        // With no detectors left, the user goes to get-started with the screen
                        // sliding in from the right. Otherwise the user returns to the dashboard
                        // sliding in from the left.
                        if (!manager.getDataStore().hasDetectors())
                        {
                            startActivity(GetStartedActivity.class);
                            setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                        }
                        else
                        {
                            startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                        }
                    }
                    return true;
                case LOAD_HOMES_PERSISTENTLY_RESULT:
                    DeltaManager manager = DeltaManager.getInstance();
                    // Runs even when the screen is inactive, keeping leakDetector in step with the
                    // reloaded data store.
                    leakDetector = manager.getDataStore().findLeakDetector(deviceId);
                    return true;
            }
        }

        return false;
    }
}
