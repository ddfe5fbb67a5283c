/*
 * Runs the WiFi step of leak detector setup over a device connection that is looked up in the BLE
 * manager by the pairing id from the intent. Each time the screen becomes active, it clears the
 * network list and starts a scan, adding named networks to foundNetworks. Choosing a network leads
 * to SET_WIFI_CONFIG, which stops scanning, starts the join, arms a 60-second timeout and moves to
 * the connect screen. joinNetwork's listener reports success or failure as WifiConnectEvents.
 * Cancelling, or a firmware-update result, goes through abortSetup, which sends requests to the
 * device, drops its pairing, disconnects and opens returnActivityClass.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.a.a.event.Event;
import com.a.a.util.Strings;
import com.a.a.util.TaskExecutor;
import com.cyritro.transport.ConnectionState;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.ProximityEvents;
import com.cyritro.deltaleakdetector.security.NetworkEntry;
import com.cyritro.deltaleakdetector.security.WifiSecurity;
import com.cyritro.core.signal.GenericResponse;
import com.cyritro.core.signal.Packet;
import com.cyritro.core.signal.ReadAckResponse;
import com.cyritro.core.signal.ReadListener;
import com.cyritro.core.signal.StatusCallback;
import com.cyritro.deltaleakdetector.DelayedResponder;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.BaseActivity;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSearchActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSetupWifiConnectActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.ExecutionEvent;
import com.cyritro.deltaleakdetector.connection.ConnectListener;
import com.cyritro.deltaleakdetector.connection.DeviceConnector;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.WifiConnectEvent;
import com.cyritro.deltaleakdetector.events.WifiSetupEvent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Model for the WiFi setup screen
 */
public class WifiSetupModel extends BaseScreenModel
{

    /**
     * Networks found by the scan; the ItemMatcher given in the constructor treats two entries as
     * the same network when both are NetworkEntry objects whose getId values compare equal with
     * ==.
     */
    private AdapterBackedList<NetworkEntry> foundNetworks;
    private DeviceConnection deviceConnection;
    /**
     * True from construction until goToWifiConnect, so the first SET_WIFI_CONFIG joins directly
     * and any later one goes through requestWifiConfig first.
     */
    private boolean directConfig;
    /**
     * Set by the join listener and read by the timeout task when it fires; reset to false each
     * time the screen becomes active.
     */
    private AtomicBoolean wifiJoined = new AtomicBoolean(false);
    /**
     * Wall-clock milliseconds when the join attempt began, kept as a double so the elapsed time
     * divides into fractional seconds; set to 0 after a failed step.
     */
    private double setupStartTime = 0;
    private LeakDetector leakDetector = null;
    private Runnable wifiTimeoutTask = null;
    /**
     * Where abortSetup sends the user: DeviceSearchActivity normally, DashboardActivity when the
     * setup started from a firmware update.
     */
    private Class<? extends BaseActivity> returnActivityClass;
    private boolean fromFirmwareUpdate;


    public WifiSetupModel(com.a.a.activity.BaseActivity activity)
    {
        super(activity, WifiSetupEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.WIFI_SEARCH_SCREEN);
        String detectorId = getIntent().getStringExtra("leakDetectorPairingId");
        // This flag changes both the return screen and back handling: back then shows a cancel
        // dialog instead of aborting.
        fromFirmwareUpdate = getIntent().getBooleanExtra("fromFirmwareUpdate", false);
        returnActivityClass = DeviceSearchActivity.class;
        if (fromFirmwareUpdate)
        {
            returnActivityClass = DashboardActivity.class;
        }
        leakDetector = getIntent().getParcelableExtra("leakDetector");
        deviceConnection = DeltaManager.getInstance().getBleManager().getDevice(detectorId);
        foundNetworks = new AdapterBackedList<>(new AdapterBackedList.ItemMatcher()
        {
            @Override
            public boolean matches(Object checkObj, Object newObj)
            {
                return checkObj instanceof NetworkEntry && newObj instanceof NetworkEntry && ((NetworkEntry) checkObj).getId() == ((NetworkEntry) newObj).getId();
            }
        });
        directConfig = true;
    }

