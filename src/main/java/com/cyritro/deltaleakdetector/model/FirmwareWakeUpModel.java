/*
 * Carries the leak detector and firmware version from the firmware check screen on to the firmware
 * update screen when UPDATE_FIRMWARE arrives. The constructor reads the same two extra keys that
 * it later writes into the outgoing bundle, so the pair passes along the chain of screens
 * unchanged.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.FirmwareUpdateActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.FirmwareUpdateCommand;

public class FirmwareWakeUpModel extends BaseScreenModel {
    private LeakDetector leakDetector;
    private String firmwareVersion;

    public FirmwareWakeUpModel(BaseActivity activity) {
        super(activity, FirmwareUpdateCommand.class, (AnalyticsScreenEvent.AnalyticsScreenName.FIRMWARE_WAKEUP_SCREEN));

        // Reads the parcel that the check screen stored under leakDetector; it is null if that
        // extra is absent.
        leakDetector = (LeakDetector) getIntent().getParcelableExtra("leakDetector");
        firmwareVersion = getIntent().getStringExtra("leakDetectorFwVersion");
    }

    @Override
    public boolean isIgnored(Event event) {
        FirmwareUpdateCommand updateEvent = (FirmwareUpdateCommand)event.getTypeAs(FirmwareUpdateCommand.class);
        if(updateEvent != null) {
            switch(updateEvent) {
                case UPDATE_FIRMWARE:
                    Bundle args = new Bundle();
                    args.putParcelable("leakDetector", leakDetector);
                    args.putString("leakDetectorFwVersion", firmwareVersion);
                    // CLEAR_TOP closes any screens above an existing update screen in the task
                    // rather than starting a second one.
                    startActivityWithExtrasAndFlags(FirmwareUpdateActivity.class, args, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);

                    return true;

            }
        }

        return false;
    }

    @Override
    public boolean handleEnumEvent(Event event) {
        // Returns false for every event; the only command acted on is handled in isIgnored.
        return false;
    }
}
