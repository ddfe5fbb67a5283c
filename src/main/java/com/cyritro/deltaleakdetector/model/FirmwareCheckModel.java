/*
 * Decides, while the screen model is being built, whether the leak detector named in the intent
 * gets an update offer, and posts UPDATE_AVAILABLE or UPDATE_NOT_AVAILABLE. The detector and the
 * version it reported are kept in fields. BEGIN_UPDATE forwards both to the wake-up screen, and
 * BACK closes this screen.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.FirmwareWakeUpActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.UpdateCheckEvent;

public class FirmwareCheckModel extends BaseScreenModel {
    private String firmwareVersion;
    private LeakDetector leakDetector;

    public FirmwareCheckModel(BaseActivity activity) {
        super(activity, UpdateCheckEvent.class, (AnalyticsScreenEvent.AnalyticsScreenName.FIRMWARE_CHECK_SCREEN));
        // Assumes the intent carries extras; deviceId picks the detector out of the shared data
        // store.
        String deviceId = getIntent().getExtras().getString("deviceId");
        leakDetector = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);
        firmwareVersion = getIntent().getExtras().getString("firmware");
        // A positive comparison of the bundled firmware file against the device's version posts
        // UPDATE_AVAILABLE; a null device version skips to the test-file branch.
        if (firmwareVersion != null && AppUtils.compareVersions(DeltaManager.getInstance().getFirmwareFile(), firmwareVersion) > 0) {
            postEnum(UpdateCheckEvent.UPDATE_AVAILABLE);
        } else {
            // Test FW file
            String firmFileVer = DeltaManager.getInstance().getFirmwareFileOtaTest();
            // Otherwise an update is still offered when the device version compares equal to the
            // OTA test file's version or to the fixed literal here; both strings must be non-null.
            if (firmFileVer != null && firmwareVersion != null && (AppUtils.compareVersions(firmFileVer, firmwareVersion) == 0 || AppUtils.compareVersions("1.0.255", firmwareVersion) == 0)) {
                postEnum(UpdateCheckEvent.UPDATE_AVAILABLE);
            } else {
                postEnum(UpdateCheckEvent.UPDATE_NOT_AVAILABLE);
            }
        }

    }

    @Override
    public boolean isIgnored(Event event) {
        UpdateCheckEvent updateCheckEvent = (UpdateCheckEvent)event.getTypeAs(UpdateCheckEvent.class);

        if(updateCheckEvent != null) {
            switch(updateCheckEvent) {
                case BEGIN_UPDATE:
                    Bundle args = new Bundle();
                    args.putParcelable("leakDetector", leakDetector);
                    args.putString("leakDetectorFwVersion", firmwareVersion);
                    // The detector and version travel under the keys the wake-up screen reads;
                    // CLEAR_TOP closes any screens above an existing wake-up screen instead of
                    // stacking another.
                    startActivityWithExtrasAndFlags(FirmwareWakeUpActivity.class, args, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    return true;
                case BACK:
                    finish();

                    return true;
            }
        }

        return false;
    }

    @Override
    public boolean handleEnumEvent(Event event) {
        // Returns false for every event; the UpdateCheckEvent cases are acted on in isIgnored.
        return false;
    }
}
