/*
 * Backs the day detail screen for one leak detector and one selected check-in, both of which
 * arrive as parcelables in the launching intent. A REQUEST_CHECKIN_REFRESH event sends a
 * LOAD_CHECK_INS request on the global EventBus. A successful LOAD_CHECK_INS_RESULT replaces the
 * cached list with the returned check-ins ordered newest first, then posts them together with the
 * selected check-in for the UI.
 */
package com.cyritro.deltaleakdetector.model;

import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.DetectorCheckin;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.CheckInRefreshEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DayDetailModel extends BaseScreenModel
{

    private LeakDetector              device;
    private DetectorCheckin           selectedCheckin;
    /**
     * Owned list that is cleared and refilled on each successful load; a failed load keeps the
     * previous contents.
     */
    private List<DetectorCheckin>     checkins           = new ArrayList<>();

    public DayDetailModel(BaseActivity activity)
    {
        super(activity, CheckInRefreshEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.DEVICE_DAY_DETAIL_SCREEN);

        // getExtras is dereferenced without a check, so the launching intent must carry extras;
        // DeviceDetailModel supplies them under the same "selected" and "device" keys.
        Bundle b = getIntent().getExtras();
        selectedCheckin = b.getParcelable("selected");
        device = b.getParcelable("device");

        // Also listen for home data events.
        addClassListener(HomeDataEvent.class, this);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }

    @Override @SuppressWarnings("unchecked")
    public boolean isIgnored(Event primaryEvent)
    {

        CheckInRefreshEvent refreshEvent = primaryEvent.getTypeAs(CheckInRefreshEvent.class);
        if (refreshEvent != null)
        {
            switch (refreshEvent)
            {
            case REQUEST_CHECKIN_REFRESH:
                // The request carries the current cognito ID and the detector from the intent; the
                // reply is handled by the LOAD_CHECK_INS_RESULT case below, which is why the
                // constructor also subscribes to HomeDataEvent.
                EventBus.getInstance().postWithArgs(HomeDataEvent.LOAD_CHECK_INS, DeltaManager.getInstance().getCloudManager().getCognitoId(), device);
                return true;
            default:
                break;
            }
        }

        HomeDataEvent homeDataEvent = primaryEvent.getTypeAs(HomeDataEvent.class);
        if (homeDataEvent != null)
        {
            switch (homeDataEvent)
            {
            case LOAD_CHECK_INS_RESULT:
                final boolean success = (Boolean) primaryEvent.getArg(0);
                if (success)
                {
                    checkins.clear();

                    List<DetectorCheckin> loadedCheckins = (List<DetectorCheckin>) primaryEvent.getArg(1);
                    // Sorts the list held by the event in place into descending timestamp order:
                    // the comparator returns 1 when lhs is older, so stamps 100, 300 and 200 end
                    // up as 300, 200, 100, and equal stamps compare as 0.
                    Collections.sort(loadedCheckins, new Comparator<DetectorCheckin>()
                    {
                        @Override
                        public int compare(DetectorCheckin lhs, DetectorCheckin rhs)
                        {
                            return (int) (lhs.getCheckinTimestamp() < rhs.getCheckinTimestamp() ? 1 : lhs.getCheckinTimestamp() > rhs.getCheckinTimestamp() ? -1 : 0);
                        }
                    });
                    for (DetectorCheckin checkin : loadedCheckins)
                    {
                        checkins.add(checkin);
                    }

                    postEnum(CheckInRefreshEvent.UPDATE_DAY_CHECKINS_UI, selectedCheckin, checkins);
                }
                // A failed load is swallowed: nothing is posted and the earlier list stays as it
                // was.
                return true;
            default:
                break;
            }
        }
        return false;
    }
}
