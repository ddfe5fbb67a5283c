/*
 * Backs the detail screen for one leak detector, looked up in the data store by the "deviceId"
 * intent extra, and keeps that detector's check-ins sorted newest first. isIgnored routes
 * CheckInListEvent navigation to the day detail, device settings or dashboard screens. It re-reads
 * the detector after a successful persistent home load, and on a successful LOAD_CHECK_INS_RESULT
 * it refills the check-in list and posts UPDATE_CHECKIN_LIST. getCheckins hands out the same list
 * object the model refills, so callers see each later reload.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.DeviceDayDetailActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSettingsActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.DetectorCheckin;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.CheckInListEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceDetailModel extends BaseScreenModel
{
    /**
     * Held as an ArrayList because the whole list goes into a Bundle through
     * putParcelableArrayList when a check-in is selected.
     */
    private ArrayList<DetectorCheckin> checkins           = new ArrayList<>();
    private LeakDetector device;
    private String deviceId;

    public DeviceDetailModel(BaseActivity activity)
    {
        super(activity, CheckInListEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.DEVICE_DETAIL_SCREEN);

        deviceId = getIntent().getStringExtra("deviceId");
        // The lookup result is not checked here; device is dereferenced in the CHECKIN_SELECTED
        // and GOTO_SETTINGS cases, so the store must hold this ID by then, or a later successful
        // home load must find it.
        device = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);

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

        final CheckInListEvent checkinListEvent = primaryEvent.getTypeAs(CheckInListEvent.class);
        if (checkinListEvent != null)
        {
            switch (checkinListEvent)
            {
            case CHECKIN_SELECTED:
                DetectorCheckin selected = (DetectorCheckin) primaryEvent.getArg(0);

                Bundle dayExtras = new Bundle();
                // The keys "selected" and "device" are the ones DayDetailModel reads in its
                // constructor; "detectors" and "useCase" are extras that model does not read.
                dayExtras.putParcelable("selected", (Parcelable) primaryEvent.getArg(0));
                dayExtras.putParcelableArrayList("detectors", checkins);
                dayExtras.putParcelable("device", device);
                dayExtras.putString("useCase", device.getUseCase().getLabel());
                startActivityWithExtrasAndFlags(DeviceDayDetailActivity.class, dayExtras, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                return true;
            case GOTO_SETTINGS:
                Bundle settingsExtras = new Bundle();
                settingsExtras.putString("deviceId", device.getDeviceId());
                // Because the list is sorted newest first, index 0 is the latest check-in; with an
                // empty list the "lastCheckin" extra is left out instead of indexing into nothing.
                if (checkins.size() > 0)
                {
                    settingsExtras.putParcelable("lastCheckin", checkins.get(0));
                }
                startActivityWithExtrasAndFlags(DeviceSettingsActivity.class, settingsExtras, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                return true;
            case GO_TO_DASHBOARD:
                startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The dashboard uses the mirrored left-to-right slide, unlike the two forward
                // screens above.
                setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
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
            case LOAD_HOMES_PERSISTENTLY_RESULT:
                final boolean success = (Boolean) primaryEvent.getArg(0);
                if (success)
                {
                    // Only a successful load refreshes the cached detector; on failure the earlier
                    // lookup stays in use.
                    device = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);
                }
                return true;
            case LOAD_CHECK_INS_RESULT:
                final boolean checkinsLoaded = (Boolean) primaryEvent.getArg(0);
                if (checkinsLoaded)
                {
                    checkins.clear();

                    List<DetectorCheckin> loadedCheckins = (List<DetectorCheckin>) primaryEvent.getArg(1);
                    // Same in-place descending sort as in DayDetailModel: stamps 100, 300 and 200
                    // end up as 300, 200, 100.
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

                    // The event carries no list; the new contents are reachable through
                    // getCheckins.
                    postEnum(CheckInListEvent.UPDATE_CHECKIN_LIST);
                }
                else
                {
                    Exception e = (Exception) primaryEvent.getArg(1);
                    // A failed result must carry a non-null exception at argument 1, since it is
                    // printed here without a null check.
                    e.printStackTrace();
                }
                return true;
            default:
                break;
            }
        }

        return false;
    }

    /**
     * Returns the field itself rather than a copy, so changes made by the next successful load are
     * visible to anyone holding this reference.
     */
    public ArrayList<DetectorCheckin> getCheckins()
    {
        return checkins;
    }
}
