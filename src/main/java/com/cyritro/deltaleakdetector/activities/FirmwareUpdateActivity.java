/*
 * Runs the firmware update screen for one leak detector. On a fresh start it reads the detector
 * from the launching intent, fills in its name and use-case icon, and creates a
 * FirmwareUpdateController with this activity listening for DeviceUpdateFlowEvent and
 * EnablerEvent. The controller's events reach handleEvent, which turns them into status text,
 * progress, error dialogs, or Bluetooth and location prompts. Those dialog callbacks post further
 * events back to the controller. Permission and settings results resume the flow with
 * START_SCANNING when location is usable, and with BLE_NEEDS_ENABLING when it is not.
 */
package com.cyritro.deltaleakdetector.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.a.a.event.Event;
import com.a.a.dialog.CustomDialog;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.enabler.DialogHelper;
import com.cyritro.deltaleakdetector.enabler.EnablerEvent;
import com.cyritro.deltaleakdetector.events.DeviceUpdateFlowEvent;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.model.FirmwareUpdateController;
import com.cyritro.deltaleakdetector.view.CircularProgressBar;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.sweetblue.utils.Utils;

public class FirmwareUpdateActivity extends BaseActivity<FirmwareUpdateController>
{

	/**
	 * Second line of instructions, set to the scanning prompt and hidden once the update finishes.
	 */
	private CustomTextView stageText;

	/**
	 * Despite its name, in this code it only ever shows status strings (connecting, downloading,
	 * installing, complete), never a numeric percentage.
	 */
	private CustomTextView percentText;

	/**
	 * Shared by download and install progress, each of which sets it directly from the event's
	 * first argument.
	 */
	private CircularProgressBar progressBar;

	/**
	 * Made visible on FINISHED_UPDATE, and bound to post GO_TO_HOME_DASHBOARD when clicked.
	 */
	private CustomButton dashboardButton;

	/**
	 * Taken from the intent extra "leakDetector"; its name is reused in the connecting message
	 * each time scanning starts.
	 */
	private LeakDetector leakDetector;

	/**
	 * The most recent error dialog, kept so showDialog can skip building another while this one is
	 * still showing.
	 */
	private CustomDialog dialog;

	@Override
	public void onManagerCreate(Bundle savedInstanceState)
	{
		super.onManagerCreate(savedInstanceState);

		// Layout, fields, model and listeners are only set up here on a fresh start, not when
		// restoring from a bundle.
		if (!restoredFromBundle)
		{
			setContentView(R.layout.activity_firmware_update);

			Intent i = getIntent();
			// The device name and use-case icon are read right below, so the launching intent must
			// carry this parcelable.
			leakDetector = i.getParcelableExtra("leakDetector");

			CustomTextView deviceNameText = ViewUtils.findViewInActivity(R.id.deviceName, this);
			deviceNameText.setText(leakDetector.getDeviceName());

			progressBar = ViewUtils.findViewInActivity(R.id.firmwareProgressBar, this);
			stageText = ViewUtils.findViewInActivity(R.id.firmwareStage, this);
			percentText = ViewUtils.findViewInActivity(R.id.firmwarePercent, this);

			ImageView useCaseImage = ViewUtils.findViewInActivity(R.id.useCaseImage, this);
			useCaseImage.setImageResource(leakDetector.getUseCase().getIconRes());
			// MULTIPLY with dark grey tints the use-case icon.
			useCaseImage.setColorFilter(ContextCompat.getColor(this, R.color.darkGrey), PorterDuff.Mode.MULTIPLY);
			dashboardButton = ViewUtils.findViewInActivity(R.id.dashboardButton, this);
			ViewBinder.bindClick(dashboardButton, DeviceUpdateFlowEvent.GO_TO_HOME_DASHBOARD);

			// Same text that START_SCANNING sets, so the screen reads "connecting" before any
			// event arrives.
			String message = String.format(getString(R.string.firmware_connecting_to_device), leakDetector.getDeviceName());
			percentText.setText(message);

			// The model is created after every view is looked up, so event handlers that touch
			// those views find them assigned.
			model = new FirmwareUpdateController(this);

			// Add our event listeners.
			model.addClassListener(DeviceUpdateFlowEvent.class, this);
			// Both enum classes are registered because handleEvent handles both the update flow
			// and the Bluetooth and location enabling steps.
			model.addClassListener(EnablerEvent.class, this);
		}
	}

