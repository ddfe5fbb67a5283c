package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.a.a.util.TaskExecutor;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DeviceSearchActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSetupBLEConnectingActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.enabler.BleEnablerController;
import com.cyritro.deltaleakdetector.enabler.EnablerEvent;
import com.cyritro.deltaleakdetector.events.DeviceDiscoveryEvent;
import com.cyritro.deltaleakdetector.events.DeviceScanEvent;
import com.cyritro.sweetblue.compat.M_Util;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.DeviceManager;
import com.cyritro.transport.ManagerState;
import com.cyritro.transport.Zone;

/**
 * Device search screen model. It walks the enabler steps, scans for detectors, keeps the
 * discovered list and selects the device automatically when exactly one is found.
 */
public class DeviceSearchModel extends BaseScreenModel
{

    /**
     * These request codes must match the literals used at the startActivityForResult and
     * requestPermissions calls.
     */
    public int getLocationPermissionRequestCode()
    {
        return 1246;
    }

    public int getLocationServicesRequestCode()
    {
        return 1662;
    }

    public int getLocationPermissionSettingsCode()
    {
        return 1529;
    }

    /**
     * Set when the user is sent to system settings. The next unregisterClassListeners skips the
     * enabler check once and clears it.
     */
    private boolean     awaitingSettingsReturn    = false;

    /**
     * When set, the next startScanning waits before scanning and clears it.
     */
    private boolean     restartScanPending        = false;

    private Runnable    scanTimeoutTask           = null;                        // Made
                                                                                // it
                                                                                // a
                                                                                // field
                                                                                // so
                                                                                // it
                                                                                // can
                                                                                // be
                                                                                // cancelled
                                                                                // when
                                                                                // it's
                                                                                // no
                                                                                // longer
                                                                                // needed.

    private boolean     deviceFound               = false;

    private AdapterBackedList deviceList;

    private DeviceSearchActivity activity;

    public DeviceSearchModel(BaseActivity activity)
    {
        super(activity, DeviceScanEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.DEVICE_SEARCH_SCREEN);
        screenActive = true;
        this.activity = (DeviceSearchActivity) activity;

        awaitingSettingsReturn = false;
        deviceFound = false;

        // Two entries match only when both are DeviceConnection with equal identifiers. Any other
        // object never matches.
        deviceList = new AdapterBackedList<>(new AdapterBackedList.ItemMatcher()
        {
            @Override
            public boolean matches(Object o, Object o2)
            {
                boolean matches = false;
                if (o instanceof DeviceConnection && o2 instanceof DeviceConnection)
                    matches = ((DeviceConnection) o).getIdentifier().equals(((DeviceConnection) o2).getIdentifier());
                return matches;
            }
        });

        BleEnablerController.getInstance(activity);

    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();

        // Resets the search state, so the next visit starts with no found devices and an active
        // screen.
        deviceFound = false;
        screenActive = true;

        deviceList.clear();

        DeltaManager.getInstance().getBleManager().disconnectAll();
        DeltaManager.getInstance().getBleManager().setAutoConnect(true);

        postEnum(DeviceScanEvent.CLEAR_LIST);

        /*
         * Skip the enabler check when coming back from the settings screens.
         */
        if (!awaitingSettingsReturn)
            postEnum(EnablerEvent.CHECK_NEXT_ENABLER_STATE);
        // Cleared after the check, so only one return from settings is skipped.
        awaitingSettingsReturn = false;
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }

