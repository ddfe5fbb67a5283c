/*
 * Handles the naming step for a leak detector, both during first setup and when renaming an
 * existing one, chosen by the intent's updating extra. The constructor copies pairing id,
 * detector, use case and that flag from the intent. UPDATE_DETECTOR_WITH_NAME writes the name and
 * use case onto the detector and posts UPDATE_LEAK_DETECTOR. A successful result moves setup on to
 * the placement-tip activity; when renaming, it reloads homes and finishes once
 * HOMES_LOADED_RESULT arrives. POP_BACK_TO_DASH leaves to the dashboard or to the get-started
 * activity.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.PlacementTipActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DetectorNameEvent;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;

import java.lang.ref.WeakReference;

public class NameDeviceNavigation extends BaseScreenModel
{

    /**
     * These four fields are filled once from the intent in the constructor and then forwarded or
     * mutated as setup continues.
     */
    private String pairingId;
    private LeakDetector leakDetector;
    private ApplianceType useCase;
    private boolean updating;

    public NameDeviceNavigation(BaseActivity act)
    {
        // The analytics name is chosen from the intent before any field is set: updating true
        // gives EDIT_DEVICE_NAME_SCREEN, while false or a missing extra gives NAME_DEVICE_SCREEN.
        super(act, DetectorNameEvent.class, !act.getIntent().getBooleanExtra("updating", false) ? AnalyticsScreenEvent.AnalyticsScreenName.NAME_DEVICE_SCREEN
            : AnalyticsScreenEvent.AnalyticsScreenName.EDIT_DEVICE_NAME_SCREEN);
        Intent i = getIntent();
        pairingId = i.getStringExtra("pairingId");
        leakDetector = i.getParcelableExtra("detector");
        final int ordinal = i.getIntExtra("useCaseOrdinal", 0);
        // A missing ordinal becomes 0, the first ApplianceType. An ordinal outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        useCase = ApplianceType.values()[ordinal];
        updating = i.getBooleanExtra("updating", false);
    }

    @Override
    public boolean isIgnored(Event event)
    {
        // BEGIN DETECTOR NAME EVENTS
        DetectorNameEvent nEvent = event.getTypeAs(DetectorNameEvent.class);
        if (nEvent != null)
        {
            switch (nEvent)
            {
                case UPDATE_DETECTOR_WITH_NAME:
                    final String name = (String) event.getArg(0);
                    // When renaming, the home is looked up by the detector's own home id; during
                    // setup, the manager's current home reference is used instead.
                    WeakReference<DeltaHome> home = updating ? DeltaManager.getInstance().getDataStore().getHomeByUuid(leakDetector.getHomeId()) : DeltaManager.getInstance()
                        .getHomeRef();

                    DeltaUser user = DeltaManager.getInstance().getCurrentUser();
                    // The detector is changed in place before posting, so the same object carries
                    // the new name and use case into the placement-tip bundle later.
                    leakDetector.setDeviceName(name);
                    leakDetector.setUseCase(useCase);
                    postEnum(HomeDataEvent.UPDATE_LEAK_DETECTOR, leakDetector, user, home, false);
                    return true;
            }
        }
        // END DETECTOR NAME EVENTS

        // BEGIN HOME DATA EVENTS
        HomeDataEvent hEvent = event.getTypeAs(HomeDataEvent.class);
        if (hEvent != null)
        {
            switch (hEvent)
            {
                case UPDATE_LEAK_DETECTOR_RESULT:
                    final boolean success = (boolean) event.getArg(0);
                    // Results that arrive while this screen is inactive, or that report failure,
                    // are consumed without navigating.
                    if (success && screenActive)
                    {
                        if (!updating)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("pairingId", pairingId);
                            bundle.putInt("useCaseOrdinal", useCase.ordinal());
                            // The detector is sent under the key leakDetector, while this screen
                            // read it from the key detector.
                            bundle.putParcelable("leakDetector", leakDetector);
                            startActivityWithExtrasAndFlags(PlacementTipActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                        }
                        else
                        {
                            // Renaming reloads homes and waits. The screen only finishes in the
                            // HOMES_LOADED_RESULT case below.
                            postEnum(HomeDataEvent.LOAD_HOMES, DeltaManager.getInstance().getCloudManager().getCognitoId());
                        }
                    }
                    return true;
                case HOMES_LOADED_RESULT:
                    // During first setup this result is consumed with no action.
                    if (screenActive && updating)
                    {
                        finish();
                        setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    }
                    return true;
            }
        }
        // END HOME DATA EVENTS

        // BEGIN DISCONNECT EVENTS
        DisconnectEvent dEvent = event.getTypeAs(DisconnectEvent.class);
        if (dEvent != null)
        {
            switch (dEvent)
            {
                case POP_BACK_TO_DASH:
                    if (screenActive)
                    {
                        // When the data store reports homes, the user goes to the dashboard;
                        // otherwise the user goes to the get-started activity.
                        if (DeltaManager.getInstance().getDataStore().hasHomes())
                        {
                            startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        else
                        {
                            startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    }
                    return true;
            }
        }
        // END DISCONNECT EVENTS

        return false;
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }
}
