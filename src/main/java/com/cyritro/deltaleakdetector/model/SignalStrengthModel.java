/*
 * Shows the paired device's live Wi-Fi signal during setup by polling. The constructor posts
 * GET_RSSI. Each request posts GET_RSSI_RESULT with the outcome and, while the screen is active,
 * schedules the next GET_RSSI one second later. CONTINUE moves on to notification settings and
 * clears screenActive, which ends the loop. POP_BACK_TO_DASH leaves setup for the dashboard or the
 * get-started screen.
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
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.MessagingEvent;
import com.cyritro.deltaleakdetector.events.RssiEvent;
import com.cyritro.transport.DeviceConnection;

public class SignalStrengthModel extends BaseScreenModel {

    private String pairingId;
    /**
     * Looked up once from the pairing id when the model is built; every poll reuses this
     * connection.
     */
    private DeviceConnection device;
    private int useCaseOrdinal;

    public SignalStrengthModel(BaseActivity activity) {
        super(activity, RssiEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.SIGNAL_STRENGTH_SCREEN);
        pairingId = getIntent().getStringExtra("pairingId");
        device = DeltaManager.getInstance().getBleManager().getDevice(pairingId);
        useCaseOrdinal = getIntent().getIntExtra("useCaseOrdinal", 0);
        // Polling starts as soon as the model exists.
        postEnum(RssiEvent.GET_RSSI);
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();
        postEnum(RssiEvent.GET_RSSI);
    }

    @Override
    public boolean handleEnumEvent(Event event) {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {

            RssiEvent evt = event.getTypeAs(RssiEvent.class);
        if (evt != null)
        {
            switch(evt)
            {
                case GET_RSSI:
                    device.sendDeviceRequest(new WifiListener() {
                        @Override
                        public void handle(WifiConfigResponse wifiConfigResponse) {
                            // A successful reply posts true with the response as arguments, and a
                            // failed one posts just false. Nothing is posted once the screen is
                            // inactive.
                            if(wifiConfigResponse.isSuccess() && screenActive)
                                post(new Event.Builder(RssiEvent.GET_RSSI_RESULT, true, wifiConfigResponse));
                            else if(screenActive)
                                postEnum(RssiEvent.GET_RSSI_RESULT, new Object[] {false});

                            // The next poll is scheduled with a 1000 ms timeout only while the
                            // screen is active, so polls run about once a second and stop once
                            // screenActive turns false.
                            if(screenActive)
                                post(new Event.Builder(RssiEvent.GET_RSSI).setTimeout(1000L));
                        }
                    });
                    return true;
                case CONTINUE:
                    postEnum(MessagingEvent.REGISTER_FIREBASE_MESSAGING);
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("deviceSetupStep", true);
                    bundle.putString("pairingId", pairingId);
                    bundle.putInt("useCaseOrdinal", useCaseOrdinal);

                    startActivityWithExtrasAndFlags(NotificationSettingsActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    // Clearing the flag stops a pending poll reply from posting results or
                    // scheduling another GET_RSSI after the screen is left.
                    screenActive = false;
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
                    // way. The connection is left as it is, and the destination depends on whether
                    // any detector is stored.
                    if (screenActive) {
                        if (DeltaManager.getInstance().getDataStore().hasDetectors())
                        {
                            startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        }
                        else
                        {
                            startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }

                        setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    }
                    return true;
            }
        }
        return false;
    }
}
