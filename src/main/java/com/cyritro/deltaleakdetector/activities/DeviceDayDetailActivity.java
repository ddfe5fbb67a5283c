/*
 * Shows one detector's check-ins that fall on the same calendar day as a selected check-in, as two
 * matching columns of rows: leak status and temperature. onManagerCreate reads the selected
 * check-in, the full check-in list, the device and a use-case label from the intent extras,
 * filters the list to that day and draws the rows. A swipe posts a refresh request on the event
 * bus. The refreshed data comes back as an UPDATE_DAY_CHECKINS_UI event, which handleEvent filters
 * and redraws in the same way before stopping the spinner.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.data.AlarmEvent;
import com.cyritro.deltaleakdetector.data.DetectorCheckin;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.CheckInRefreshEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.deltaleakdetector.model.DayDetailModel;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.view.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DeviceDayDetailActivity extends BaseActivity<DayDetailModel>
{

    /**
     * Static, so every instance sees the value set by the most recently created, non-restored
     * instance.
     */
    private static ApplianceType useCase;

    private ArrayList<DetectorCheckin> checkins = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> statusRowData = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> temperatureRowData = new ArrayList<>();

    private LinearLayout statusContainer;
    private LinearLayout temperatureContainer;
    private SwipeRefreshLayout refreshLayout;

    private CustomTextView titleTextView;
    private CustomTextView dayTimeTextView;

    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);

        // When restoredFromBundle is true, none of the views, listeners, rows or the model below
        // are set up here.
        if (!restoredFromBundle)
        {
            setContentView(R.layout.activity_device_day_detail);

            refreshLayout = (SwipeRefreshLayout) ViewUtils.findViewInActivity(R.id.swipeLayout, this);
            refreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
                @Override public void onRefresh() {
                    // The swipe itself changes nothing on screen; new rows appear only when
                    // handleEvent receives UPDATE_DAY_CHECKINS_UI, and that is also where the
                    // spinner is stopped.
                    EventBus.getInstance().post(CheckInRefreshEvent.REQUEST_CHECKIN_REFRESH);
                }
            });

            Bundle extras = getIntent().getExtras();

            // Get the selected checkin and the list of checkins
            DetectorCheckin selected = extras.getParcelable("selected");
            // This local list is the one filtered below; the field of the same name stays empty.
            ArrayList<DetectorCheckin> checkins = extras.getParcelableArrayList("detectors");

            // Get detector name
            LeakDetector leakDetector = extras.getParcelable("device");
            String detectorName = leakDetector.getDeviceName();

            // Save off this use case
            useCase = ApplianceType.fromLabel(extras.getString("useCase"));

            // Use case icon
            ImageView icon = (ImageView) ViewUtils.findViewInActivity(R.id.useCaseImageView, this);
            icon.setImageResource(useCase.getIconRes());

            // The filtering is done here, but drawing waits until the containers are looked up.
            ArrayList<DetectorCheckin> dayCheckins = filterCheckinsForDay(selected, checkins);

            // Containers for checkin rows
            statusContainer = (LinearLayout) ViewUtils.findViewInActivity(R.id.checkinStatusLinearLayout, this);
            temperatureContainer = (LinearLayout) ViewUtils.findViewInActivity(R.id.checkinTemperatureLinearLayout, this);

            titleTextView = (CustomTextView) ViewUtils.findViewInActivity(R.id.toolbar_title, this);
            dayTimeTextView = (CustomTextView) ViewUtils.findViewInActivity(R.id.dayTimeTextView, this);

            // Get date of the selected checkin
            String formattedDate = AppUtils.formatDateWithOrdinal(new Date(selected.getCheckinTimestamp()));

            titleTextView.setText(formattedDate);
            dayTimeTextView.setText(formattedDate);

            // Display detector name
            CustomTextView detectorNameTextView = (CustomTextView) ViewUtils.findViewInActivity(R.id.deviceNameTextView, this);
            detectorNameTextView.setText(detectorName);

            // Must run after statusContainer and temperatureContainer are assigned above, because
            // showDayCheckins clears and fills them.
            showDayCheckins(dayCheckins);

            // The model is created after the first rows are drawn, so refresh results can only
            // arrive once these listeners are registered.
            model = new DayDetailModel(this);
            model.addClassListener(CheckInRefreshEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);
        }
    }

    /**
     * Keeps, in their input order, the check-ins that AppUtils.isSameDay places on the same day as
     * dayCheckin; an empty list gives an empty result. One Calendar is reused and reset for each
     * entry rather than allocated per check-in.
     */
    private ArrayList<DetectorCheckin> filterCheckinsForDay(DetectorCheckin dayCheckin, List<DetectorCheckin> checkins)
    {
        ArrayList<DetectorCheckin> dayCheckins = new ArrayList<>();
        Calendar dayCal = Calendar.getInstance();
        Calendar curDateCal = Calendar.getInstance();

        dayCal.setTimeInMillis(dayCheckin.getCheckinTimestamp());

        for (DetectorCheckin checkin : checkins)
        {
            curDateCal.setTimeInMillis(checkin.getCheckinTimestamp());
            if (AppUtils.isSameDay(dayCal, curDateCal))
            {
                dayCheckins.add(checkin);
            }
        }
        return dayCheckins;
    }

    @Override
    public boolean handleEvent(Event evt)
    {
        CheckInRefreshEvent refreshEvent = evt.getTypeAs(CheckInRefreshEvent.class);
        if (refreshEvent != null)
        {
            switch (refreshEvent)
            {
                case UPDATE_DAY_CHECKINS_UI:
                    // The event must carry the selected check-in as argument 0 and the full
                    // check-in list as argument 1, or these casts throw.
                    ArrayList<DetectorCheckin> dayCheckins = filterCheckinsForDay((DetectorCheckin) evt.getArg(0), (ArrayList<DetectorCheckin>) evt.getArg(1));

                    showDayCheckins(dayCheckins);
                    refreshLayout.setRefreshing(false);
                    return true;
            }
        }
        return false;
    }

    private void showDayCheckins(ArrayList<DetectorCheckin> checkins)
    {
        View topBar;
        // The pattern prints times such as 9:05 PM in the device's default locale and time zone.
        SimpleDateFormat checkinDateFormat = new SimpleDateFormat("h:mm a");
        boolean isFirst = true;
        statusContainer.removeAllViews();
        temperatureContainer.removeAllViews();

        for (DetectorCheckin checkin : checkins)
        {
            // A non-zero alarm time takes priority; for example, an alarm time of 0 with a
            // check-in timestamp of 1500 shows the time for 1500.
            long timestamp = checkin.getAlarmTime();
            if (timestamp == 0)
            {
                timestamp = checkin.getCheckinTimestamp();
            }

            String formattedDate = checkinDateFormat.format(new Date(timestamp));

            boolean checkinAlert = false;
            boolean temperatureAlert = false;

            View statusRow = ViewUtils.inflateLayout(this, R.layout.device_day_status_row);

            CustomTextView deviceStatusTextView = (CustomTextView) ViewUtils.findView(R.id.deviceStatus, statusRow);

            // The alarm value is a bit mask, so one check-in can flag both columns. A value
            // holding both the leak bit and the high-temperature bit marks the status row and the
            // temperature row as alerts. The high- and low-temperature bits both set the same
            // temperatureAlert flag.
            if ((checkin.getAlarm() & AlarmEvent.AlarmType.LEAK_ALARM.getCode()) != 0) { checkinAlert = true; }
            if ((checkin.getAlarm() & AlarmEvent.AlarmType.HIGH_TEMP_ALARM.getCode()) != 0) { temperatureAlert = true; }
            if ((checkin.getAlarm() & AlarmEvent.AlarmType.LOW_TEMP_ALARM.getCode()) != 0) { temperatureAlert = true; }

            // Only the leak bit decides the status text and icon; temperature bits never change
            // this row.
            deviceStatusTextView.setText(checkinAlert == false ? getString(R.string.status_normal) : getString(R.string.leak_detected_alert));

            CustomTextView timestampTextView = (CustomTextView) ViewUtils.findView(R.id.timestamp, statusRow);
            timestampTextView.setText(formattedDate);

            // Checkmark or alert symbol settings
            ImageView statusIconImageView = (ImageView) ViewUtils.findView(R.id.statusIcon, statusRow);
            statusIconImageView.setImageResource(checkinAlert == false ? R.drawable.icon_cell_check : R.drawable.icon_alert_small);

            statusContainer.addView(statusRow);
            View temperatureRow = ViewUtils.inflateLayout(this, R.layout.device_day_temperature_row);

            CustomTextView deviceTemperatureTextView = (CustomTextView) ViewUtils.findView(R.id.deviceTemperature, temperatureRow);
            // Each status row has a matching temperature row with the same timestamp text, so the
            // two columns stay aligned row for row.
            deviceTemperatureTextView.setText(AppUtils.formatTemperature(checkin.getTemperature(), this));

            timestampTextView = (CustomTextView) ViewUtils.findView(R.id.timestamp, temperatureRow);
            timestampTextView.setText(formattedDate);

            ImageView deviceTemperatureImageView = (ImageView) ViewUtils.findView(R.id.statusIcon, temperatureRow);
            deviceTemperatureImageView.setImageResource(temperatureAlert == false ? R.drawable.icon_cell_check : R.drawable.icon_alert_small);

            temperatureContainer.addView(temperatureRow);

            // Hide the top bars of the first rows
            if (isFirst)
            {
                // Only the top bars of the first status row and the first temperature row are
                // hidden; every later row keeps its top bar.
                isFirst = false;
                topBar = (View) ViewUtils.findView(R.id.topBar, statusRow);
                topBar.setVisibility(View.GONE);

                topBar = (View) ViewUtils.findView(R.id.topBar, temperatureRow);
                topBar.setVisibility(View.GONE);
            }
        }

        // Show bottom bars
        if (checkins.size() > 0)
        {
            // Status
            View statusBottomBar = (View) ViewUtils.findViewInActivity(R.id.leakBottomBar, this);
            // With at least one row, both bottom bars are shown; an empty day hides them both and
            // leaves both containers empty.
            statusBottomBar.setVisibility(View.VISIBLE);

            // Temperature
            View temperatureBottomBar = (View) ViewUtils.findViewInActivity(R.id.tempBottomBar, this);
            temperatureBottomBar.setVisibility(View.VISIBLE);
        }
        else
        {
            ViewUtils.findViewInActivity(R.id.leakBottomBar, this).setVisibility(View.GONE);
            ViewUtils.findViewInActivity(R.id.tempBottomBar, this).setVisibility(View.GONE);
        }
    }
}
