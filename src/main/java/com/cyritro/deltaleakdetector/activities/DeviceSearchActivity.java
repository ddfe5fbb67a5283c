/*
 * Runs the search for nearby Bluetooth LE detectors. It shows an animated search prompt, switches
 * to a list of found devices, and walks the user through turning on Bluetooth, granting location
 * permission and enabling location services. It creates a DeviceSearchModel and registers itself
 * for five event classes and the list adapter for scan events. handleEvent then changes panels or
 * opens dialogs whose buttons post further enabler or scan events back through the model.
 * Permission and settings results return through onRequestPermissionsResult and onActivityResult,
 * which post START_SCANNING once both checks pass, BLE_NEEDS_ENABLING after a refusal, or
 * MOVE_TO_LOCATION_SERVICES when location services are still off. Dialog choices set or clear the
 * model's restart-scan-pending flag.
 */
package com.cyritro.deltaleakdetector.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.a.a.dialog.DialogHelper.ButtonCallback;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.enabler.DialogHelper;
import com.cyritro.deltaleakdetector.enabler.EnablerEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.events.DetectorConfigEvent;
import com.cyritro.deltaleakdetector.events.DeviceDiscoveryEvent;
import com.cyritro.deltaleakdetector.events.DeviceScanEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.DeviceListAdapter;
import com.cyritro.deltaleakdetector.model.DeviceSearchModel;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.view.NonScrollingListView;
import com.cyritro.sweetblue.utils.Utils;

public class DeviceSearchActivity extends BaseActivity<DeviceSearchModel>
{
	private RelativeLayout connectParent;
	private RelativeLayout deviceFoundParent;
	private NonScrollingListView availableDevicesList;
	private CustomTextView connectionTextView;
	private ImageView leakDetectorImageView;
	/**
	 * Static, so all instances share one adapter field, and it is replaced each time a fresh
	 * screen is set up.
	 */
	private static DeviceListAdapter deviceListAdapter;


	@Override
	public void onManagerCreate(Bundle savedInstanceState)
	{
		super.onManagerCreate(savedInstanceState);

		// Setup happens only when not restored from a bundle; otherwise no views, model or adapter
		// are created here.
		if(!restoredFromBundle)
		{
			setContentView(R.layout.activity_device_search);
			// The model must exist before the adapter is built, because the adapter is given
			// model.getDeviceList().
			initPresenter();

			connectionTextView = ViewUtils.findViewInActivity(R.id.connectionTextView, this);
			connectParent = ViewUtils.findViewInActivity(R.id.connectParent, this);
			deviceFoundParent = ViewUtils.findViewInActivity(R.id.deviceFoundParent, this);
			availableDevicesList = ViewUtils.findViewInActivity(R.id.availableDevicesList, this);
			leakDetectorImageView = ViewUtils.findViewInActivity(R.id.leakDetectorImageView, this);
			deviceListAdapter = new DeviceListAdapter(this, R.id.availableDevicesList, model.getDeviceList());
			availableDevicesList.setAdapter(deviceListAdapter);
			// The adapter is registered for scan events alongside the activity, so both receive
			// every DeviceScanEvent.
			model.addClassListener(DeviceScanEvent.class, deviceListAdapter);
		}
	}


	/**
	 * Creates the model and subscribes this activity to every event class handleEvent checks, plus
	 * push messages.
	 */
	private void initPresenter()
	{
		model = new DeviceSearchModel(this);

		model.addClassListener(DeviceDiscoveryEvent.class, this);
		model.addClassListener(DeviceScanEvent.class, this);
		model.addClassListener(DetectorConfigEvent.class, this);
		model.addClassListener(PushMessageEvent.class, this);
		model.addClassListener(EnablerEvent.class, this);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// The animation starts on focus changes, which happen after the window is attached. It is
		// restarted on each change, including loss of focus. The background must be an
		// AnimationDrawable or the cast throws.
		super.onWindowFocusChanged(hasFocus);

		((AnimationDrawable) leakDetectorImageView.getBackground()).start();
	}


