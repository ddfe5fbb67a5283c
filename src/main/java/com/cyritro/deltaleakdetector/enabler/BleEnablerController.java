/*
 * Decides the next setup step needed before Bluetooth scanning can start and announces it on the
 * shared EventBus. A single instance registers itself for EnablerEvent when created. Posting
 * CHECK_NEXT_ENABLER_STATE makes it check, in order, Bluetooth, the runtime location permission
 * and OS location services. It then posts one event for the first unmet step, or SCAN_READY once
 * all three are in place. Each getInstance call replaces the Activity used for these checks.
 */
package com.cyritro.deltaleakdetector.enabler;

import android.app.Activity;

import com.a.a.event.EventBus;
import com.a.a.event.Event;
import com.a.a.event.EventHandler;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.compat.M_Util;
import com.cyritro.sweetblue.utils.Utils;

public class BleEnablerController implements EventHandler
{

    private static BleEnablerController instance;

    private EventBus eventBus;
    private Activity activity;

    /**
     * Only the first call builds the instance and registers it with the EventBus. Later calls just
     * swap in the given activity, so the checks run against the most recent one.
     */
    public static BleEnablerController getInstance(Activity activity)
    {
        if (instance == null)
            instance = new BleEnablerController(activity);
        else
            instance.activity = activity;
        return instance;
    }

    private BleEnablerController(Activity activity)
    {
        this.activity = activity;
        this.eventBus = EventBus.getInstance();
        this.eventBus.registerCategory(EnablerEvent.class, this);
    }

    @Override
    public boolean handle(Event e)
    {
        // Only CHECK_NEXT_ENABLER_STATE is consumed; every other event, including the request
        // events this class posts itself, returns false.
        EnablerEvent event = e.getTypeAs(EnablerEvent.class);
        if (event != null)
        {
            switch (event)
            {
                case CHECK_NEXT_ENABLER_STATE:
                    updateEnablerState();
                    return true;
            }
        }
        return false;
    }

    private void updateEnablerState()
    {
        if (BleManager.get(activity).isAny(BleManagerState.OFF, BleManagerState.TURNING_OFF))
        {
            //STEP 1: If Bluetooth is not enabled, request that it is enabled.
            eventBus.post(EnablerEvent.REQUEST_BLUETOOTH);
        }
        //STEP 2: Location permission is missing. Ask for it if it was never requested or a
        //rationale may be shown; otherwise report that it was denied.
        else if (!Utils.isLocationEnabledForScanning_byRuntimePermissions(activity))
        {
            // A first-time request asks for both the permission and the services when OS location
            // is also off, and for the permission alone otherwise.
            if (!DeltaManager.getInstance().isLocationPermissionRequested())
            {
                if (!Utils.isLocationEnabledForScanning_byOsServices(activity))
                {
                    eventBus.post(EnablerEvent.REQUEST_PERMISSIONS_AND_SERVICES);
                }
                else
                    eventBus.post(EnablerEvent.REQUEST_LOCATION_PERMISSIONS_DIALOG);
            }
            else if (DeltaManager.getInstance().isLocationPermissionRequested() && M_Util.shouldShowRequestPermissionRationale(activity))
            {
                // When a rationale may be shown, the request is posted again with the same choice
                // as a first-time request.
                requestPermissionsOrDialog();
            }
            else if (!Utils.isLocationEnabledForScanning_byOsServices(activity))
            {
                eventBus.post(EnablerEvent.REQUEST_DENIED_LOCATION_PERMISSIONS_AND_SERVICES);
            }
            else
            {
                eventBus.post(EnablerEvent.REQUEST_DENIED_LOCATION_PERMISSIONS);
            }
        }
        //STEP 3: Request Location Services if they are not enabled.
        else if (!Utils.isLocationEnabledForScanning_byOsServices(activity))
        {
            eventBus.post(EnablerEvent.REQUEST_LOCATION_SERVICES_DIALOG);
        }
        else
        {
            //Bluetooth, location permissions and Location Services are all in place,
            //so we can start scanning.
            eventBus.post(EnablerEvent.SCAN_READY);
        }
    }

    /**
     * Makes the same choice as the first-time branch of updateEnablerState: the combined request
     * if OS location is off, the permission dialog otherwise.
     */
    private void requestPermissionsOrDialog()
    {
        if (!Utils.isLocationEnabledForScanning_byOsServices(activity))
        {
            eventBus.post(EnablerEvent.REQUEST_PERMISSIONS_AND_SERVICES);
        }
        else
        {
            eventBus.post(EnablerEvent.REQUEST_LOCATION_PERMISSIONS_DIALOG);
        }
    }
}