    public AdapterBackedList<NetworkEntry> getFoundNetworks()
    {
        return foundNetworks;
    }

    @Override
    public void unregisterClassListeners()
    {
        // The base call runs first, so screenActive is already true when the START_WIFI_SCAN
        // posted below is handled; that handler does nothing while the screen is inactive.
        super.unregisterClassListeners();
        // A timeout left over from an earlier attempt is cancelled and the joined flag is reset,
        // so a new attempt starts clean.
        cancelWifiTimeout();
        wifiJoined.set(false);
        foundNetworks.clear();
        postEnum(WifiSetupEvent.HIDE_WIFI_LIST);
        // The list is hidden now, and a SHOW_WIFI_LIST event built with a 10000 ms timeout is
        // posted to show it again.
        post(new Event.Builder(WifiSetupEvent.SHOW_WIFI_LIST).setTimeout(10000L));
        postEnum(WifiSetupEvent.START_WIFI_SCAN);
    }

    @Override
    public void registerEnumListeners()
    {
        // Stops the scan when the screen goes inactive; this override does not call the base
        // version, so screenActive is left as it was and no EXIT_SCREEN is logged here.
        if (deviceConnection != null)
        {
            deviceConnection.stopWifiScan();
        }
        postEnum(WifiSetupEvent.ENABLE_WIFI_ATTEMPTS);
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        // Every event is handed to the base class's isIgnored handling.
        return super.isIgnored(event);
    }

