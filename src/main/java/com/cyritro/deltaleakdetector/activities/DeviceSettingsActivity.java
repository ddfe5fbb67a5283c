/*
 * Shows and edits the settings of one leak detector, picked by the "deviceId" intent extra and
 * re-read from the shared data store on each refresh. Row clicks are bound to
 * DetectorSettingsEvent values. The presenter's results come back through handleEvent, which
 * updates the views. Pull-to-refresh posts LOAD_HOMES_PERSISTENTLY, and its result either refills
 * the screen or, if the detector is gone, offers a return to the dashboard. Delete and rename
 * share the UPDATE_LEAK_DETECTOR_RESULT event, so the deleteInProgress flag tells handleEvent
 * which one a result answers.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.a.a.dialog.CustomDialog;
import com.a.a.dialog.DialogHelper;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.Strings;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DetectorSettingsEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.DeviceSettingsPresenter;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.view.SwipeRefreshLayout;

import java.lang.ref.WeakReference;

public class DeviceSettingsActivity extends BaseActivity<DeviceSettingsPresenter>
{

    private SwipeRefreshLayout refreshLayout;

    /**
     * Lookup key for every re-read of the detector from the data store; assigned only on a fresh
     * creation.
     */
    private String deviceId;

    private RelativeLayout nameContainer, homeContainer, firmwareLayout;

    /**
     * Replaced on each refresh, and also by the detector carried in a successful rename result.
     */
    private LeakDetector leakDetector;

    private CustomTextView lowTempTextView, highTempTextView, homeNameTextView, deviceNameTextView, wifiSsidTextView, firmwareTextView;

    private CustomButton deleteButton;

    private CustomDialog confirmDialog;

    /**
     * Set when the user confirms deletion. It tells handleEvent whether an update result answers a
     * delete or a rename, and it is cleared only after a successful delete.
     */
    private boolean deleteInProgress;


    @Override
    public void onManagerCreate(Bundle extras)
    {
        super.onManagerCreate(extras);

        // Views, listeners and the presenter are set up only on a fresh creation; when
        // restoredFromBundle is true this method assigns none of these fields.
        if (!restoredFromBundle)
        {

            // Assumes the launching intent carried extras holding "deviceId"; getExtras() returns
            // null when an intent has no extras.
            deviceId = getIntent().getExtras().getString("deviceId");
            leakDetector = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);

            setContentView(R.layout.activity_device_settings);

            refreshLayout = ViewUtils.findViewInActivity(R.id.swipeLayout, this);
            refreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // Reloads homes for the current Cognito id. The spinner stops in refreshViews
                    // or in the LOAD_HOMES_PERSISTENTLY_RESULT branch when the detector is
                    // missing.
                    model.postEnum(HomeDataEvent.LOAD_HOMES_PERSISTENTLY, DeltaManager.getInstance().getCloudManager().getCognitoId());
                }
            });

            // r is reused for both temperature rows: each row's click is bound and its text view
            // is found inside that row rather than in the whole activity.
            RelativeLayout r = ViewUtils.findViewInActivity(R.id.lowTempLayout, this);
            ViewBinder.bindClick(r, DetectorSettingsEvent.GOTO_LOW_TEMP);
            lowTempTextView = ViewUtils.findView(R.id.lowTempTextView, r);

            r = ViewUtils.findViewInActivity(R.id.highTempLayout, this);
            ViewBinder.bindClick(r, DetectorSettingsEvent.GOTO_HIGH_TEMP);
            highTempTextView = ViewUtils.findView(R.id.highTempTextView, r);

            deviceNameTextView = ViewUtils.findViewInActivity(R.id.deviceName, this);
            homeNameTextView = ViewUtils.findViewInActivity(R.id.homeNameTextView, this);
            wifiSsidTextView = ViewUtils.findViewInActivity(R.id.wifiSSIDTextView, this);

            deleteButton = ViewUtils.findViewInActivity(R.id.deleteButton, this);
            ViewBinder.bindClick(deleteButton, DetectorSettingsEvent.PROMPT_DELETE_DETECTOR);

            nameContainer = ViewUtils.findViewInActivity(R.id.nameContainer, this);
            ViewBinder.bindClick(nameContainer, DetectorSettingsEvent.UPDATE_NAME);

            homeContainer = ViewUtils.findViewInActivity(R.id.homeContainer, this);
            ViewBinder.bindClick(homeContainer, DetectorSettingsEvent.UPDATE_HOME);

            firmwareLayout = ViewUtils.findViewInActivity(R.id.firmwareLayout, this);
            ViewBinder.bindClick(firmwareLayout, DetectorSettingsEvent.UPDATE_FIRMWARE);
            firmwareTextView = ViewUtils.findViewInActivity(R.id.firmwareTextView, this);

            // Listeners are registered before the first refreshViews, and events of these classes
            // are then routed to this activity's handleEvent.
            model = new DeviceSettingsPresenter(this);
            model.addClassListener(HomeDataEvent.class, this);
            model.addClassListener(DetectorSettingsEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);

            refreshViews();

        }

    }

    /**
     * Re-reads the detector by id, then fills the alarm icon, name, Wi-Fi SSID, tinted use-case
     * icon, both thresholds and home name, and finally stops the refresh spinner. The detector
     * must exist in the store; the refresh-result branch checks for null before calling this.
     */
    private void refreshViews()
    {
        leakDetector = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);

        ImageView imgView = ViewUtils.findViewInActivity(R.id.leakStatusIcon, this);
        // The large alert icon appears while the detector reports an alarm; otherwise the check
        // icon is shown.
        if (leakDetector.hasAlarm())
        {
            imgView.setImageResource(R.drawable.icon_alert_large);
        } else
        {
            imgView.setImageResource(R.drawable.icon_check_large);
        }

        deviceNameTextView.setText(leakDetector.getDeviceName());
        wifiSsidTextView.setText(leakDetector.getWifiSSID());
        imgView = ViewUtils.findViewInActivity(R.id.useCaseImageView, this);
        imgView.setImageResource(leakDetector.getUseCase().getIconRes());
        AppUtils.tintImage(imgView, R.color.darkGrey);

        updateLowTemp();
        updateHighTemp();
        updateHomeName();

        refreshLayout.setRefreshing(false);
    }


    /**
     * Finds the home containing this detector through a weak reference; get() yields the home only
     * while it is still strongly held elsewhere.
     */
    private void updateHomeName()
    {
        WeakReference<DeltaHome> ref = DeltaManager.getInstance().getDataStore().findHomeWithDetector(leakDetector.getDeviceId());
        DeltaHome home = ref.get();
        homeNameTextView.setText(home.getName());
    }

    private void setFirmwareVersion(String version)
    {
        firmwareTextView.setText(Strings.concatToString("", version));
    }

    /**
     * Shows the low-temperature threshold. The (int) cast drops the fraction toward zero, so a
     * converted 4.44 shows as 4 and a converted -1.11 shows as -1.
     */
    private void updateLowTemp()
    {
        int lowTemp = leakDetector.getLowTempThreshold();
        AppUtils.TemperatureUnit unit = DeltaManager.getInstance().getTemperatureUnit();
        // Thresholds are kept in Fahrenheit; convert to the user's unit for display
        if (unit != AppUtils.TemperatureUnit.Fahrenheit)
        {
            lowTemp = (int) AppUtils.TemperatureUnit.convertTemperature(lowTemp, AppUtils.TemperatureUnit.Fahrenheit, unit);
        }
        String temp = lowTemp + "";
        lowTempTextView.setText(temp);

    }

    /**
     * Same conversion and truncation as updateLowTemp, applied to the high threshold.
     */
    private void updateHighTemp()
    {
        int highTemp = leakDetector.getHighTempThreshold();
        AppUtils.TemperatureUnit unit = DeltaManager.getInstance().getTemperatureUnit();
        // Thresholds are kept in Fahrenheit; convert to the user's unit for display
        if  (unit != AppUtils.TemperatureUnit.Fahrenheit)
        {
            highTemp = (int) AppUtils.TemperatureUnit.convertTemperature(highTemp, AppUtils.TemperatureUnit.Fahrenheit, unit);
        }
        String temp = highTemp + "";
        highTempTextView.setText(temp);
    }

    private void updateDeviceName()
    {
        deviceNameTextView.setText(leakDetector.getDeviceName());
    }

    /**
     * The confirm dialog is kept in confirmDialog so the success branch of handleEvent can dismiss
     * it once the delete has gone through.
     */
    private void showDeletePrompt()
    {
        confirmDialog = AlertDialogs.showChoiceDialog(this, -1, R.string.confirm_delete_detector, false, false, new DialogHelper.ButtonCallback()
        {
            @Override
            public void onSelect(String s)
            {
                // The pressed button is identified by its label text, so the comparison uses the
                // same yes string that was passed in as the button label; cancel does nothing.
                if (s.equals(getString(R.string.yes)))
                {
                    deleteInProgress = true;
                    // The detector is flagged deleted locally before the update is posted, and the
                    // update result is then read with deleteInProgress set.
                    leakDetector.setDeleted(1);
                    model.postEnum(HomeDataEvent.UPDATE_LEAK_DETECTOR, leakDetector, DeltaManager.getInstance().getCurrentUser(), DeltaManager.getInstance().getHomeRef(), false);
                }
            }
        }, getString(R.string.yes), getString(R.string.cancel));
    }

    /**
     * An event can match DetectorSettingsEvent or HomeDataEvent; true is returned only when one of
     * the listed cases ran, so any other value yields false.
     */
    @Override
    protected boolean handleEvent(Event ev)
    {

        boolean handled = false;

        DetectorSettingsEvent dev = ev.getTypeAs(DetectorSettingsEvent.class);
        if (dev != null)
        {
            switch(dev)
            {
                case UPDATE_VIEW:
                    // Unlike refreshViews, this path updates only the text fields; the icons and
                    // the refresh spinner are left as they are.
                    leakDetector = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);
                    updateHighTemp();
                    updateLowTemp();
                    updateHomeName();
                    updateDeviceName();
                    handled = true;
                    break;
                case UPDATE_FIRMWARE_TEXTVIEW:
                    // Argument 0 carries the firmware version string.
                    String s = ev.getArg(0);
                    setFirmwareVersion(s);
                    handled = true;
                    break;
                case PROMPT_DELETE_DETECTOR:
                    showDeletePrompt();
                    handled = true;
                    break;
            }
        }

        HomeDataEvent hev = ev.getTypeAs(HomeDataEvent.class);
        if (hev != null)
        {
            switch(hev)
            {
                case UPDATE_LEAK_DETECTOR_RESULT:
                    // Argument 0 is the success flag. On failure deleteInProgress picks between
                    // the delete and rename messages and is not cleared.
                    boolean okay = ev.getArg(0);
                    if (!okay)
                    {
                        if (deleteInProgress)
                        {
                            Toast.makeText(this, R.string.failed_to_delete_detector, Toast.LENGTH_LONG).show();
                        } else
                        {
                            Toast.makeText(this, R.string.failed_to_rename_leak_detector, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        if (deleteInProgress)
                        {
                            deleteInProgress = false;
                            confirmDialog.dismiss();
                        } else
                        {
                            // For a rename, the detector carried in the event replaces the field,
                            // and only the name view is redrawn.
                            leakDetector = ev.findArg(LeakDetector.class);
                            deviceNameTextView.setText(leakDetector.getDeviceName());
                        }
                    }
                    handled = true;
                    break;
                case LOAD_HOMES_PERSISTENTLY_RESULT:
                    // While the screen is inactive the result is still reported as handled but
                    // changes nothing.
                    if (model.isScreenActive())
                    {
                        leakDetector = DeltaManager.getInstance().getDataStore().findLeakDetector(deviceId);
                        // Covers a detector that is missing from the reloaded data or is now
                        // flagged deleted.
                        if (leakDetector == null || leakDetector.isDeleted_bool())
                        {
                            // The detector no longer exists. Pop an alert, then go back to the dashboard
                            AlertDialogs.showChoiceDialog(this, -1, R.string.error_loading_detector, false, false, new DialogHelper.ButtonCallback()
                            {
                                @Override
                                public void onSelect(String s)
                                {
                                    // Only the okay label leads to the dashboard.
                                    if (s.equals(getString(R.string.okay)))
                                    {
                                        model.postEnum(DetectorSettingsEvent.GO_TO_DASHBOARD);
                                    }
                                }
                            });
                            // refreshViews is skipped on this path, so the spinner has to be
                            // stopped here.
                            refreshLayout.setRefreshing(false);
                        } else
                        {
                            refreshViews();
                        }
                    }
                    handled = true;
                    break;
            }
        }


        return handled;
    }





}
