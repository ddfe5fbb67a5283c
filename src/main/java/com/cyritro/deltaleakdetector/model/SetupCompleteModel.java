/*
 * Ends device setup. CONTINUE requests the user's homes by Cognito id. A successful
 * HOMES_LOADED_RESULT sends a read over the paired device's connection, and its reply, successful
 * or not, leads to finishSetup. finishSetup detaches the connection's state callback, disconnects,
 * and restarts the app at the dashboard.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;

import com.a.a.activity.BaseActivity;
import com.a.a.event.Event;
import com.cyritro.core.signal.ReadAckResponse;
import com.cyritro.core.signal.ReadListener;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.events.ContinueEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.ProximityEvents;

public class SetupCompleteModel extends BaseScreenModel {

    private String pairingId;

    public SetupCompleteModel(BaseActivity activity) {
        super(activity, ContinueEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.SETUP_PROCESS_COMPLETE_SCREEN);
        pairingId = getIntent().getStringExtra("pairingId");
    }

    @Override
    public boolean handleEnumEvent(Event event) {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {

            ContinueEvent continueEvent = event.getTypeAs(ContinueEvent.class);
        if (continueEvent != null)
        {
            switch(continueEvent)
            {
                case CONTINUE:
                    postEnum(HomeDataEvent.LOAD_HOMES, new Object[] {DeltaManager.getInstance().getCloudManager().getCognitoId()});
                    return true;
            }
        }

        HomeDataEvent homeDataEvent = event.getTypeAs(HomeDataEvent.class);
        if (homeDataEvent != null)
        {
            switch(homeDataEvent)
            {
                case HOMES_LOADED_RESULT:
                    // Argument 0 is the load outcome; when it is false nothing happens, but the
                    // event still counts as handled.
                    if ((Boolean) event.getArg(0))
                    {
                        final DeviceConnection connection = DeltaManager.getInstance().getBleManager().getDevice(pairingId);
                        connection.sendWithCallback(new ReadListener() {
                            @Override
                            public void handle(ReadAckResponse wifiReadAckResponse) {
                                // Only a successful read removes the stored pairing id for this
                                // device's identifier; setup finishes either way.
                                if(wifiReadAckResponse.isSuccess())
                                    DeltaManager.getInstance().removePairingId(connection.getIdentifier());
                                finishSetup(connection);
                            }

                        });
                    }
                    return true;
            }
        }

        return false;
    }

    private void finishSetup(DeviceConnection connection)
    {
        // The cast selects the ProximityEvents overload of setStateCallback for the null argument.
        connection.setStateCallback((ProximityEvents)null);
        connection.disconnect();
      
        // NEW_TASK with CLEAR_TASK clears the existing task, so the dashboard becomes its only
        // activity and back does not return to the setup screens.
        startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );

        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
    }
}
