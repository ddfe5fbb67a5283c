/*
 * Runs the Wi-Fi network selection screen. onManagerCreate builds the views and a WifiSetupModel,
 * wires the network list adapter and the buttons, and subscribes this activity, plus the adapter
 * for WifiSetupEvent, to the model's events. Those events pass through BaseActivity.handle into
 * handleEvent, which switches between the searching and list layouts, enables or disables the
 * custom network row and opens dialogs. The password and custom network dialogs send a
 * NetworkEntry and password back to the model as SET_WIFI_CONFIG, or restart the scan on cancel,
 * and log analytics enter and exit events. Back presses go to the model.
 */
package com.cyritro.deltaleakdetector.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.a.a.ui.ViewBinder;
import com.a.a.dialog.CustomDialog;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DeviceDiscoveryEvent;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.WifiSetupEvent;
import com.cyritro.deltaleakdetector.model.SecuritySpinnerAdapter;
import com.cyritro.deltaleakdetector.model.WifiNetworkAdapter;
import com.cyritro.deltaleakdetector.model.WifiSetupModel;
import com.cyritro.deltaleakdetector.view.CustomEditText;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.view.DisconnectDialog;
import com.cyritro.deltaleakdetector.view.NonScrollingListView;
import com.cyritro.deltaleakdetector.security.NetworkEntry;
import com.cyritro.deltaleakdetector.security.WifiSecurity;

/**
 * The model field inherited from BaseActivity is assigned only in onManagerCreate, and
 * BaseActivity.handle also reads it, calling model.isScreenActive() on RECEIVED_GCM_MESSAGE.
 */
public class WifiSearchActivity extends BaseActivity<WifiSetupModel> {

	private RelativeLayout networkSearchParent;
	private ScrollView wifiListScrollView;
	private NonScrollingListView wifiNetworkList;
	private CustomTextView cancelButton;
	private RelativeLayout customWifiRow;
	private View customWifiDivider;
	private ImageView wifiConnectImage;
	/**
	 * dialog holds whichever password or custom network dialog was built last, so the editor
	 * listeners, which get no dialog argument, can dismiss it. disconnectDialog is kept so that a
	 * repeated RECEIVED_DISCONNECT does not stack a second dialog.
	 */
	private CustomDialog dialog, disconnectDialog;

