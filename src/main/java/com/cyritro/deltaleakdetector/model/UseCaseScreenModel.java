package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DelayedResponder;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.NameDeviceActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent.AnalyticsScreenName;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.UseCaseEvent;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.ProximityEvents;
import com.cyritro.core.signal.GenericResponse;
import com.cyritro.core.signal.ReadAckResponse;
import com.cyritro.core.signal.ReadListener;

/**
 * Placement picker during detector setup. Choosing a type moves on to naming the device, and back
 * cancels the setup.
 */
public class UseCaseScreenModel extends BaseScreenModel
{

    private String pairingId;
    private LeakDetector leakDetector;

    public UseCaseScreenModel(BaseActivity activity)
    {
        super(activity, UseCaseEvent.class, AnalyticsScreenName.USE_CASE_SCREEN);

        // get the bundle extras so we have a concrete reference to the data to use
        final Bundle params = getIntent().getExtras();
        // The launching intent must carry both "pairingId" and "detector". Without any extras,
        // getExtras() returns null.
        pairingId = params.getString("pairingId");
        leakDetector = params.getParcelable("detector");
    }
    @Override
    public boolean handleEnumEvent(Event event) {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {
        Object enumEvent = event.getTypeAs(UseCaseEvent.class);
        if (enumEvent != null)
        {
            switch((UseCaseEvent)enumEvent)
            {
                case USE_CASE_SELECTED:
                    ///////////////////////// @analytics ////////////////////////
                    {
                        DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.LOCATION_CHANGED));
                    }
                    ///////////////////////// @analytics ////////////////////////

                    // launch the next screen and keep a use case ordinal to pass to it
                    {
                        // Arg 0 must be an ApplianceType.
                        ApplianceType applianceType = (ApplianceType)event.getArg(0);
                        final Bundle params = new Bundle();
                        params.putString("pairingId", pairingId);
                        // This ordinal depends on the declaration order in ApplianceType.
                        params.putInt("useCaseOrdinal", applianceType.ordinal());
                        params.putParcelable("detector", leakDetector);

                        startActivityWithExtras(NameDeviceActivity.class, params);
                        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                        return true;
                    }
            }
        }

        enumEvent = event.getTypeAs(HomeDataEvent.class);
        if (enumEvent != null)
        {
            switch((HomeDataEvent)enumEvent)
            {
                // Reached only after the cancel path in onBackPressed has finished, so the
                // dashboard opens once the server has been updated.
                case UPDATE_DEVICE_FOR_CANCELED_SETUP_RESULT:
                    // what happens after the device is updated in the server and we have received that response
                    finish();

                    startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    return true;
            }
        }

        enumEvent = event.getTypeAs(DisconnectEvent.class);
        if (enumEvent != null)
        {
            switch((DisconnectEvent)enumEvent)
            {
                case POP_BACK_TO_DASH:

                    // The event is consumed even when the screen is inactive, but only an active
                    // screen navigates.
                    if (screenActive == true)
                    {
                        if (DeltaManager.getInstance().getDataStore().hasDetectors())
                        {
                            startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        else
                        {
                            // if the user has no valid leak detectors, go to the get started activity
                            startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    }
                    return true;
            }
        }

        return false; // false forces the generic case code
    }

    @Override
    public boolean handle(Event event) {
        return super.handle(event);
    }

    /**
     * Overrides back without calling the base method, so leaving this screen waits for the device
     * and the server. The order is: notify the detector, drop the connection, stop scanning,
     * update the server, and then navigate.
     */
    @Override
    public void onBackPressed() {

        // get the deltamanager
        DeltaManager deltaManager = DeltaManager.getInstance();

        ///////////////////////// @analytics ////////////////////////
        {
            deltaManager.getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.CANCEL_DEVICE_SETUP));
        }
        ///////////////////////// @analytics ////////////////////////

        // get the connection to the leak detector
        final DeviceConnection connection = deltaManager.getBleManager().getDevice(pairingId);

        // send to the leak detector and wait for the delayed response
        DelayedResponder.sendWithDelayedResponse(connection, new DelayedResponder.ResponseCallback() {
            @Override
            public void onResponse(GenericResponse response)
            {
                // send to the ble connection and handle the acknowledgement
                connection.sendWithCallback(new ReadListener() {
                    @Override
                    public void handle(ReadAckResponse readAckResponse) {

                        // When the ack fails, the pairing id is kept. The disconnect and the
                        // server update still run either way.
                        if (readAckResponse.isSuccess())
                        {
                            // the send succeeded, so remove this pairing id
                            DeltaManager.getInstance().removePairingId(connection.getIdentifier());
                        }

                        // disconnect fully
                        connection.disconnect();
                        // The cast selects the ProximityEvents overload when passing null.
                        connection.setStateCallback((ProximityEvents)null);
                        DeltaManager.getInstance().getBleManager().stopScanning();

                        // auto-connect back on, as device search leaves it
                        DeltaManager.getInstance().getBleManager().setAutoConnect(true);

                        // update the server before moving on to the dashboard
                        {
                            // issue the server call to update the device
                            postEnum(HomeDataEvent.UPDATE_DEVICE_FOR_CANCELED_SETUP, DeltaManager.getInstance().getCloudManager().getCognitoId(), leakDetector.getDeviceId());
                        }
                    }
                });
            }
        });
    }
}
