/*
 * Shows a queue of alarms one at a time on the alert screen and acknowledges each one when it is
 * dismissed. The constructor expands each LeakDetector in the "alerts" intent extra into its
 * alarms and sorts them oldest first. showCurrentAlert builds a description and title for the
 * alarm at alertIndex and posts them to the view. A DISMISS_CLICKED event posts an acknowledgement
 * for the current alarm. A successful ACKNOWLEDGE_ALARM_RESULT advances alertIndex, then shows the
 * next alarm or leaves the screen after the last. showCurrentAlert must run before the first
 * dismissal, because it is the only place currentAlert is set.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Context;
import android.os.Parcelable;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent.AnalyticsScreenName;
import com.cyritro.deltaleakdetector.data.AlarmEvent;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DetectorConfigEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlertModel extends BaseScreenModel
{

    /**
     * Maps the byte code of each of the five alarm types to the string resource used as the alert
     * title; showCurrentAlert looks the title up by the current alarm's value cast to a byte.
     */
    private static Map<Byte, Integer> alertStringIds = new HashMap<>(4);

    static
    {
        alertStringIds.put((byte) AlarmEvent.AlarmType.LEAK_ALARM.getCode(),               R.string.leak_detected_alert);
        alertStringIds.put((byte) AlarmEvent.AlarmType.LOW_TEMP_ALARM.getCode(),           R.string.low_temp_alert);
        alertStringIds.put((byte) AlarmEvent.AlarmType.HIGH_TEMP_ALARM.getCode(),          R.string.high_temp_alert);
        alertStringIds.put((byte) AlarmEvent.AlarmType.LOW_BATTERY_ALARM.getCode(),        R.string.low_battery_alert);
        alertStringIds.put((byte) AlarmEvent.AlarmType.MISSED_CHECKIN_ALARM.getCode(),     R.string.missed_checkin_alert);
    }


    /**
     * Position in the sorted alerts list of the alarm on screen; it only moves forward, by one per
     * successful acknowledgement.
     */
    private int alertIndex = 0;

    private Context context;
    private ArrayList<AlarmEvent> alerts;
    private AlarmEvent currentAlert;

    public AlertModel(BaseActivity activity)
    {
        super(activity, com.cyritro.deltaleakdetector.events.AlarmEvent.class, AnalyticsScreenName.ALERT_SCREEN);
        context = activity;
        // Every element of the extra is cast to LeakDetector, and one detector can contribute
        // several alarms, so alerts may end up longer than this list.
        ArrayList<Parcelable> parcelable = getIntent().getParcelableArrayListExtra("alerts");
        alerts = new ArrayList<>(0);
        for (int i = 0; i < parcelable.size(); i++)
        {
            LeakDetector detector = (LeakDetector) parcelable.get(i);
            alerts.addAll(AlarmEvent.listAlarms(detector));
        }
        // Sort the list by timestamp, oldest first.
        Collections.sort(alerts, new Comparator<AlarmEvent>()
        {
            @Override
            public int compare(AlarmEvent o1, AlarmEvent o2)
            {
                // Equal timestamps return 0, and Collections.sort is stable, so alarms with the
                // same time keep the order in which listAlarms produced them.
                if (o1.getTimestamp() == o2.getTimestamp())
                {
                    return 0;
                } else
                {
                    return o1.getTimestamp() < o2.getTimestamp() ? -1 : 1;
                }
            }
        });
    }

    /**
     * Displays the alert at the current index.
     */
    public void showCurrentAlert()
    {
        // When the last alarm has been acknowledged, the result handler leaves the screen instead
        // of calling this method, so alertIndex stays within the list here.
        currentAlert = alerts.get(alertIndex);
        Date date = new Date(currentAlert.getTimestamp());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Formatted in the default locale and time zone: the full month name with the day of
        // month, and a 12-hour time with minutes and an AM/PM marker.
        String dateStr = new SimpleDateFormat("MMMM d").format(date);
        String timeStr = new SimpleDateFormat("h:mm a").format(date);

        String description;
        // Each branch fills a different resource template, so the argument order must match it:
        // low battery takes device and home names, missed check-in adds date and time, and every
        // other type puts the alarm's own string first, then device, home, date and time.
        if(currentAlert.getAlarmType() == AlarmEvent.AlarmType.LOW_BATTERY_ALARM)
        {
            String baseStr = context.getString(R.string.battery_alarm_base);
            DeltaHome home = (DeltaHome) DeltaManager.getInstance().getDataStore().findHomeWithDetector(currentAlert.getDetector().getDeviceId()).get();
            description = String.format(baseStr, currentAlert.getDeviceName(), home.getName());
        } else if (currentAlert.getAlarmType() == AlarmEvent.AlarmType.MISSED_CHECKIN_ALARM)
        {
            String baseStr = context.getString(R.string.missed_checkin_alarm_base);
            DeltaHome home = (DeltaHome) DeltaManager.getInstance().getDataStore().findHomeWithDetector(currentAlert.getDetector().getDeviceId()).get();
            description = String.format(baseStr, currentAlert.getDeviceName(), home.getName(), dateStr, timeStr);
        } else {
            String baseStr = context.getString(R.string.alarm_base);
            String alarmStr = context.getString(currentAlert.getAlarmType().getStringResId());
            DeltaHome home = (DeltaHome) DeltaManager.getInstance().getDataStore().findHomeWithDetector(currentAlert.getDetector().getDeviceId()).get();
            description = String.format(baseStr, alarmStr, currentAlert.getDeviceName(), home.getName(), dateStr, timeStr);
        }
        int titleId = alertStringIds.get((byte) currentAlert.getAlarmValue());
        // The icon comes from the detector's use case, so alarms from different detectors can show
        // different icons.
        postEnum(com.cyritro.deltaleakdetector.events.AlarmEvent.UPDATE_ALERT_DESCRIPTION_AND_TITLE, description, titleId, currentAlert.getDetector().getUseCase().getIconRes());
        if (alerts.size() > 1)
        {
            // The position is reported 1-based: the first of three alarms posts 1 and 3.
            postEnum(com.cyritro.deltaleakdetector.events.AlarmEvent.HAS_MULTIPLE_ALERTS, alertIndex + 1, alerts.size());
        }
    }


    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {
        com.cyritro.deltaleakdetector.events.AlarmEvent ae = event.getTypeAs(com.cyritro.deltaleakdetector.events.AlarmEvent.class);
        if (ae != null)
        {
            switch (ae)
            {
                case DISMISS_CLICKED:
                {
                    // The flag that matches the current alarm's type is set and the rest stay
                    // false, so the acknowledgement names a single alarm.
                    boolean isLeakAlarm = false;
                    boolean isHiTempAlarm = false;
                    boolean isLowTempAlarm = false;
                    boolean isLowBatteryAlarm = false;
                    boolean isMissedCheckinAlarm = false;
                    switch (currentAlert.getAlarmType())
                    {
                        case LEAK_ALARM:
                            isLeakAlarm = true;
                            break;
                        case LOW_BATTERY_ALARM:
                            isLowBatteryAlarm = true;
                            break;
                        case LOW_TEMP_ALARM:
                            isLowTempAlarm = true;
                            break;
                        case HIGH_TEMP_ALARM:
                            isHiTempAlarm = true;
                            break;
                        case MISSED_CHECKIN_ALARM:
                            isMissedCheckinAlarm = true;
                            break;
                    }
                    String userId = DeltaManager.getInstance().getCloudManager().getCognitoId();
                    // The flags are sent as 0 or 1 in the order leak, high temperature, low
                    // temperature, low battery, missed check-in; for a LOW_TEMP_ALARM that gives
                    // 0, 0, 1, 0, 0.
                    postEnum(DetectorConfigEvent.ACKNOWLEDGE_ALARM,
                            userId,
                            currentAlert.getDetector().getDeviceId(),
                            isLeakAlarm ? 1 : 0,
                            isHiTempAlarm ? 1 : 0,
                            isLowTempAlarm ? 1 : 0,
                            isLowBatteryAlarm ? 1 : 0,
                            isMissedCheckinAlarm ? 1 : 0);
                    return true;
                }
            }
        }
        DetectorConfigEvent configEvent = event.getTypeAs(DetectorConfigEvent.class);
        if (configEvent != null)
        {
            switch (configEvent)
            {
                case ACKNOWLEDGE_ALARM_RESULT:
                    boolean ackSuccess = (Boolean) event.getArg(0);
                    if (ackSuccess)
                    {
                        // With three alarms, a success at index 2 makes the index 3, which equals
                        // the size, so the screen is closed.
                        alertIndex += 1;
                        if (alertIndex >= alerts.size())
                        {
                            onBackPressed();
                        } else
                        {
                            showCurrentAlert();
                        }
                    } else
                    {
                        // On failure alertIndex is unchanged, so the same alarm stays current and
                        // can be dismissed again.
                        postEnum(com.cyritro.deltaleakdetector.events.AlarmEvent.DISMISS_FAILED);
                    }
                    return true;
            }
        }
        return false;
    }
}