    @Override @SuppressWarnings("unchecked")
    public boolean isIgnored(Event primaryEvent)
    {
        /*
         * DeviceScanEvent.
         */

        final DeviceScanEvent deviceScanEvent = primaryEvent.getTypeAs(DeviceScanEvent.class);
        if (deviceScanEvent != null)
        {

            switch (deviceScanEvent)
            {
            /*
             * START_SCANNING. Stop any running scan and scan again for one
             * minute, arming the scan timeout.
             */
            case START_SCANNING:
                startScanning();
                return true;

            /*
             * CHECK_FOR_FOUND_DEVICE. Stop scanning. If nothing was found in
             * the DEVICE_DISCOVERED case of DeviceDiscoveryEvent, prompt the
             * retry dialog.
             */
            case CHECK_FOR_FOUND_DEVICE:
                stopScanning();
                
                // deviceFound is reset only in the constructor and unregisterClassListeners, not
                // on retry. A device seen in an earlier scan therefore still suppresses the retry
                // prompt while it stays in the list.
                if (!deviceFound || deviceList.size() == 0)
                {
                    // Track when we have nothing to reveal to the user.
                    AnalyticsScreenEvent dismissScreenEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.DEVICE_SEARCH_TIMEOUT);
                    DeltaManager.getInstance().getCloudRepository().logEvent(dismissScreenEvent);
                    
                    postEnum(DeviceScanEvent.PROMPT_RETRY);
                }
                return true;

            /*
             * RETRY_SCAN Re - scan. When the user hits retry, start over.
             */
            case RETRY_SCAN:
                postEnum(DeviceScanEvent.START_SCANNING);
                return true;

            /*
             * DEVICE_SELECTED Stop scanning, push UI forward with the
             * device's identifier and cancel the scan timeout.
             */
            case DEVICE_SELECTED:
                stopScanning();

                DeviceConnection selected = (DeviceConnection) primaryEvent.getArg(0);

                Bundle b = new Bundle();
                b.putString("leakDetectorPairingId", selected.getIdentifier());
                startActivityWithExtrasAndFlags(DeviceSetupBLEConnectingActivity.class, b, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);

                // Cancelled after stopScanning, so no DONE_WAITING follows the selection.
                cancelScanTimeout();
                return true;

            case ATTEMPT_AUTO_CONNECT:
                // Automatic connect. For Delta, we only connect when only one
                // device is in the list.
                DeviceConnection single = (DeviceConnection) primaryEvent.getArg(0);
                // The list size is read when this event is handled, not when it was posted.
                // Devices added in between turn auto-connect into showing the list, and an empty
                // list means every device was undiscovered meanwhile.
                if (deviceList.size() == 1)
                {
                    postEnum(DeviceScanEvent.DEVICE_SELECTED, single);
                }
                else if (deviceList.size() > 1)
                {
                    // Tracked every time more than one is found.
                    postEnum(DeviceScanEvent.SHOW_DEVICE_LIST);
                    
                    // Track entry into the device advertising screen
                    AnalyticsScreenEvent entranceEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.ADVERTISING_LIST_SCREEN);
                    DeltaManager.getInstance().getCloudRepository().logEvent(entranceEvent);
                }
                else
                {
                    // Dismiss screen if its active but no longer needed
                    postEnum(DeviceScanEvent.HIDE_DEVICE_LIST);
                    
                    // Track exit from the device advertising screen
                    AnalyticsScreenEvent exitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.ADVERTISING_LIST_SCREEN);
                    DeltaManager.getInstance().getCloudRepository().logEvent(exitEvent);
                    
                    AnalyticsScreenEvent returnToAdvertising = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.DEVICE_SEARCH_SCREEN);
                    DeltaManager.getInstance().getCloudRepository().logEvent(returnToAdvertising);
                }

                return true;
            default:
                break;
            }
        }

        /*
         * EnablerEvent.
         */
        final EnablerEvent enablerEvent = primaryEvent.getTypeAs(EnablerEvent.class);
        if (enablerEvent != null)
        {
            switch (enablerEvent)
            {

            /*
             * MOVE_TO_LOCATION_SERVICES Move to settings menu, set
             * awaitingSettingsReturn flag so the enabler check is skipped
             * when the user returns.
             */
            case MOVE_TO_LOCATION_SERVICES:
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // 1662 must stay equal to getLocationServicesRequestCode.
                activity.startActivityForResult(intent, 1662);
                // With screenActive false, pending timeout and zone callbacks ignore this scan
                // while settings are open.
                screenActive = false;
                awaitingSettingsReturn = true;
                return true;

            /*
             * MOVE_TO_LOCATION_PERMISSIONS Move to settings menu, set
             * awaitingSettingsReturn flag so the enabler check is skipped
             * when the user returns.
             */
            case MOVE_TO_LOCATION_PERMISSIONS:
                Intent appDetails = new Intent();
                appDetails.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" URI selects this app's own details page.
                appDetails.setData(Uri.fromParts("package", activity.getPackageName(), null));

                // 1529 must stay equal to getLocationPermissionSettingsCode.
                activity.startActivityForResult(appDetails, 1529);
                screenActive = false;
                awaitingSettingsReturn = true;
                return true;

            /*
             * REQUEST_LOCATION_PERMISSIONS Call the Android API to request
             * location permissions
             */
            case REQUEST_LOCATION_PERMISSIONS:
                // 1246 must stay equal to getLocationPermissionRequestCode.
                M_Util.requestPermissions(activity, 1246);
                return true;
            /*
             * SCAN_READY. Start scanning.
             */
            case SCAN_READY:
                postEnum(DeviceScanEvent.START_SCANNING);
                return true;

            default:
                break;
            }
        }

        final DeviceDiscoveryEvent discoveryEvent = primaryEvent.getTypeAs(DeviceDiscoveryEvent.class);
        if (discoveryEvent != null)
        {
            switch (discoveryEvent)
            {
            case DEVICE_REDISCOVERED:
            case DEVICE_DISCOVERED:
                // Set for rediscovered devices too, even ones already in the list.
                deviceFound = true;

                DeviceConnection conn = (DeviceConnection) primaryEvent.getArg(0);
                if (!deviceList.contains(conn))
                {
                    deviceList.addItem(conn);

                    // Only the first device added posts ATTEMPT_AUTO_CONNECT. Later additions are
                    // accounted for when that handler sees a size above one.
                    if (deviceList.size() == 1)
                    {
                        post(new Event.Builder(DeviceScanEvent.ATTEMPT_AUTO_CONNECT, conn).setTimeout(3000L));
                    }
                }
                return true;
            case DEVICE_UNDISCOVERED:
                // May empty the list, in which case a pending ATTEMPT_AUTO_CONNECT takes the
                // hide-list branch.
                deviceList.removeItem(primaryEvent.getArg(0));
                return true;
            default:
                break;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Stops the scan and its zone before disconnecting, then restores auto-connect as
        // unregisterClassListeners does.
        stopScanning();

        DeviceManager bleManager = DeltaManager.getInstance().getBleManager();

        bleManager.disconnectAll();
        bleManager.setAutoConnect(true);

        super.onBackPressed();
    }

    @Override
    public void registerEnumListeners()
    {
        // Mark the screen inactive so pending scan callbacks are ignored.
        screenActive = false;

        cancelScanTimeout();
        super.registerEnumListeners();
    }

    public void setRestartScanPending(boolean pending)
    {
        restartScanPending = pending;
    }

    /**
     * Starts scanning, after a short delay if a restart is pending.
     */
    private void startScanning()
    {
        DeviceManager bleManager = DeltaManager.getInstance().getBleManager();
        
        // Stop any scan that is already running, its zone first, so a restart is not taken for
        // the end of a scan that found nothing.
        if (bleManager.isStateSet(ManagerState.SCANNING_BLE)) {
            stopScanning();
        }

        // Auto-connect stays off while this screen scans. Leaving through unregisterClassListeners
        // or back turns it on again.
        bleManager.setAutoConnect(false);

        if (restartScanPending)
        {
            Handler mainHandler = TaskExecutor.getMainHandler();
            // Waits 2000 ms before scanning. The flag is cleared at once, so one
            // setRestartScanPending(true) delays only the next start.
            mainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scanForDevices();
                }
            }, 2000L);
            restartScanPending = false;
        }
        else
        {
            scanForDevices();
        }
    }

    private void scanForDevices()
    {
        DeviceManager bleManager = DeltaManager.getInstance().getBleManager();

        // Arm the scan timeout, which checks at the end of a scan if the scan
        // has results.
        armScanTimeout();

        // Runs only after armScanTimeout, so the zone already watches for this scan's end.
        DeltaManager.getInstance().restartScanning();
        bleManager.startBleScan(60000L, null, null);
    }

    private void armScanTimeout()
    {
        final DeviceManager bleManager = DeltaManager.getInstance().getBleManager();

        // Arm the scan timeout.
        scanTimeoutTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (screenActive)
                {
                    postEnum(DeviceScanEvent.DONE_WAITING);
                }
            }
        };
        final Handler handler = TaskExecutor.getMainHandler();
        // The 3000 ms task fires early in the 60 s scan and only posts DONE_WAITING while the
        // screen is active. A scan that ends sooner removes it in the zone below.
        handler.postDelayed(scanTimeoutTask, 3000L);

        // Listen for the end of the scan, to compute if results came back and
        // prompt user for retry.
        Zone bleScanZone = new Zone()
        {
            @Override
            public void handle(Zone.ZoneState manager_STATE_SCANNING_BLE)
            {
                // Acts only when the manager leaves SCANNING_BLE while the screen is active. It
                // then removes itself, so one scan yields one CHECK_FOR_FOUND_DEVICE.
                if (screenActive && manager_STATE_SCANNING_BLE.falls(ManagerState.SCANNING_BLE))
                {
                    handler.removeCallbacks(scanTimeoutTask);

                    // Remove Zone listener.
                    bleManager.setZone(null);

                    // Check if anything was found, prompt the retry dialog if
                    // not.
                    postEnum(DeviceScanEvent.CHECK_FOR_FOUND_DEVICE);
                }
            }
        };
        // Only one zone is set at a time. stopScanning and the zone itself clear it with null.
        bleManager.setZone(bleScanZone);
    }

    private void cancelScanTimeout()
    {
        final Handler handler = TaskExecutor.getMainHandler();
        if (scanTimeoutTask != null) handler.removeCallbacks(scanTimeoutTask);
    }

    public AdapterBackedList getDeviceList()
    {
        return deviceList;
    }

    private void stopScanning()
    {
        // Remove ZoneListener that waits until scan is done to compute
        // results.
        DeviceManager bleManager = DeltaManager.getInstance().getBleManager();
        // The zone is cleared before stopScanning, so the scan ending here does not trigger the zone
        // and post CHECK_FOR_FOUND_DEVICE.
        bleManager.setZone(null);
        bleManager.stopScanning();
    }
}