	@Override
	public void onManagerCreate(Bundle savedInstanceState) {
		// Must run first, because it sets restoredFromBundle. When that flag is true the base
		// class has already finished this activity, and all the setup below is skipped.
		super.onManagerCreate(savedInstanceState);

		if (!restoredFromBundle) {
			setContentView(R.layout.activity_wifi_search);

			// Created before the adapter and the listener registrations, since both read from the
			// model.
			model = new WifiSetupModel(this);

			CustomTextView chooseWifiDesc = (CustomTextView)ViewUtils.findViewInActivity(R.id.chooseWifiDesc, this);
			// A true "fromFirmwareUpdate" extra replaces the description with the re-setup
			// wording; without it the layout's own text stays.
			if (getIntent().getBooleanExtra("fromFirmwareUpdate", false)) {
				chooseWifiDesc.setText(R.string.wifi_choose_resetup_desc);
			}

			networkSearchParent = (RelativeLayout)ViewUtils.findViewInActivity(R.id.lookingForNetworksParent, this);
			wifiListScrollView = (ScrollView)ViewUtils.findViewInActivity(R.id.wifiListScrollView, this);
			wifiConnectImage = (ImageView)ViewUtils.findViewInActivity(R.id.wifiConnectImageView, this);

			wifiNetworkList = (NonScrollingListView)ViewUtils.findViewInActivity(R.id.wifiNetworkList, this);
			// The adapter is handed the model's found-network list itself, and at the second
			// addClassListener call below it also subscribes to WifiSetupEvent.
			final WifiNetworkAdapter adapter = new WifiNetworkAdapter(this, R.id.wifiNetworkList, model.getFoundNetworks());
			wifiNetworkList.setAdapter(adapter);

			customWifiDivider = ViewUtils.findViewInActivity(R.id.customWifiDivider, this);
			customWifiRow = (RelativeLayout)ViewUtils.findViewInActivity(R.id.customWifiRow, this);
			// Ties the row to SHOW_CUSTOM_WIFI_DIALOG, the event handleEvent answers by logging an
			// analytics entry and opening the custom network dialog.
			ViewBinder.bindClick(customWifiRow, WifiSetupEvent.SHOW_CUSTOM_WIFI_DIALOG);

			cancelButton = (CustomTextView)ViewUtils.findViewInActivity(R.id.cancelButton, this);
			cancelButton.setEnabled(true);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only tells the model; the confirmation dialog opens if the model then posts
					// SHOW_CANCEL_DIALOG.
					model.postEnum(WifiSetupEvent.CANCEL_SETUP);
				}
			});

			// PushMessageEvent and HomeDataEvent are first handled by BaseActivity.handle
			// (CLEAR_BACK_STACK, RECEIVED_GCM_MESSAGE, LOAD_HOMES_PERSISTENTLY_RESULT) before it
			// falls through to handleEvent.
			model.addClassListener(WifiSetupEvent.class, this);
			model.addClassListener(WifiSetupEvent.class, adapter);
			model.addClassListener(PushMessageEvent.class, this);
			model.addClassListener(HomeDataEvent.class, this);
			model.addClassListener(DeviceDiscoveryEvent.class, this);
			model.addClassListener(DisconnectEvent.class, this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The image background has to be an AnimationDrawable, or this cast throws. It is started
		// on every focus change, gained or lost.
		final AnimationDrawable wifiConnectAnimation = (AnimationDrawable)wifiConnectImage.getBackground();
		wifiConnectAnimation.start();
	}

	private void showCancelSetupDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this, R.layout.custom_dialog_with_title_layout);
		builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Needs a "leakDetector" parcelable extra on the launching intent. It is marked
				// deleted and sent back with the current user and home reference; the matching
				// UPDATE_LEAK_DETECTOR_RESULT re-enables the custom row in handleEvent.
				final LeakDetector ld = getIntent().getParcelableExtra("leakDetector");
				ld.setDeleted(1);
				model.postEnum(HomeDataEvent.UPDATE_LEAK_DETECTOR, ld, DeltaManager.getInstance().getCurrentUser(), DeltaManager.getInstance().getHomeRef(), false);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(getString(R.string.confirm_resetup_cancel));
		builder.setMessage(getString(R.string.confirm_resetup_cancel_desc));
		builder.show();
	}

	private void showPasswordDialog(final NetworkEntry network) {
		// Open networks get no dialog, and this method posts nothing for them.
		if (network.getSecurity() != WifiSecurity.OPEN) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this, R.layout.custom_dialog_layout);

			final View dialogView = ViewUtils.inflateLayout(this, R.layout.dialog_wifi_config);

			final CustomEditText passwordEdit = (CustomEditText)ViewUtils.findView(R.id.passwordField, dialogView);

			CustomTextView passwordHeading = (CustomTextView)ViewUtils.findView(R.id.password_title, dialogView);
			passwordHeading.setText(getString(R.string.password_for_wifi) + " " + network.getName() + ":");

			// Tints the field's background drawable with the brand red; SRC_IN keeps the
			// drawable's shape and replaces its colour.
			passwordEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.deltaRed), PorterDuff.Mode.SRC_IN);

			builder.setCustomView(dialogView);
			builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CustomEditText editText = (CustomEditText)ViewUtils.findView(R.id.passwordField, dialogView);
					InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
					// Sends the scanned entry together with whatever was typed, which may be an
					// empty string.
					model.postEnum(WifiSetupEvent.SET_WIFI_CONFIG, network, editText.getText().toString());

					AnalyticsScreenEvent customWifiExitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.WIFI_PASSWORD_DIALOG);
					DeltaManager.getInstance().getCloudRepository().logEvent(customWifiExitEvent);

					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling does not configure anything; it asks the model to scan again.
					model.postEnum(WifiSetupEvent.START_WIFI_SCAN);
					InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

					AnalyticsScreenEvent customWifiExitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.WIFI_PASSWORD_DIALOG);
					DeltaManager.getInstance().getCloudRepository().logEvent(customWifiExitEvent);

					dialog.dismiss();
				}
			});
			// Stored in the field before the editor listener is attached, because that listener
			// dismisses through the field. A later dialog overwrites it.
			dialog = builder.create();
			passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int i, KeyEvent event) {
					boolean retval = false;
					// Only the Done action from this field submits. Other actions return false, so
					// the keyboard's default handling still runs.
					if (v.equals(passwordEdit) && i == EditorInfo.IME_ACTION_DONE) {
						CustomEditText editText = (CustomEditText)ViewUtils.findView(R.id.passwordField, dialogView);
						InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						input.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
						model.postEnum(WifiSetupEvent.SET_WIFI_CONFIG, network, editText.getText().toString());

						dialog.dismiss();

						AnalyticsScreenEvent customWifiExitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.WIFI_PASSWORD_DIALOG);
						DeltaManager.getInstance().getCloudRepository().logEvent(customWifiExitEvent);
						retval = true;
					}
					return retval;
				}
			});
			// The dialog is shown before focus is requested and the soft keyboard is forced open,
			// so the field is on screen when the keyboard appears.
			dialog.show();
			passwordEdit.requestFocus();
			InputMethodManager input = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			input.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

			// The enter event is logged once per dialog; the OK, Cancel and Done paths each log
			// the matching exit.
			AnalyticsScreenEvent customWifiEnterEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.WIFI_PASSWORD_DIALOG);
			DeltaManager.getInstance().getCloudRepository().logEvent(customWifiEnterEvent);
		}
	}

	private void updateWifiListVisibility() {
		// The list and its divider appear or hide together. For example 0 found networks gives
		// GONE, and 3 gives VISIBLE.
		if (model.getFoundNetworks().size() > 0) {
			customWifiDivider.setVisibility(View.VISIBLE);
			wifiNetworkList.setVisibility(View.VISIBLE);
		} else {
			customWifiDivider.setVisibility(View.GONE);
			wifiNetworkList.setVisibility(View.GONE);
		}
	}

	private void showCustomWifiDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this, R.layout.custom_dialog_layout);

		final View dialogView = ViewUtils.inflateLayout(this, R.layout.dialog_custom_wifi_config);

		final CustomEditText networkNameEdit = (CustomEditText)ViewUtils.findView(R.id.networkNameField, dialogView);
		networkNameEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.deltaRed), PorterDuff.Mode.SRC_IN);
		final CustomEditText passwordEdit = (CustomEditText)ViewUtils.findView(R.id.passwordField, dialogView);
		passwordEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.deltaRed), PorterDuff.Mode.SRC_IN);

		final Spinner securitySpinner = (Spinner)ViewUtils.findView(R.id.securitySpinner, dialogView);
		securitySpinner.setAdapter(new SecuritySpinnerAdapter(this));

		builder.setCustomView(dialogView);
		builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CustomEditText networkNameEdit = (CustomEditText)ViewUtils.findView(R.id.networkNameField, dialogView);
				CustomEditText passwordEdit = (CustomEditText)ViewUtils.findView(R.id.passwordField, dialogView);

				// SecuritySpinnerAdapter must supply WifiSecurity items, or this cast fails.
				WifiSecurity security = (WifiSecurity)securitySpinner.getSelectedItem();

				// Same SET_WIFI_CONFIG event as the password dialog, but the NetworkEntry is built
				// from the typed name and the spinner selection instead of coming from the scanned
				// list.
				NetworkEntry customNetwork = new NetworkEntry(-1, networkNameEdit.getText().toString(), security, -1, -1);
				model.postEnum(WifiSetupEvent.SET_WIFI_CONFIG, customNetwork, passwordEdit.getText().toString());

				InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				input.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

				AnalyticsScreenEvent customWifiExitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.CUSTOM_NETWORK_DIALOG);
				DeltaManager.getInstance().getCloudRepository().logEvent(customWifiExitEvent);

				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// As in the password dialog, cancelling asks the model to restart the scan.
				model.postEnum(WifiSetupEvent.START_WIFI_SCAN);
				InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				input.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

				AnalyticsScreenEvent customWifiExitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.CUSTOM_NETWORK_DIALOG);
				DeltaManager.getInstance().getCloudRepository().logEvent(customWifiExitEvent);

				dialog.dismiss();
			}
		});
		dialog = builder.create();

		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int i, KeyEvent event) {
				boolean retval = false;
				// The Done key on the password field submits the same way as OK.
				if (v.equals(passwordEdit) && i == EditorInfo.IME_ACTION_DONE) {
					CustomEditText networkNameEdit = (CustomEditText)ViewUtils.findView(R.id.networkNameField, dialogView);
					CustomEditText passwordEdit = (CustomEditText)ViewUtils.findView(R.id.passwordField, dialogView);

					WifiSecurity security = (WifiSecurity)securitySpinner.getSelectedItem();

					NetworkEntry customNetwork = new NetworkEntry(-1, networkNameEdit.getText().toString(), security, -1, -1);
					model.postEnum(WifiSetupEvent.SET_WIFI_CONFIG, customNetwork, passwordEdit.getText().toString());

					InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

					dialog.dismiss();
					retval = true;
				}
				return retval;
			}
		});
		dialog.show();
		// Focus starts on the network name, since it is the first field to fill.
		networkNameEdit.requestFocus();
		InputMethodManager input = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		input.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public boolean handleEvent(Event event) {
		// Checks WifiSetupEvent, then HomeDataEvent, then DisconnectEvent. It returns true for a
		// handled case and false for anything else, and BaseActivity.handle passes that result on.
		WifiSetupEvent setupEvent = event.getTypeAs(WifiSetupEvent.class);
		if (setupEvent != null) {
			switch (setupEvent) {
				case REQUEST_PASSWORD:
					showPasswordDialog((NetworkEntry)event.getArg(0));
					return true;
				case FOUND_WIFI:
					updateWifiListVisibility();
					return true;
				case SHOW_CUSTOM_WIFI_DIALOG:
					AnalyticsScreenEvent customWifiEnterEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.CUSTOM_NETWORK_DIALOG);
					DeltaManager.getInstance().getCloudRepository().logEvent(customWifiEnterEvent);

					showCustomWifiDialog();
					return true;
				// These two cases toggle only the custom network row; the scanned list is left as
				// it is.
				case DISABLE_WIFI_ATTEMPTS:
					customWifiRow.setEnabled(false);
					return true;
				case ENABLE_WIFI_ATTEMPTS:
					customWifiRow.setEnabled(true);
					return true;
				// Swaps the searching layout for the list and reveals the cancel button.
				// HIDE_WIFI_LIST reverses the swap but leaves the cancel button's visibility
				// unchanged.
				case SHOW_WIFI_LIST:
					networkSearchParent.setVisibility(View.GONE);
					wifiListScrollView.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.VISIBLE);
					return true;
				case HIDE_WIFI_LIST:
					networkSearchParent.setVisibility(View.VISIBLE);
					wifiListScrollView.setVisibility(View.GONE);
					return true;
				case HIDE_CANCEL_BUTTON:
					cancelButton.setVisibility(View.GONE);
					return true;
				case SHOW_CANCEL_DIALOG:
					showCancelSetupDialog();
					return true;
				default:
					break;
			}
		}
		HomeDataEvent homeEvent = event.getTypeAs(HomeDataEvent.class);
		if (homeEvent != null) {
			switch (homeEvent) {
				// Re-enables the row whatever the update's arguments are.
				case UPDATE_LEAK_DETECTOR_RESULT:
					customWifiRow.setEnabled(true);
					return true;
				default:
					break;
			}
		}
		DisconnectEvent disconnectEvent = event.getTypeAs(DisconnectEvent.class);
		if (disconnectEvent != null) {
			switch (disconnectEvent) {
				case RECEIVED_DISCONNECT:
					// Shows the disconnect dialog only while the screen is active and when none is
					// already showing. Closing it posts POP_BACK_TO_DASH to the model.
					if (model.isScreenActive()) {
						if (disconnectDialog == null || !disconnectDialog.isShowing()) {
							disconnectDialog = DisconnectDialog.show(this, new DisconnectDialog.Listener() {

								@Override
								public void onClose() {
									model.postEnum(DisconnectEvent.POP_BACK_TO_DASH);
								}
							});
						}
					}
					return true;
				default:
					break;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// super is not called, so neither the default back behaviour nor BaseActivity's transition
		// runs here; the model decides what back does.
		model.onBackPressed();
	}
}
