/*
 * Shows one leak detector's details: its name, leak and missed-check-in status, Wi-Fi signal,
 * battery, temperature, and a list of past check-ins grouped by day. On creation it reads the
 * detector id from the intent, looks the detector up, binds the views, registers for three event
 * classes on a new DeviceDetailModel and posts a load request. A LOAD_HOMES_PERSISTENTLY_RESULT
 * reloads the `device` field and either shows an error dialog or posts LOAD_CHECK_INS. An
 * UPDATE_CHECKIN_LIST event redraws everything from the model's check-ins. Pull-to-refresh posts
 * the same load request again.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.a.a.dialog.DialogHelper.ButtonCallback;
import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.data.AlarmEvent;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.DetectorCheckin;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.CheckInListEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.deltaleakdetector.model.DeviceDetailModel;
import com.cyritro.deltaleakdetector.model.RssiAverager;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class DeviceDetailActivity extends BaseActivity<DeviceDetailModel>
{
	private CustomTextView toolbarTitle;
	private CustomTextView batteryLevelTextView;
	private CustomTextView batteryLevelStatusTextView;
	private CustomTextView temperatureTextView;
	private CustomTextView wifiStrengthTextView;
	private CustomTextView wifiStatusTextView;
	private CustomTextView missedCheckinTextView;
	private ImageView lowBatteryStatusImageView;
	private ImageView lowWifiSignalIcon;
	private ImageView deviceSettingsIcon;
	private ProgressBar batteryLevelProgressBar;
	private ImageView useCaseImageView;
	private LinearLayout checkinLinearLayout;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Current detector record; every status method reads its alarm bits from here. It is looked up
	 * again whenever a load or update result arrives.
	 */
	private LeakDetector device;
	/**
	 * Taken once from the "deviceId" intent extra and used for every later lookup.
	 */
	private String deviceId;
	private ImageView wifiIcon;


	@Override
	public void onManagerCreate(Bundle bundle)
	{
		super.onManagerCreate(bundle);

		// All setup sits inside this branch, so a restore from a bundle binds no views, creates no
		// model and posts no load here.
		if(!restoredFromBundle)
		{
			setContentView(R.layout.activity_device_detail);

			swipeLayout = ViewUtils.findViewInActivity(R.id.swipeLayout, this);
			// The intent must carry extras, or getExtras() returns null and this line throws.
			deviceId = getIntent().getExtras().getString("deviceId");
			// The lookup result is used below without a null check, so the detector must already
			// be in the data store when the screen opens.
			device = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);
			swipeLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					// Posts on the global EventBus, not through the model. The spinner is stopped
					// in populateCheckins or on the error path in handleEvent.
					EventBus.getInstance().postWithArgs(HomeDataEvent.LOAD_HOMES_PERSISTENTLY, DeltaManager.getInstance().getCloudManager().getCognitoId());
				}
			});

			toolbarTitle = ViewUtils.findViewInActivity(R.id.toolbar_title, this);
			ApplianceType type = device.getUseCase();

			toolbarTitle.setText(device.getDeviceName());
			batteryLevelTextView = ViewUtils.findViewInActivity(R.id.batteryLevelTextView, this);
			batteryLevelStatusTextView = ViewUtils.findViewInActivity(R.id.batteryLevelStatusTextView, this);
			lowBatteryStatusImageView = ViewUtils.findViewInActivity(R.id.lowBatteryStatusImageView, this);
			batteryLevelProgressBar = ViewUtils.findViewInActivity(R.id.batteryLevelProgressBar, this);
			// Shows a full bar until updateBatteryLevel writes the latest check-in's level.
			batteryLevelProgressBar.setProgress(100);
			temperatureTextView = ViewUtils.findViewInActivity(R.id.temperatureTextView, this);
			wifiStrengthTextView = ViewUtils.findViewInActivity(R.id.wifiStrengthTextView, this);
			wifiIcon = ViewUtils.findViewInActivity(R.id.wifiIcon, this);
			wifiStatusTextView = ViewUtils.findViewInActivity(R.id.wifiStatusTextView, this);
			lowWifiSignalIcon = ViewUtils.findViewInActivity(R.id.lowWifiSignalIcon, this);
			deviceSettingsIcon = ViewUtils.findViewInActivity(R.id.deviceSettingsIcon, this);
			// A tap on the settings icon posts GOTO_SETTINGS instead of handling navigation here.
			ViewBinder.bindClick(deviceSettingsIcon, CheckInListEvent.GOTO_SETTINGS);
			useCaseImageView = ViewUtils.findViewInActivity(R.id.useCaseImageView, this);
			useCaseImageView.setImageResource(type.getIconRes());
			AppUtils.tintImage(useCaseImageView, R.color.darkGrey);
			missedCheckinTextView = ViewUtils.findViewInActivity(R.id.missedCheckinTextView, this);

			// Listeners are registered before the initial load is posted, so the result events
			// reach handleEvent.
			model = new DeviceDetailModel(this);

			((DeviceDetailModel) model).addClassListener(CheckInListEvent.class, this);
			((DeviceDetailModel) model).addClassListener(PushMessageEvent.class, this);
			((DeviceDetailModel) model).addClassListener(HomeDataEvent.class, this);

			// After the list container is bound, the first load request is posted through the
			// model.
			checkinLinearLayout = ViewUtils.findViewInActivity(R.id.checkinLinearLayout, this);
			((DeviceDetailModel) model).postEnum(HomeDataEvent.LOAD_HOMES_PERSISTENTLY, DeltaManager.getInstance().getCloudManager().getCognitoId());
		}
	}


	/**
	 * Status panels are filled from element 0 of the model's check-in list. With an empty list,
	 * only the name, the check-in list and the battery status change.
	 */
	private void updateViews()
	{
		toolbarTitle.setText(device.getDeviceName());
		populateCheckins(((DeviceDetailModel) model).getCheckins());

		if(((DeviceDetailModel) model).getCheckins().size() > 0)
		{
			DetectorCheckin checkin = ((DeviceDetailModel) model).getCheckins().get(0);
			updateLeakStatus();
			updateWifiStatus(checkin);
			updateBatteryLevel(checkin);
			updateTemperature(checkin);
		}

		// Runs even with no check-ins, because it reads only the device's flags. With check-ins it
		// runs twice, since updateBatteryLevel also calls it.
		updateBatteryStatus();
	}


	/**
	 * Rebuilds the list from scratch, one row per run of consecutive check-ins that fall on the
	 * same day. Each row shows the first check-in of its run and turns to "alert" if any later one
	 * in the run has an alarm.
	 */
	private void populateCheckins(ArrayList<DetectorCheckin> checkins)
	{
		checkinLinearLayout.removeAllViews();

		Iterator<DetectorCheckin> iterator = checkins.iterator();
		Calendar currentDay = Calendar.getInstance();
		Calendar checkinDay = Calendar.getInstance();
		// The zero start value is never compared, because the first pass has no row yet and skips
		// the same-day test.
		long lastCheckinTime = 0;
		int lastAlarmCode = 0;

		View currentRow = null;
		boolean firstRow = true;

		while(iterator.hasNext())
		{
			final DetectorCheckin checkin = iterator.next();
			long checkinTimestamp = checkin.getCheckinTimestamp();
			int alarmCode = checkin.getAlarm();

			boolean isSameDay = false;

			if(currentRow != null)
			{
				currentDay.setTimeInMillis(lastCheckinTime);
				checkinDay.setTimeInMillis(checkinTimestamp);

				isSameDay = AppUtils.isSameDay(currentDay, checkinDay);
			}

			// Check-ins of the same day share one row; the first alarm among them marks the row as an alert
			if(isSameDay)
			{
				// Example: same-day codes 0, 4, 2. The first check-in creates a normal row, the 4
				// flips that row to alert, and the 2 is skipped because lastAlarmCode is already
				// nonzero. The row keeps the first check-in's date and click target.
				if(lastAlarmCode == 0 && alarmCode != 0)
				{
					lastAlarmCode |= alarmCode;
					CustomTextView status = ViewUtils.findView(R.id.checkinStatus, currentRow);
					status.setText(getString(R.string.status_alert));

					ImageView checkinIcon = ViewUtils.findView(R.id.checkinStatusIcon, currentRow);

					// lastAlarmCode was just set to a nonzero value, so this branch is always
					// taken.
					if(lastAlarmCode != 0)
					{
						checkinIcon.setImageResource(R.drawable.icon_cell_alert);
					}
				}
				else
				{
					// Skipping also skips the lastCheckinTime update, so the next check-in is
					// compared with the last one that created or changed a row.
					continue;
				}
			}
			else
			{
				// A new row starts tracking alarms from this check-in's own code.
				lastAlarmCode = alarmCode;
				currentRow = ViewUtils.inflateLayout(this, R.layout.checkin_row);

				// Only the top row hides its upper connector bar.
				if(firstRow)
				{
					firstRow = false;
					ViewUtils.findView(R.id.topBar, currentRow).setVisibility(View.GONE);
				}

				// The listener captures the check-in that opened the row, so tapping selects that
				// one even if a later same-day alarm changed the row's status.
				currentRow.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((DeviceDetailModel) model).postEnum(CheckInListEvent.CHECKIN_SELECTED, checkin);
					}
				});

				CustomTextView status = ViewUtils.findView(R.id.checkinStatus, currentRow);
				status.setText(alarmCode == 0 ?
					getString(R.string.status_normal) :
					getString(R.string.status_alert));

				String formattedTime = AppUtils.formatDateWithOrdinal(new Date(checkin.getCheckinTimestamp()));
				CustomTextView time = ViewUtils.findView(R.id.checkinDate, currentRow);
				time.setText(formattedTime);

				checkinLinearLayout.addView(currentRow);

				ImageView checkinIcon = ViewUtils.findView(R.id.checkinStatusIcon, currentRow);

				if(alarmCode != 0)
				{
					checkinIcon.setImageResource(R.drawable.icon_cell_alert);
				}
			}

			lastCheckinTime = checkinTimestamp;
		}

		// The bottom bar appears only when there is at least one check-in.
		if(checkins.size() > 0)
		{
			ViewUtils.findViewInActivity(R.id.bottomBar, this).setVisibility(View.VISIBLE);
		}
		else
		{
			ViewUtils.findViewInActivity(R.id.bottomBar, this).setVisibility(View.GONE);
		}

		// Ends the pull-to-refresh spinner after every rebuild.
		swipeLayout.setRefreshing(false);
	}


	private void updateLeakStatus()
	{
		// Any alarm bit set
		if((device.getAlarmAndAck() & 0x1f) > 0)
		{
			((ImageView) ViewUtils.findViewInActivity(R.id.leakStatusIcon, this)).setImageResource(R.drawable.icon_alert_large);
		}
		else
		{
			((ImageView) ViewUtils.findViewInActivity(R.id.leakStatusIcon, this)).setImageResource(R.drawable.icon_check_large);
		}

		// The text reacts only to the leak bit. If only the missed-check-in bit is set, the icon
		// shows an alert, the text says no alerts and the missed-check-in label is shown.
		if((device.getAlarmAndAck() & AlarmEvent.AlarmType.LEAK_ALARM.getCode()) > 0)
		{
			((CustomTextView) ViewUtils.findViewInActivity(R.id.deviceLeakStatusTextView, this)).setText(R.string.leak_detected_alert);
		}
		else
		{
			((CustomTextView) ViewUtils.findViewInActivity(R.id.deviceLeakStatusTextView, this)).setText(R.string.no_alerts);
		}

		if((device.getAlarmAndAck() & AlarmEvent.AlarmType.MISSED_CHECKIN_ALARM.getCode()) > 0)
		{
			missedCheckinTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			missedCheckinTextView.setVisibility(View.GONE);
		}
	}


	/**
	 * A percent at or below 40 marks the signal low. The icon uses quarter buckets. For example,
	 * 60% gives the normal label with icon_wifi_3, and 30% gives the low label with icon_wifi_2.
	 */
	private void updateWifiStatus(DetectorCheckin checkin)
	{
		int percent = RssiAverager.rssiToPercent(checkin.getRssi());
		wifiStrengthTextView.setText(percent + "%");

		if(percent <= 40)
		{
			lowWifiSignalIcon.setVisibility(View.VISIBLE);
			wifiStatusTextView.setText(R.string.low_signal);
			wifiStatusTextView.setTextColor(getResources().getColor(R.color.deltaYellow));
		}
		else
		{
			lowWifiSignalIcon.setVisibility(View.GONE);
			wifiStatusTextView.setText(R.string.signal);
			wifiStatusTextView.setTextColor(getResources().getColor(R.color.mediumGrey));
		}

		if(percent <= 25)
		{
			wifiIcon.setImageResource(R.drawable.icon_wifi_1);
		}
		else if(percent <= 50)
		{
			wifiIcon.setImageResource(R.drawable.icon_wifi_2);
		}
		else if(percent <= 75)
		{
			wifiIcon.setImageResource(R.drawable.icon_wifi_3);
		}
		else
		{
			wifiIcon.setImageResource(R.drawable.icon_wifi_4);
		}
	}


	/**
	 * Writes the latest check-in's level as text and as bar progress, then refreshes the
	 * low-battery label.
	 */
	private void updateBatteryLevel(DetectorCheckin checkin)
	{
		int batteryLevel = checkin.getBatteryLevel();
		batteryLevelTextView.setText(batteryLevel + "%");
		batteryLevelProgressBar.setProgress(batteryLevel);

		updateBatteryStatus();
	}


	private void updateBatteryStatus()
	{
		// Low battery is shown only when the device's alarm bits include the low-battery code and
		// the device also reports isBatteryLow.
		if((device.getAlarmAndAck() & AlarmEvent.AlarmType.LOW_BATTERY_ALARM.getCode()) > 0 && device.isBatteryLow())
		{
			lowBatteryStatusImageView.setVisibility(View.VISIBLE);
			batteryLevelStatusTextView.setText(R.string.low_battery);
			batteryLevelStatusTextView.setTextColor(getResources().getColor(R.color.deltaYellow));
		}
		else
		{
			lowBatteryStatusImageView.setVisibility(View.GONE);
			batteryLevelStatusTextView.setText(R.string.battery);
			batteryLevelStatusTextView.setTextColor(getResources().getColor(R.color.mediumGrey));
		}
	}


	private void updateTemperature(DetectorCheckin checkin)
	{
		String temp = AppUtils.formatTemperature(checkin.getTemperature(), this);
		temperatureTextView.setText(temp);
	}


	/**
	 * Returns true for the three event values handled here. Any other CheckInListEvent falls
	 * through to the HomeDataEvent check, and unmatched events return false.
	 */
	@Override
	public boolean handleEvent(Event e)
	{
		CheckInListEvent checkinEvent = e.getTypeAs(CheckInListEvent.class);
		if(checkinEvent != null)
		{
			switch(checkinEvent)
			{
				case UPDATE_CHECKIN_LIST:
				{
					updateViews();
					return true;
				}
			}
		}

		HomeDataEvent homeDataEvent = e.getTypeAs(HomeDataEvent.class);
		if(homeDataEvent != null)
		{
			switch(homeDataEvent)
			{
				case LOAD_HOMES_PERSISTENTLY_RESULT:
				{
					// A result that arrives while the screen is inactive is consumed without any
					// UI change.
					if(model.isScreenActive())
					{
						// The load may have changed or removed the detector, so the stored
						// reference is replaced with a fresh lookup.
						device = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);

						if(device == null || device.isDeleted_bool())
						{
							// Only the "okay" choice posts GO_TO_DASHBOARD. Any other button just
							// closes the dialog.
							AlertDialogs.showChoiceDialog(this, -1, R.string.error_loading_detector, false, false, new ButtonCallback()
							{
								@Override
								public void onSelect(String text)
								{
									if(text.equals(getString(R.string.okay)))
									{
										((DeviceDetailModel) model).postEnum(CheckInListEvent.GO_TO_DASHBOARD);
									}
								}
							});
							// Check-ins will not be loaded on this path, so populateCheckins never
							// stops the spinner; it is stopped here instead.
							swipeLayout.setRefreshing(false);
						}
						else
						{
							EventBus.getInstance().postWithArgs(HomeDataEvent.LOAD_CHECK_INS, DeltaManager.getInstance().getCloudManager().getCognitoId(), device);
						}
					}

					return true;
				}
				case UPDATE_LEAK_DETECTOR_RESULT:
				{
					// Argument 0 is the update's success flag. On false the screen keeps its
					// current data.
					boolean result = e.getArg(0);
					if(result)
					{
						// This path reloads from DeltaHomeRegistry, not from the manager's data
						// store used elsewhere in this class.
						device = DeltaHomeRegistry.getInstance().findLeakDetector(deviceId);
						updateViews();
					}

					return true;
				}
			}
		}

		return false;
	}
}
