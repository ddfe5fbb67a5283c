/*
 * Drives the placement-tip step of device setup. On CONTINUE it sends a request over the paired
 * device's connection from the BLE manager and, from the WifiConfigResponse, opens either
 * notification settings or the signal-strength screen. On POP_BACK_TO_DASH it leaves setup for the
 * dashboard or the get-started screen. The pairing id and use-case ordinal come from the launching
 * intent and are passed on to the next screen. Events arrive through isIgnored, which returns true
 * for those two cases and false for all others; handleEnumEvent takes no part.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.activity.BaseActivity;
import com.a.a.event.Event;
import com.cyritro.core.signal.WifiConfigResponse;
import com.cyritro.core.signal.WifiListener;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.NotificationSettingsActivity;
import com.cyritro.deltaleakdetector.activities.SignalStrengthActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.SetupDialogEvent;
import com.cyritro.transport.ConnectionState;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.deltaleakdetector.security.WifiStatusFlag;

public class PlacementTipModel extends BaseScreenModel {


    /**
     * Defaults to 0 when the launching intent has no "useCaseOrdinal" extra, and is passed on
     * unchanged to the next screen.
     */
    private int useCaseOrdinal;

    /**
     * Key for finding the device connection in the BLE manager; getStringExtra gives null if the
     * intent lacks it.
     */
    private String pairingId;

    private LeakDetector leakDetector;
    public PlacementTipModel(BaseActivity activity)
    {
        super(activity, SetupDialogEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.PLACEMENT_TIP_SCREEN);
        Intent intent = getIntent();
        pairingId = intent.getStringExtra("pairingId");
        useCaseOrdinal = intent.getIntExtra("useCaseOrdinal", 0);
        leakDetector = intent.getParcelableExtra("leakDetector");
    }


    @Override
    public boolean handleEnumEvent(Event event) {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {
        SetupDialogEvent use = event.getTypeAs(SetupDialogEvent.class);
        if (use != null)
        {
            // Built once before the switch and captured by the listener below, so the next screen
            // gets the pairing id and ordinal plus whichever key the chosen reply branch adds.
            final Bundle bundle = new Bundle();
            bundle.putString("pairingId", pairingId);
            bundle.putInt("useCaseOrdinal", useCaseOrdinal);
            switch (use)
            {

                case CONTINUE:
                    final DeviceConnection connection = DeltaManager.getInstance().getBleManager().getDevice(pairingId);
                    // A device already in the disconnected state is not queried; the disconnect
                    // event is posted instead, and CONTINUE still returns true.
                    if (connection.hasState(ConnectionState.DISCONNECTED))
                    {
                        postEnum(DisconnectEvent.RECEIVED_DISCONNECT);
                    }
                    else
                    {
                        connection.sendDeviceRequest(new WifiListener() {
                            @Override
                            public void handle(WifiConfigResponse wifiConfigResponse) {
                                DeltaManager.getInstance().getBleManager().getDevice(pairingId);
                                // A failed reply opens no screen; it shows the failed-setup
                                // dialog, and only if this screen is still active.
                                if (wifiConfigResponse.isSuccess())
                                {
                                    // Needs all three status flags and a signal above 30 percent:
                                    // -60 dBm gives 50 and passes, while -72 dBm gives exactly 30
                                    // and goes to the signal-strength screen.
                                    if (wifiConfigResponse.hasAll(WifiStatusFlag.CONFIGURED, WifiStatusFlag.JOINED, WifiStatusFlag.LINKUP) && RssiAverager.rssiToPercent(wifiConfigResponse.getCapabilities()) > 30)
                                    {
                                        bundle.putBoolean("deviceSetupStep", true);

                                        startActivityWithExtrasAndFlags(NotificationSettingsActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        postEnum(SetupDialogEvent.CLEAR_SPINNER);
                                        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                    }
                                    else
                                    {
                                        // The converted percentage, not the raw reading, is what
                                        // travels as "rssi".
                                        bundle.putInt("rssi", RssiAverager.rssiToPercent(wifiConfigResponse.getCapabilities()));
                                     
                                        startActivityWithExtrasAndFlags(SignalStrengthActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        postEnum(SetupDialogEvent.CLEAR_SPINNER);
                                        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                    }
                                }
                                else if (screenActive)
                                    postEnum(SetupDialogEvent.SHOW_FAILED_SETUP_DIALOG);
                            }
                        });
                    }
                    return true;
            }
        }
  
   
        DisconnectEvent disconnectEvent = event.getTypeAs(DisconnectEvent.class);
        if (disconnectEvent != null)
        {
            switch(disconnectEvent)
            {
                case POP_BACK_TO_DASH:

                    // Only the active screen navigates, but the event counts as handled either
                    // way. A device that is still connected is disconnected first, and the spinner
                    // is cleared on both routes.
                    if (screenActive) {
                        final DeviceConnection connection = DeltaManager.getInstance().getBleManager().getDevice(pairingId);
                        if (connection.hasState(ConnectionState.CONNECTED))
                            connection.disconnect();

                        // With at least one stored detector the user returns to the dashboard,
                        // otherwise to get-started. CLEAR_TOP closes the activities above it if
                        // that activity is already in the task.
                        if (DeltaManager.getInstance().getDataStore().hasDetectors())
                        {

                            startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            postEnum(SetupDialogEvent.CLEAR_SPINNER);

                        }
                        else
                        {
                            startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            postEnum(SetupDialogEvent.CLEAR_SPINNER);
                        }

                  
                        // The left-side animations run the reverse of the forward steps, because
                        // this path goes back.
                        setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    }
                    return true;
            }
        }
        return false;
    }
}