    @Override
    public boolean isIgnored(Event event)
    {
        WifiSetupEvent e = event.getTypeAs(WifiSetupEvent.class);
        if (e != null)
        {
            switch(e)
            {
                case CANCEL_SETUP:
                    onBackPressed();
                    return true;
                // The selected network arrives as the first argument; for any security other than
                // OPEN nothing is posted here, and the password must come with a later
                // SET_WIFI_CONFIG.
                case REQUEST_PASSWORD:
                {
                    // Stop the wifi scan.
                    deviceConnection.stopWifiScan();

                    // Grab the network that was selected
                    NetworkEntry entry = (NetworkEntry) event.getArg(0);
                    // Open networks are configured right away
                    if (entry.getSecurity() == WifiSecurity.OPEN)
                    {
                        postEnum(WifiSetupEvent.SET_WIFI_CONFIG, entry, "");   // No password for open mode
                    }
                    return true;
                }
                case START_WIFI_SCAN:
                {
                     // Scans run only while this screen is active, which also ends the retry loop
                     // from onError once the screen has handed over.
                     if (screenActive)
                    {
                        if (deviceConnection.hasState(ConnectionState.DISCONNECTED))
                        {
                            postEnum(DisconnectEvent.RECEIVED_DISCONNECT);
                        } else
                        {
                            deviceConnection.startWifiScan(new StatusCallback()
                            {
                                @Override
                                public void onNetworkFound(NetworkEntry networkEntry)
                                {
                                    // Only add the network entry to the list if it has a name.
                                    if (!Strings.isNullOrEmpty(networkEntry.getName()))
                                    {
                                        foundNetworks.addItem(networkEntry);
                                        postEnum(WifiSetupEvent.FOUND_WIFI);
                                    }
                                }

                                @Override
                                public void onError(Packet.ErrorCode errorCode)
                                {
                                    // A scan error restarts the scan through the event bus; this
                                    // repeats until a scan succeeds, the connection drops or the
                                    // screen becomes inactive.
                                    postEnum(WifiSetupEvent.START_WIFI_SCAN);
                                }
                            });
                        }
                    }
                    return true;
                }

                case SET_WIFI_CONFIG:
                {
                    // Further selections are disabled first; ENABLE_WIFI_ATTEMPTS is posted again
                    // only when registerEnumListeners runs.
                    postEnum(WifiSetupEvent.DISABLE_WIFI_ATTEMPTS);
                    NetworkEntry network = (NetworkEntry) event.getArg(0);
                    String password = (String) event.getArg(1);
                    // The clock starts before the connection check and any config request, so the
                    // logged join time includes both.
                    setupStartTime = System.currentTimeMillis();
                    // Make sure we stop scanning for any more networks.
                    deviceConnection.stopWifiScan();
                    // And make sure we're still connected.
                    if (deviceConnection.hasState(ConnectionState.DISCONNECTED))
                    {
                        postEnum(DisconnectEvent.RECEIVED_DISCONNECT);
                        // On a dropped connection the handler returns before arming the timeout or
                        // leaving the screen.
                        return true;
                    }
                    // Are we direct configging, or requesting the config via a packet?
                    if (!directConfig)
                    {
                        requestWifiConfig(network, password);
                    } else
                    {
                        joinNetwork(network, password);
                    }

                    // The timeout is armed after the join starts and before the screen changes;
                    // the join listener cancels it on success or on any failed step.
                    startWifiTimeout();
                    goToWifiConnect(network.getName());
                    return true;
                }
            }
        }
        HomeDataEvent hde = event.getTypeAs(HomeDataEvent.class);
        if (hde != null)
        {
            switch (hde)
            {
                case UPDATE_LEAK_DETECTOR_RESULT:
                    // Outside a firmware update, or once the screen has handed over, the result is
                    // consumed without action.
                    if (screenActive && fromFirmwareUpdate)
                    {
                        abortSetup();
                    }
                    return true;
            }
        }
        DisconnectEvent disconnectEvent = event.getTypeAs(DisconnectEvent.class);
        if (disconnectEvent != null)
        {
            switch (disconnectEvent)
            {
                case POP_BACK_TO_DASH:
                    // Ignored once the screen has handed over to the connect screen.
                    if (screenActive)
                    {
                        if (DeltaManager.getInstance().getDataStore().hasHomes())
                        {
                            startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else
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

    /**
     * Moved to the WifiConnectActivity to be shown to the user.
     *
     * @param wifiSsid The name of the selected WiFi network.
     */
    private void goToWifiConnect(String wifiSsid)
    {
        directConfig = false;
        Bundle extras = new Bundle();
        extras.putString("wifiSsid", wifiSsid);
        extras.putString("leakDetectorPairingId", deviceConnection.getIdentifier());
        extras.putParcelable("leakDetector", leakDetector);
        extras.putBoolean("fromFirmwareUpdate", fromFirmwareUpdate);
        extras.putParcelable("leakDetector", leakDetector);
        startActivityWithExtrasAndFlags(DeviceSetupWifiConnectActivity.class, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
        postEnum(WifiSetupEvent.HIDE_CANCEL_BUTTON);
        // Marking the screen inactive makes this model ignore later scan, home-data and pop-back
        // events until the screen becomes active again.
        screenActive = false;
    }

    private void requestWifiConfig(final NetworkEntry network, final String password)
    {
        // The join starts only once the delayed response arrives, whatever that response contains.
        DelayedResponder.sendWithDelayedResponse(deviceConnection, new DelayedResponder.ResponseCallback()
        {
            @Override
            public void onResponse(GenericResponse response)
            {
                joinNetwork(network, password);
            }
        });
    }

    private void joinNetwork(NetworkEntry network, String password)
    {
        DeviceConnector.connectDevice(deviceConnection, network.getName(), network.getSecurity(), password, false, false, new ConnectListener()
        {
            @Override
            public void onStep(Step step, boolean success)
            {
                // WiFi is connected.
                if (step == Step.JOIN_NETWORK && success == true)
                {
                    // Elapsed seconds since setupStartTime; a start at 1000 ms and a join at 13500
                    // ms gives 12.5.
                    double totalTime = (System.currentTimeMillis() - setupStartTime) / 1000.0;
                    DeltaManager.getInstance().getCloudRepository().logEvent(new ExecutionEvent(ExecutionEvent.ConnectionType.WIFI_CONNECT, totalTime));
                    wifiJoined.set(true);
                    cancelWifiTimeout();
                    postEnum(WifiConnectEvent.CREATE_DETECTOR);
                }
                // Checked separately from the success branch, so a failure at any step, not only
                // JOIN_NETWORK, ends the attempt; successful steps other than JOIN_NETWORK do
                // nothing.
                if (!success)
                {
                    setupStartTime = 0;
                    cancelWifiTimeout();
                    postEnum(WifiConnectEvent.FAILED_TO_CONNECT_WIFI);
                }
            }
        });
    }

    /**
     * Fires once after 60 * 1000 = 60000 ms on the main handler and posts the join result. By then
     * this screen has handed over to the connect screen, whose presenter reports a join that has
     * not completed.
     */
    private void startWifiTimeout()
    {
        // Each call replaces the stored task, and cancelWifiTimeout removes only the task stored
        // last.
        wifiTimeoutTask = new Runnable()
        {
            @Override
            public void run()
            {
                postEnum(WifiConnectEvent.CHECK_WIFI_TIMEOUT, wifiJoined.get());
            }
        };
        Handler handler = TaskExecutor.getMainHandler();
        handler.postDelayed(wifiTimeoutTask, 60 * 1000);
    }

    private void cancelWifiTimeout()
    {
        // Nothing to remove if no timeout was started yet
        Handler handler = TaskExecutor.getMainHandler();
        if (wifiTimeoutTask != null)
        {
            // Removing a task that has already run has no effect, so calling this after the
            // timeout fired is harmless.
            handler.removeCallbacks(wifiTimeoutTask);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back does not use the base behaviour: in the firmware-update flow it asks for
        // confirmation through SHOW_CANCEL_DIALOG, and otherwise it aborts the setup at once.
        if (fromFirmwareUpdate)
        {
            postEnum(WifiSetupEvent.SHOW_CANCEL_DIALOG);
        } else
        {
            abortSetup();
        }
    }

    private void abortSetup()
    {
        // The pending timeout is removed first, so it cannot report a join result after the setup
        // is abandoned.
        Handler h = TaskExecutor.getMainHandler();
        if (wifiTimeoutTask != null)
        {
            h.removeCallbacks(wifiTimeoutTask);
        }
        DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.CANCEL_DEVICE_SETUP));
        // Teardown waits for the delayed response and then for the acknowledgement of the
        // follow-up request, so the screen closes only after the device has answered both.
        DelayedResponder.sendWithDelayedResponse(deviceConnection, new DelayedResponder.ResponseCallback()
        {
            @Override
            public void onResponse(GenericResponse response)
            {
                deviceConnection.sendWithCallback(new ReadListener()
                {
                    /**
                     * Called when the acknowledgement of the request arrives.
                     *
                     * @param result The acknowledgement
                     */
                    @Override
                    public void handle(ReadAckResponse result)
                    {
                        // If the request succeeded, remove the pairing id too.
                        if (result.isSuccess())
                        {
                            DeltaManager.getInstance().removePairingId(deviceConnection.getIdentifier());
                        }
                        // And disconnect
                        deviceConnection.disconnect();
                        // Disconnecting, clearing the callback, stopping the scanner and
                        // re-enabling auto-connect all happen whether or not the acknowledgement
                        // reported success; only the pairing removal depends on it.
                        deviceConnection.setStateCallback((ProximityEvents) null);

                        // Now stop the scanner and turn auto-connect back on.
                        DeltaManager.getInstance().getBleManager().stopScanning();
                        DeltaManager.getInstance().getBleManager().setAutoConnect(true);
                        // Finally, send the user back.
                        finish();
                        // finish runs first, then the return screen is opened with clear-top.
                        startActivityWithFlags(returnActivityClass, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    }
                });
            }
        });
    }

}