	/**
	 * This helper, showMessage, showDialogById and showDialogWithMessage all end in showDialog;
	 * the two showMessage variants use the generic firmware update title.
	 */
	private void showMessageById(int msgId)
	{
		showMessage(getString(msgId));
	}

	private void showMessage(String msg)
	{
		showDialog(getString(R.string.firmware_update_title), msg);
	}

	private void showDialogById(int titleId, int msg)
	{
		showDialog(getString(titleId), getString(msg));
	}

	private void showDialogWithMessage(int titleId, String message)
	{
		showDialog(getString(titleId), message);
	}

	private void showDialog(String title, String message)
	{
		// If a dialog is already showing, a new title and message are dropped rather than stacked,
		// so only the first of several back-to-back errors is seen.
		if (dialog == null || !dialog.isShowing())
		{
			CustomDialog.Builder builder = new CustomDialog.Builder(FirmwareUpdateActivity.this, R.layout.custom_dialog_with_title_layout);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The OK button forwards to the controller's onBackPressed, because this
					// activity's own onBackPressed does nothing.
					model.onBackPressed();
				}
			});
			dialog = builder.create();
			dialog.show();
		}
	}

	protected void showErrorCode(int errorCode)
	{
		// The code is zero-padded to two digits, so showErrorCode(8) puts "08" into the
		// firmware_update_error format string.
		String message = String.format(getString(R.string.firmware_update_error), String.format("%02d", errorCode));
		showDialogWithMessage(R.string.firmware_update_title_oops, message);
	}

	@Override
	protected boolean handleEvent(Event e)
	{
		// A null result means the event is not a DeviceUpdateFlowEvent, and handling falls through
		// to the EnablerEvent check.
		DeviceUpdateFlowEvent update = e.getTypeAs(DeviceUpdateFlowEvent.class);
		if (update != null)
		{
			switch (update)
			{
				case START_SCANNING:
				{
					String message = String.format(getString(R.string.firmware_connecting_to_device), leakDetector.getDeviceName());
					percentText.setText(message);
					stageText.setText(R.string.firmware_goip_prompt);
					return true;
				}
				case RSSI_TOO_LOW:
					showDialogById(R.string.firmware_update_title_weak, R.string.firmware_rssi_level);
					return true;
				case NETWORK_MISMATCH:
					// For NETWORK_MISMATCH, the first event argument is the network name shown in
					// the message.
					String network = (String) e.getArg(0);
					showMessage(String.format(getString(R.string.firmware_update_error_network_mismatch), network));
					return true;
				case NOT_ENOUGH_BATTERY:
					showMessageById(R.string.firmware_low_battery_level);
					return true;
				case INSTALL_PROGRESS:
					// The first argument of both progress events is an Integer and is passed
					// straight to the bar.
					int installProgress = (Integer) e.getArg(0);
					progressBar.setProgress(installProgress);
					percentText.setText(R.string.firmware_installing);
					return true;
				case DOWNLOAD_PROGRESS:
					int downloadProgress = (Integer) e.getArg(0);
					progressBar.setProgress(downloadProgress);
					percentText.setText(R.string.firmware_downloading);
					return true;
				case FINISHED_UPDATE:
					percentText.setText(R.string.firmware_update_complete);
					// Completion swaps the scanning prompt for the dashboard button.
					stageText.setVisibility(View.GONE);
					dashboardButton.setVisibility(View.VISIBLE);
					return true;
				// These two phase events change only the status text and leave the progress bar as
				// it is.
				case DOWNLOAD_FIRMWARE_TO_DEVICE:
					percentText.setText(R.string.firmware_downloading);
					return true;
				case COMMIT_FIRMWARE_TO_DEVICE:
					percentText.setText(R.string.firmware_installing);
					return true;
				case DEVICE_RESET_NEEDED:
					showDialogById(R.string.firmware_update_title_ugh_oface, R.string.firmware_update_error_pairing_mismatch);
					return true;
				case FAILED_TO_FIND_DEVICE:
					// Each failure maps to a fixed code: no internet 1, join failure 2, join
					// timeout 3, Wi-Fi connect 4, BLE connect 5, download 6, commit 7, device not
					// found 8.
					showErrorCode(8);
					return true;
				case NO_INTERNET:
					showErrorCode(1);
					return true;
				case FAILED_TO_JOIN_NETWORK:
					showErrorCode(2);
					return true;
				case JOINING_NETWORK_TIMEOUT:
					showErrorCode(3);
					return true;
				case FAILED_TO_CONNECT_TO_WIFI_DEVICE:
					showErrorCode(4);
					return true;
				case FAILED_TO_CONNECT_TO_BLE_DEVICE:
					showErrorCode(5);
					return true;
				case FAILED_TO_DOWNLOAD_FIRMWARE:
					showErrorCode(6);
					return true;
				case FAILED_TO_COMMIT_FIRMWARE:
					showErrorCode(7);
					return true;
			}
		}
		EnablerEvent enabler = e.getTypeAs(EnablerEvent.class);
		if (enabler != null)
		{
			switch (enabler)
			{
				case BLE_NEEDS_ENABLING:
				{
					// Both buttons do the same thing: clear the scan delay and post
					// GOTO_GET_STARTED_SCREEN. Every other enabler dialog's cancel ends up here by
					// posting BLE_NEEDS_ENABLING.
					DialogHelper.showBleNeedsEnablingDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onOkay()
						{
							model.setDelayScanStart(false);
							model.postEnum(DeviceUpdateFlowEvent.GOTO_GET_STARTED_SCREEN);
						}

						@Override
						public void onCancel()
						{
							model.setDelayScanStart(false);
							model.postEnum(DeviceUpdateFlowEvent.GOTO_GET_STARTED_SCREEN);
						}
					});
					return true;
				}
				case REQUEST_BLUETOOTH:
				{
					DialogHelper.showBleRequiredDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onOkay()
						{
							// Turns Bluetooth on through the shared manager and marks the scan to
							// be delayed. CHECK_NEXT_ENABLER_STATE is then posted with a 2000 ms
							// timeout so the enabler state is checked again.
							DeltaManager.getInstance().getBleManager().getBleManager().turnOn();
							model.setDelayScanStart(true);
							Event.Builder delay = new Event.Builder(EnablerEvent.CHECK_NEXT_ENABLER_STATE).setTimeout(2000L);
							model.post(delay);
						}
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}
					});
					return true;
				}
				case REQUEST_LOCATION_PERMISSIONS_DIALOG:
				{
					DialogHelper.showLocationPermissionNeededDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onOkay()
						{
							// The flag is set before the permission request and cleared in
							// onRequestPermissionsResult once the permission is granted.
							DeltaManager.getInstance().setLocationPermissionRequested();
							model.postEnum(EnablerEvent.REQUEST_LOCATION_PERMISSIONS);
						}
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}
					});
					return true;
				}
				case REQUEST_LOCATION_SERVICES_DIALOG:
				{
					DialogHelper.showLocationServicesNeededDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onOkay()
						{
							// Sends the user to location services with the scan delayed, and a
							// toast tells them what to switch on.
							model.postEnum(EnablerEvent.MOVE_TO_LOCATION_SERVICES);
							model.setDelayScanStart(true);
							Toast.makeText(FirmwareUpdateActivity.this, R.string.sb_location_services_toast, Toast.LENGTH_LONG).show();
						}
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}
					});
					return true;
				}
				case REQUEST_PERMISSIONS_AND_SERVICES:
				{
					DialogHelper.showLocationPermissionsAndServicesDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onOkay()
						{
							DeltaManager.getInstance().setLocationPermissionRequested();
							model.setDelayScanStart(true);
							model.postEnum(EnablerEvent.REQUEST_LOCATION_PERMISSIONS);
						}
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}
					});
					return true;
				}
				case REQUEST_DENIED_LOCATION_PERMISSIONS:
				{
					DialogHelper.showLocationPermissionDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onOkay()
						{
							// Denied permissions cannot be requested again from here, so the user
							// is sent to the permission settings and a toast explains why.
							model.postEnum(EnablerEvent.MOVE_TO_LOCATION_PERMISSIONS);
							Toast.makeText(FirmwareUpdateActivity.this, R.string.sb_location_permission_toast, Toast.LENGTH_LONG).show();
						}
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}
					});
					return true;
				}
				case REQUEST_DENIED_LOCATION_PERMISSIONS_AND_SERVICES:
				{
					DialogHelper.showLocationPermissionsAndServicesNeededDialog(this, new DialogHelper.DialogListener()
					{
						@Override
						public void onOkay()
						{
							model.postEnum(EnablerEvent.MOVE_TO_LOCATION_PERMISSIONS);
							Toast.makeText(FirmwareUpdateActivity.this, R.string.sb_location_permission_toast, Toast.LENGTH_LONG).show();
						}
						@Override
						public void onCancel()
						{
							model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
						}
					});
					return true;
				}
			}
		}
		// Enum values not listed in either switch, such as GOTO_GET_STARTED_SCREEN or
		// GO_TO_HOME_DASHBOARD, are left unhandled.
		return false;
	}

	// Back navigation is disabled on this screen.
	@Override
	public void onBackPressed()
	{

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A missing "resetupDevice" extra counts as false.
		model.setResumeOnStart(intent.getBooleanExtra("resetupDevice", false));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the controller's own request code is handled, and only the first grant result is
		// checked.
		if (requestCode == model.getPermissionRequestCode())
		{
			// An empty grantResults array is treated the same as a denial.
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				DeltaManager.getInstance().clearLocationPermissionRequested();

				// A granted permission is not enough on its own: if OS location services are off,
				// the user is sent to turn them on before scanning starts.
				if( !Utils.isLocationEnabledForScanning_byOsServices(this) )
				{
					model.postEnum(EnablerEvent.MOVE_TO_LOCATION_SERVICES);
					Toast.makeText(this, R.string.sb_location_services_toast, Toast.LENGTH_LONG).show();
				}
				else
				{
					model.postEnum(DeviceUpdateFlowEvent.START_SCANNING);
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
		// When returning from app settings, the same checks run as after a permission prompt:
		// runtime permission first, then OS location services.
		if( requestCode == model.getAppSettingsRequestCode() )
		{
			if( Utils.isLocationEnabledForScanning_byRuntimePermissions(this) )
			{
				if( !Utils.isLocationEnabledForScanning_byOsServices(this) )
				{
					model.postEnum(EnablerEvent.MOVE_TO_LOCATION_SERVICES);
					Toast.makeText(this, R.string.sb_location_services_toast, Toast.LENGTH_LONG).show();
				}
				else
				{
					model.postEnum(DeviceUpdateFlowEvent.START_SCANNING);
				}
			}
			else
			{
				model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
			}
		}
		else if( requestCode == model.getLocationSourceRequestCode() )
		{
			// When returning from the location source screen, only OS location services are
			// checked, since the permission step came earlier.
			if( Utils.isLocationEnabledForScanning_byOsServices(this) )
			{
				model.postEnum(DeviceUpdateFlowEvent.START_SCANNING);
			}
			else
			{
				model.postEnum(EnablerEvent.BLE_NEEDS_ENABLING);
			}
		}
	}

}