	private void showDeviceList()
	{
		connectParent.setVisibility(View.INVISIBLE);
		deviceFoundParent.setVisibility(View.VISIBLE);
	}


	private void showSearchPrompt()
	{
		connectionTextView.setText(R.string.device_search_desc);
		deviceFoundParent.setVisibility(View.INVISIBLE);
		connectParent.setVisibility(View.VISIBLE);
	}


	/**
	 * "Retry" posts RETRY_SCAN; any other choice backs out of the screen. Both paths log the same
	 * timeout exit event.
	 */
	private void promptRetry()
	{
		AlertDialogs.showChoiceDialog(this, -1, R.string.need_retry_desc, false, false, new ButtonCallback()
		{
			@Override
			public void onSelect(String text)
			{
				if(text.equals(getString(R.string.retry)))
				{
					model.postEnum(DeviceScanEvent.RETRY_SCAN);
					AnalyticsScreenEvent exitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.DEVICE_SEARCH_TIMEOUT);
					DeltaManager.getInstance().getCloudRepository().logEvent(exitEvent);
				}
				else
				{
					model.onBackPressed();
					AnalyticsScreenEvent exitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.DEVICE_SEARCH_TIMEOUT);
					DeltaManager.getInstance().getCloudRepository().logEvent(exitEvent);
				}
			}
		}, getString(R.string.retry), getString(R.string.cancel));
	}


	@Override
	public boolean handleEvent(Event e)
	{
		DeviceDiscoveryEvent discoveryEvent = e.getTypeAs(DeviceDiscoveryEvent.class);
		if(discoveryEvent != null)
		{
			// Any discovery event value is consumed. The search prompt is restored only if no
			// devices are listed.
			if(model.getDeviceList().size() == 0)
			{
				showSearchPrompt();
			}

			return true;
		}

		DeviceScanEvent deviceScanEvent = e.getTypeAs(DeviceScanEvent.class);
		if(deviceScanEvent != null)
		{
			switch(deviceScanEvent)
			{
				case DONE_WAITING:
				{
					// The list is revealed here only for two or more devices. With zero or one,
					// the prompt stays unless SHOW_DEVICE_LIST arrives.
					if(model.getDeviceList().size() > 1)
					{
						showDeviceList();
					}

					return true;
				}
				case SHOW_DEVICE_LIST:
				{
					showDeviceList();
					return true;
				}
				case PROMPT_RETRY:
				{
					promptRetry();
					return true;
				}
			}
		}

		EnablerEvent enablerEvent = e.getTypeAs(EnablerEvent.class);
		if(enablerEvent != null)
		{
			switch(enablerEvent)
			{
				// Both buttons end the same way: the pending scan restart is cleared and the
				// screen is left.
				case BLE_NEEDS_ENABLING:
				{
					DialogHelper.showBleNeedsEnablingDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onCancel()
						{
							model.setRestartScanPending(false);
							model.onBackPressed();
						}


						@Override
						public void onOkay()
						{
							model.setRestartScanPending(false);
							model.onBackPressed();
						}
					});

					return true;
				}
				case REQUEST_BLUETOOTH:
				{
					DialogHelper.showBleRequiredDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onCancel()
						{
							// Declining any enabler dialog routes to BLE_NEEDS_ENABLING, which
							// then offers only a way out.
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}


						@Override
						public void onOkay()
						{
							// Turns Bluetooth on, marks a scan restart as pending and posts
							// CHECK_NEXT_ENABLER_STATE built with a 2000 ms timeout.
							DeltaManager.getInstance().getBleManager().getBleManager().turnOn();

							model.setRestartScanPending(true);
							model.post(new Event.Builder(EnablerEvent.CHECK_NEXT_ENABLER_STATE).setTimeout(2000L));
						}
					});

					return true;
				}
				case REQUEST_LOCATION_PERMISSIONS_DIALOG:
				{
					DialogHelper.showLocationPermissionNeededDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}


						@Override
						public void onOkay()
						{
							// The request is recorded before asking; it is cleared again in
							// onRequestPermissionsResult once granted.
							DeltaManager.getInstance().setLocationPermissionRequested();
							model.postEnum(EnablerEvent.REQUEST_LOCATION_PERMISSIONS);
						}
					});
					return true;
				}
				case REQUEST_PERMISSIONS_AND_SERVICES:
				{
					DialogHelper.showLocationPermissionsAndServicesDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}


						@Override
						public void onOkay()
						{
							DeltaManager.getInstance().setLocationPermissionRequested();
							// Unlike the permission-only dialog, this one also marks a scan
							// restart as pending.
							model.setRestartScanPending(true);
							model.postEnum(EnablerEvent.REQUEST_LOCATION_PERMISSIONS);
						}
					});
					return true;
				}
				case REQUEST_DENIED_LOCATION_PERMISSIONS_AND_SERVICES:
				{
					DialogHelper.showLocationPermissionsAndServicesNeededDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}


						@Override
						public void onOkay()
						{
							// After a denial the user is sent to settings, with a toast explaining
							// what to switch on.
							model.postEnum(EnablerEvent.MOVE_TO_LOCATION_PERMISSIONS);
							Toast.makeText(DeviceSearchActivity.this, R.string.sb_location_permission_toast, Toast.LENGTH_LONG).show();
						}
					});
					return true;
				}
				case REQUEST_DENIED_LOCATION_PERMISSIONS:
				{
					DialogHelper.showLocationPermissionDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}


						@Override
						public void onOkay()
						{
							model.postEnum(EnablerEvent.MOVE_TO_LOCATION_PERMISSIONS);
							Toast.makeText(DeviceSearchActivity.this, R.string.sb_location_permission_toast, Toast.LENGTH_LONG).show();
						}
					});
					return true;
				}
				case REQUEST_LOCATION_SERVICES_DIALOG:
				{
					DialogHelper.showLocationServicesNeededDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}


						@Override
						public void onOkay()
						{
							model.postEnum(EnablerEvent.MOVE_TO_LOCATION_SERVICES);
							// The scan restart is flagged so scanning can resume after the
							// services screen returns.
							model.setRestartScanPending(true);
							Toast.makeText(DeviceSearchActivity.this, R.string.sb_location_services_toast, Toast.LENGTH_LONG).show();
						}
					});
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Only the model's location request code is handled here. An empty result array, such as from
	 * a cancelled request, counts as denied and posts BLE_NEEDS_ENABLING.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == model.getLocationPermissionRequestCode())
		{

			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				DeltaManager.getInstance().clearLocationPermissionRequested();
				// Permission alone is not enough to scan; OS location services must also be on,
				// otherwise the user is sent to turn them on.
				if(!Utils.isLocationEnabledForScanning_byOsServices(this))
				{
					model.postEnum(EnablerEvent.MOVE_TO_LOCATION_SERVICES);
					Toast.makeText(DeviceSearchActivity.this, R.string.sb_location_services_toast, Toast.LENGTH_LONG).show();
				}
				else
				{
					model.postEnum(DeviceScanEvent.START_SCANNING);
				}
			}
			else
			{
				model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Returning from the permission settings screen rechecks the runtime permission first,
		// then location services, before scanning.
		if(requestCode == model.getLocationPermissionSettingsCode())
		{

			if(Utils.isLocationEnabledForScanning_byRuntimePermissions(this))
			{
				if(!Utils.isLocationEnabledForScanning_byOsServices(this))
				{
					model.postEnum(EnablerEvent.MOVE_TO_LOCATION_SERVICES);
					Toast.makeText(DeviceSearchActivity.this, R.string.sb_location_services_toast, Toast.LENGTH_LONG).show();
				}
				else
				{
					model.postEnum(DeviceScanEvent.START_SCANNING);
				}
			}
			else
			{
				model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
			}
		}
		else if(requestCode == model.getLocationServicesRequestCode())
		{
			if(Utils.isLocationEnabledForScanning_byOsServices(this))
			{
				model.postEnum(DeviceScanEvent.START_SCANNING);
			}
			else
			{
				model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
			}
		}
	}
}
