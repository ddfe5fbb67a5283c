/*
 * Runs a leak detector's firmware update as a chain of posted events, all handled in
 * handleEnumEvent: location enabler checks, a BLE scan filtered by the detector's advertising
 * name, a BLE connection and battery check, getting the detector onto the phone's Wi-Fi network,
 * then a Wi-Fi connection over which an image read from the app's assets is downloaded and
 * committed. Most steps end by posting the next DeviceUpdateFlowEvent, so control moves through
 * the handler rather than by direct calls, and each failure posts its own event for the screen to
 * show. The steps share connectedDevice (the BLE link), wifiDevice (the IP link), two 60-second
 * timeout runnables on the main handler, and counters for join polling and download retries. The
 * BLE link is dropped once the download starts, and leaving the screen closes both links and
 * restarts the manager's scanning.
 */
package com.cyritro.deltaleakdetector.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.a.a.activity.BaseActivity;
import com.a.a.event.Event;
import com.a.a.util.Strings;
import com.a.a.util.TaskExecutor;
import com.cyritro.core.signal.GenericResponse;
import com.cyritro.core.signal.Listener;
import com.cyritro.core.signal.NetCommand;
import com.cyritro.core.signal.Packet;
import com.cyritro.core.signal.WifiConfigResponse;
import com.cyritro.core.signal.WifiListener;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.DeltaUuids;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.enabler.BleEnablerController;
import com.cyritro.deltaleakdetector.enabler.EnablerEvent;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.FirmwareCheckActivity;
import com.cyritro.deltaleakdetector.activities.WifiSearchActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.ExecutionEvent;
import com.cyritro.deltaleakdetector.connection.DeviceConnector;
import com.cyritro.deltaleakdetector.connection.IpAddressCallback;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DeviceDiscoveryEvent;
import com.cyritro.deltaleakdetector.events.DeviceUpdateFlowEvent;
import com.cyritro.deltaleakdetector.security.WifiStatusFlag;
import com.cyritro.sweetblue.compat.M_Util;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.DeviceManager;
import com.cyritro.transport.ProximityEvents;
import com.cyritro.transport.ResultCallback;
import com.cyritro.transport.ScanSettings;
import com.cyritro.transport.ConnectAttemptHandler;
import com.cyritro.units.Payload;
import com.cyritro.units.UpdateStage;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.UUID;

import static com.cyritro.transport.ConnectionState.CONNECTED;
import static com.cyritro.transport.ConnectionState.CONNECTING;
import static com.cyritro.transport.ConnectionState.CONNECTING_OVERALL;
import static com.cyritro.transport.ConnectionState.INITIALIZED;

public class FirmwareUpdateController extends BaseScreenModel {

    /**
     * Read from the launching intent; supplies the advertising name for the scan filter and the
     * asset names of the firmware images.
     */
    private LeakDetector leakDetector;
    /**
     * Version the detector reported before this screen, read from the intent; compared with the
     * built-in image's version to choose which image to send, and may be null.
     */
    private String firmwareVersion;
    private Context context;
    private Activity activity;
    /**
     * IP link to the detector, created in CONNECT_WIFI_DEVICE and reused by
     * RECONNECT_TO_IP_ADDRESS; non-null here also makes SCAN_READY reconnect instead of scanning
     * again.
     */
    private DeviceConnection wifiDevice;
    /**
     * BLE link set on discovery; used for the Wi-Fi configuration requests and nulled by
     * releaseConnectedDevice once the download has begun.
     */
    private DeviceConnection connectedDevice;
    /**
     * Kept so that cancelSearchTimeout can remove exactly the runnable that startSearchTimeout
     * posted.
     */
    private Runnable searchTimeoutTask = null;
    private Runnable connectTimeoutTask = null;
    /**
     * Makes the BLE release in the download callback happen once, on the first DOWNLOADING stage,
     * even though that callback fires for every progress value.
     */
    private boolean downloadStarted = false;
    /**
     * Total time spent polling for the join, grown by 3000 per poll; 20 polls reach 60000, and the
     * next unjoined poll reports the timeout.
     */
    private int joinWaitedMillis = 0;
    /**
     * Start times in milliseconds, subtracted from the clock when a connection finishes to log how
     * long it took.
     */
    private double bleStartTime = 0;
    private double wifiStartTime = 0;
    /**
     * Counts download attempts; reset when a configured network is found and increased at the
     * start of each download.
     */
    private int retryCount = 0;
    /**
     * When set before the screen starts, the start-up hook goes straight to the Wi-Fi config check
     * on the current BLE link instead of running the enabler checks.
     */
    private boolean resumeOnStart = false;
    /**
     * Set when the user is sent to a settings screen, so the next start-up hook does not post the
     * enabler check again; cleared after one use.
     */
    private boolean skipEnablerCheck = false;
    private boolean delayScanStart = false;

    /**
     * Requires extras holding the detector and its reported version; the enabler singleton is
     * created here so it exists before the first enabler event is posted.
     */
    public FirmwareUpdateController(BaseActivity activity) {
        super(activity, DeviceUpdateFlowEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.FIRMWARE_UPDATE_SCREEN);
        Bundle bundle = getIntent().getExtras();
        this.leakDetector = bundle.getParcelable("leakDetector");
        this.firmwareVersion = bundle.getString("leakDetectorFwVersion");
        this.context = activity;
        this.activity = activity;
        downloadStarted = false;
        skipEnablerCheck = false;

        // Sets up the enabler that handles the location checks used before scanning
        BleEnablerController.getInstance(activity);
    }

    @Override
    public void unregisterClassListeners() {
        // The superclass work runs first, then this model listens for discovery events, which
        // releaseConnectedDevice removes again once the download begins.
        super.unregisterClassListeners();
        addClassListener(DeviceDiscoveryEvent.class, this);
        // resumeOnStart is copied before it is cleared, so the enabler check below is still
        // skipped on the resuming call.
        boolean resuming = resumeOnStart;
        if (resumeOnStart)
        {
            resumeOnStart = false;
            postEnum(DeviceUpdateFlowEvent.CHECK_WIFI_CONFIG_EXISTS);
        }
        // One of three outcomes: resume at the Wi-Fi check, run the enabler checks, or do nothing
        // after returning from a settings screen.
        if (!skipEnablerCheck && !resuming) postEnum(EnablerEvent.CHECK_NEXT_ENABLER_STATE);
        skipEnablerCheck = false;
    }

    public void setResumeOnStart(boolean resumeOnStart)
    {
        this.resumeOnStart = resumeOnStart;
    }

    @Override
    public boolean isIgnored(Event ev) {
        // The enabler's and the scan's events reach handleEnumEvent here: the framework passes
        // it only this model's own type.
        return ev.getTypeAs(DeviceUpdateFlowEvent.class) == null && handleEnumEvent(ev);
    }

    @Override
    public boolean handleEnumEvent(Event ev) {
        // Handles three event types in turn (enabler, update flow, discovery) and returns false
        // for anything it does not match, so the caller can pass it on.
        EnablerEvent lce = ev.getTypeAs(EnablerEvent.class);
        if(lce != null) {
            switch(lce) {
                case REQUEST_LOCATION_PERMISSIONS:
                    M_Util.requestPermissions(activity, getPermissionRequestCode());
                    return true;
                case MOVE_TO_LOCATION_SERVICES:
                    Intent sIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivityForResult(sIntent, getLocationSourceRequestCode());
                    // Marking the screen inactive keeps timeouts and callbacks that check
                    // screenActive from posting failures while the user is in system settings.
                    screenActive = false;
                    skipEnablerCheck = true;
                    return true;
                case MOVE_TO_LOCATION_PERMISSIONS:
                    Intent aIntent = new Intent();
                    aIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    aIntent.setData(uri);
                    activity.startActivityForResult(aIntent, getAppSettingsRequestCode());
                    screenActive = false;
                    skipEnablerCheck = true;
                    return true;
                case SCAN_READY:
                    // After a Wi-Fi link already exists, as after a return from settings
                    // mid-update, the flow reconnects over IP rather than scanning for the BLE
                    // device again.
                    if (wifiDevice != null)
                    {
                        postEnum(DeviceUpdateFlowEvent.RECONNECT_TO_IP_ADDRESS);
                    } else {
                        postEnum(DeviceUpdateFlowEvent.START_SCANNING);
                    }
                    return true;
            }
        }
        DeviceUpdateFlowEvent flowEvent = ev.getTypeAs(DeviceUpdateFlowEvent.class);
        if (flowEvent != null) {
            switch(flowEvent) {

                case START_SCANNING:
                    startScanning();
                    return true;

                case CHECK_IF_FOUND_DEVICE:
                    // Reached only from the search timeout; failure is reported only if neither
                    // link is connected or connecting, so a device found just before the timeout
                    // fired is not reported as missing.
                    if ((connectedDevice == null || !connectedDevice.hasAnyState(CONNECTED, CONNECTING, CONNECTING_OVERALL)) &&
                        (wifiDevice == null || !wifiDevice.hasAnyState(CONNECTED, CONNECTING, CONNECTING_OVERALL))) {
                        postEnum(DeviceUpdateFlowEvent.FAILED_TO_FIND_DEVICE);
                        Log.e("Firmware Update", "Timed out finding the device");
                    }
                    return true;

                case FAILED_TO_CONNECT_TO_BLE_DEVICE:
                    if (connectedDevice != null) connectedDevice.disconnect();
                    return true;

                case CHECK_WIFI_CONFIG_EXISTS:
                    // An unsuccessful response posts nothing, so the flow stops here; an
                    // unconfigured detector is sent to the Wi-Fi search screen, and a configured
                    // one resets the download retries and joins.
                    connectedDevice.sendDeviceRequest(new WifiListener() {
                        @Override
                        public void handle(WifiConfigResponse response) {
                            if (response.isSuccess())
                            {
                                if (!response.hasAll(WifiStatusFlag.CONFIGURED))
                                {
                                    openWifiSearch(connectedDevice.getIdentifier());
                                } else {
                                    retryCount = 0;
                                    postEnum(DeviceUpdateFlowEvent.PERFORM_NET_JOIN);
                                }
                            }
                        }
                    });
                    return true;

                case CHECK_WIFI_NETWORK_MATCH:
                    // The two arguments come from GET_IP_ADDRESS and are passed on unchanged to
                    // CONNECT_WIFI_DEVICE if the networks match.
                    final InetAddress IP = ev.<InetAddress>getArg(0);
                    final String address = ev.<String>getArg(1);
                    connectedDevice.sendDeviceRequest(new WifiListener() {
                        @Override
                        public void handle(WifiConfigResponse response) {
                            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                            // The phone must be on Wi-Fi; any other or no active network is
                            // reported as NO_INTERNET.
                            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                WifiInfo info = wm.getConnectionInfo();
                                if (info != null && !Strings.isNullOrEmpty(info.getSSID())) {
                                    // Android returns the SSID wrapped in double quotes, so they
                                    // are removed before comparing with the SSID the detector
                                    // reports; for example "Home" becomes Home.
                                    String ssid = info.getSSID().replace("\"", "");
                                    String deviceSSID = response.getSsid();
                                    if (ssid.equals(deviceSSID)) {
                                        postEnum(DeviceUpdateFlowEvent.CONNECT_WIFI_DEVICE, IP, address);
                                    } else {
                                        Log.e("Firmware Update", "The phone's network doesn't match the network on the Leak Detector doesn't match");
                                        postEnum(DeviceUpdateFlowEvent.NETWORK_MISMATCH, deviceSSID);
                                    }
                                } else {
                                    Log.e("Firmware Update", "User has no internet");
                                    postEnum(DeviceUpdateFlowEvent.NO_INTERNET);
                                }
                            } else {
                                Log.e("Firmware Update", "User has no internet");
                                postEnum(DeviceUpdateFlowEvent.NO_INTERNET);
                            }
                        }
                    });
                    return true;

                case PERFORM_NET_JOIN:
                    // The detector answers with a GenericResponse; only success moves on to
                    // polling for the join, and an error code is passed along with the failure
                    // event.
                    NetCommand cmd = new NetCommand((byte) 1);
                    connectedDevice.sendPacket(cmd, new Listener() {
                        @Override
                        public void handle(Payload pPayload) {
                            onGenericResponse((GenericResponse) pPayload);
                        }

                        public void onGenericResponse(GenericResponse response) {
                            if (response.isSuccess()) {
                                postEnum(DeviceUpdateFlowEvent.WAIT_FOR_JOINED);
                            } else {
                                postEnum(DeviceUpdateFlowEvent.FAILED_TO_JOIN_NETWORK, response.getErrorCode());
                                Log.e("Firmware Update", response.getErrorCode().toString());
                            }
                        }
                    });
                    return true;

                case WAIT_FOR_JOINED:
                    connectedDevice.sendDeviceRequest(new WifiListener() {
                        @Override
                        public void handle(WifiConfigResponse response) {
                            if (response.isSuccess())
                            {
                                // Needs CONFIGURED, JOINED and LINKUP all set; nothing is posted
                                // once the screen is inactive, which ends the polling loop.
                                if (screenActive && response.hasAll(WifiStatusFlag.CONFIGURED, WifiStatusFlag.JOINED, WifiStatusFlag.LINKUP)) {
                                    int rssi = RssiAverager.rssiToPercent(response.getCapabilities());
                                    // Signal is converted to a percentage from the response's
                                    // capabilities; below 30 the update stops with the detector
                                    // and percentage attached, while 30 or more continues.
                                    if (rssi < 30) {
                                        postEnum(DeviceUpdateFlowEvent.RSSI_TOO_LOW, leakDetector, rssi);
                                    } else {
                                        postEnum(DeviceUpdateFlowEvent.GET_IP_ADDRESS);
                                    }
                                } else {
                                    if (screenActive) {
                                        if (joinWaitedMillis >= 60000)
                                        {
                                            Log.e("Firmware Update", "Joining the network timed out");
                                            postEnum(DeviceUpdateFlowEvent.JOINING_NETWORK_TIMEOUT);
                                        } else {
                                            joinWaitedMillis += 3000;
                                            // Re-posts the same event with a 3000 ms delay, so the
                                            // poll repeats until the join succeeds, the screen
                                            // closes or 60000 ms have been counted.
                                            Event.Builder b = new Event.Builder(DeviceUpdateFlowEvent.WAIT_FOR_JOINED);
                                            post(b.setTimeout(3000L));
                                        }
                                    }
                                }
                            }
                        }
                    });
                    return true;

                case GET_IP_ADDRESS:
                    Log.d("Firmware Update", "Getting IP Address");
                    DeviceConnector.fetchIpAddress(connectedDevice, new IpAddressCallback() {
                        @Override
                        public void onIpAddress(boolean configured, InetAddress IP, String ssid, String address) {
                            // Discovery callbacks are cleared once the address is known, since the
                            // flow no longer needs scan results for this detector.
                            DeltaManager.getInstance().getBleManager().setDiscoveryListener((DeviceManager.DiscoveryListener) null);
                            DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.WIFI_JOIN));
                            postEnum(DeviceUpdateFlowEvent.CHECK_WIFI_NETWORK_MATCH, IP, address);
                        }
                    });
                    return true;

                case RECONNECT_TO_IP_ADDRESS:
                    Log.e("Firmware Update", "Reconnecting to the wifi device");
                    // Reuses the existing Wi-Fi link and goes on once it is CONNECTED; the logged
                    // time is measured from the wifiStartTime set in CONNECT_WIFI_DEVICE, which
                    // this path does not reset.
                    wifiDevice.connectWithCallbacks(new ProximityEvents() {
                        @Override
                        public void handle(ProximityEvent event) {
                            if (event.isInState(CONNECTED)) {
                                double transferTime = System.currentTimeMillis() - wifiStartTime;
                                DeltaManager.getInstance().getCloudRepository().logEvent(new ExecutionEvent(ExecutionEvent.ConnectionType.WIFI_CONNECT, transferTime));
                                postEnum(DeviceUpdateFlowEvent.DOWNLOAD_FIRMWARE_TO_DEVICE);
                            }
                        }
                    }, new ConnectAttemptHandler() {
                        @Override
                        public void handle(StateEntry entry) {
                            // A connect attempt refused because one is already running or done is
                            // not treated as a failure.
                            if (entry != null && entry.getResult() != FailReason.ALREADY_CONNECTING_OR_CONNECTED) {
                                postEnum(DeviceUpdateFlowEvent.FAILED_TO_CONNECT_TO_WIFI_DEVICE);
                            }
                        }
                    });
                    return true;

                case CONNECT_WIFI_DEVICE:
                    // The second argument is the address string from CHECK_WIFI_NETWORK_MATCH,
                    // passed with the BLE identifier and IP to create the Wi-Fi link.
                    final InetAddress IPaddy = ev.getArg(0);
                    final String PSK = ev.<String>getArg(1);
                    DeviceManager deviceManager = DeltaManager.getInstance().getBleManager();
                    wifiDevice = deviceManager.discoverWifi(connectedDevice.getIdentifier(), IPaddy, PSK);
                    wifiStartTime = System.currentTimeMillis();
                    wifiDevice.connectWithCallbacks(new ProximityEvents() {
                        @Override
                        public void handle(ProximityEvent event) {
                            // This first connection waits for INITIALIZED before downloading,
                            // unlike the reconnect path, which waits only for CONNECTED.
                            if (event.isInState(INITIALIZED)) {
                                double transferTime = System.currentTimeMillis() - wifiStartTime;
                                DeltaManager.getInstance().getCloudRepository().logEvent(new ExecutionEvent(ExecutionEvent.ConnectionType.WIFI_CONNECT, transferTime));
                                postEnum(DeviceUpdateFlowEvent.DOWNLOAD_FIRMWARE_TO_DEVICE);
                            }
                        }
                    }, new ConnectAttemptHandler() {
                        @Override
                        public void handle(StateEntry entry) {
                            // The failure event is posted only while the screen is active, but the
                            // status is logged either way.
                            if (screenActive && entry != null) {postEnum(DeviceUpdateFlowEvent.FAILED_TO_CONNECT_TO_WIFI_DEVICE, entry.getResult());}
                            if (entry != null) if (entry.getStatus() != null) Log.e("Firmware Update", entry.getStatus().toString());
                        }
                    });
                    return true;

                case DOWNLOAD_FIRMWARE_TO_DEVICE:
                    // Incremented before sending, so the first attempt runs with 1; errors retry
                    // while the count is below 3, giving at most three download attempts per join.
                    retryCount++;
                    String url = leakDetector.getFirmwareFile();
                    try {
                        // If the detector already runs the same version as the built-in image, the
                        // alternate image is sent instead; for example, device 1.2.3 and built-in
                        // file version 1.2.3 pick the alternate. Any parse error leaves the
                        // built-in file chosen.
                        if (firmwareVersion != null && leakDetector.getFirmwareFileOtatest() != null) {
                            int deviceV[] = AppUtils.parseVersion(firmwareVersion);
                            int appBuiltInV[] = AppUtils.parseVersion(url);
                            if (Arrays.equals(deviceV, appBuiltInV)) {
                                url = leakDetector.getFirmwareFileOtatest();
                            }
                        }
                    } catch (Exception ignored) {}
                    byte[] firmware = AppUtils.readAssetBytes(context, url);
                    // The version sent with the image comes from the app's string resource, not
                    // from the file that was chosen. Each part is cast to a byte, so "1.2.3" gives
                    // 1, 2, 3; OtaDownloadStartCommand reads the bytes unsigned.
                    int newVers[] = AppUtils.parseVersion(getActivity().getString(R.string.firmware_version));
                    byte major = (byte) newVers[0];
                    byte minor = (byte) newVers[1];
                    byte patch = (byte) newVers[2];
                    wifiDevice.startOta(firmware, major, minor, patch, new ResultCallback() {
                        @Override
                        public void onValue(UpdateStage stage, int progress) {
                            // The BLE link is released only after the Wi-Fi download is under way,
                            // so a failure before that point still has the BLE link to fall back
                            // on.
                            if (stage == UpdateStage.DOWNLOADING && !downloadStarted) {
                                releaseConnectedDevice();
                                downloadStarted = true;
                            }
                            // Download progress is halved so it fills 0 to 50 on the bar; the
                            // install wait below fills 50 to 100.
                            postEnum(DeviceUpdateFlowEvent.DOWNLOAD_PROGRESS, progress / 2);
                        }

                        @Override
                        public void onComplete() {
                            // Both are posted together: the progress timer runs on its own while
                            // the commit proceeds, and FINISHED_UPDATE comes from the timer, not
                            // from the commit's completion.
                            postEnum(DeviceUpdateFlowEvent.BEGIN_BUSY_WAITING, 50);
                            postEnum(DeviceUpdateFlowEvent.COMMIT_FIRMWARE_TO_DEVICE);
                        }

                        @Override
                        public void onError(Packet.ErrorCode status) {
                            // Retries go through RECONNECT_TO_IP_ADDRESS, which ends in a new
                            // download and so counts another attempt.
                            if (retryCount < 3) {
                                postEnum(DeviceUpdateFlowEvent.RECONNECT_TO_IP_ADDRESS);
                            } else {
                                Log.e("Firmware Update", "Failed to download firmware with error "+status.toString());
                                postEnum(DeviceUpdateFlowEvent.FAILED_TO_DOWNLOAD_FIRMWARE);
                                finishWifiConnection(false);
                            }
                        }
                    });
                    return true;

                case COMMIT_FIRMWARE_TO_DEVICE:
                    // Commit progress values are ignored; completion closes the Wi-Fi link as a
                    // success, and errors share the download's retry count.
                    wifiDevice.resumeOta(new ResultCallback() {
                        @Override
                        public void onValue(UpdateStage stage, int progress) {

                        }

                        @Override
                        public void onComplete() {
                            finishWifiConnection(true);
                        }

                        @Override
                        public void onError(Packet.ErrorCode status) {
                            // This path does not increment retryCount itself; the reconnect leads
                            // to a new download, which does.
                            if (retryCount < 3) {
                                postEnum(DeviceUpdateFlowEvent.RECONNECT_TO_IP_ADDRESS);
                            } else {
                                postEnum(DeviceUpdateFlowEvent.FAILED_TO_COMMIT_FIRMWARE);
                                Log.e("Firmware Update", status.toString());
                                finishWifiConnection(false);
                            }
                        }
                    }, false);
                    return true;

                case BEGIN_BUSY_WAITING:
                    // Steps by 1 every 2400 ms from the starting value; starting at 50, reaching
                    // 100 takes 50 steps, 120000 ms, and then posts FINISHED_UPDATE.
                    int progressPercent = (Integer) ev.getArg(0);
                    if (progressPercent == 100)
                    {
                        postEnum(DeviceUpdateFlowEvent.INSTALL_PROGRESS, progressPercent);
                        postEnum(DeviceUpdateFlowEvent.FINISHED_UPDATE);
                    } else {
                        postEnum(DeviceUpdateFlowEvent.INSTALL_PROGRESS, progressPercent);
                        progressPercent++;
                        Event.Builder b = new Event.Builder(DeviceUpdateFlowEvent.BEGIN_BUSY_WAITING, progressPercent);
                        post(b.setTimeout(2400L));
                    }
                    return true;

                case GO_TO_HOME_DASHBOARD:
                    // Both links are closed and scanning restarted before the dashboard is opened,
                    // so no update callbacks run after the screen is left.
                    shutdownAndGoHome();
                    startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    return true;

                case GOTO_GET_STARTED_SCREEN:
                    startActivityWithFlags(FirmwareCheckActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    return true;
            }
        }
        // Discovery events arrive only while the listener added in the start-up hook is
        // registered.
        DeviceDiscoveryEvent devEv = ev.getTypeAs(DeviceDiscoveryEvent.class);
        if (devEv != null) {
            switch (devEv) {
                // The search timeout is cancelled first so it cannot report a failure after the
                // device was found. If the device is already connected, connecting or initialized,
                // only the reference is kept and no second connect is started. A device the
                // transport already knew, as after an earlier try, comes as DEVICE_REDISCOVERED.
                case DEVICE_REDISCOVERED:
                case DEVICE_DISCOVERED:
                    cancelSearchTimeout();
                    connectedDevice = ev.<DeviceConnection>getArg(0);
                    if (connectedDevice.hasAnyState(CONNECTED, CONNECTING, CONNECTING_OVERALL, INITIALIZED)) {
                        return true;
                    }
                    Log.e("Firmware Update", "Found the device we were looking for: "+connectedDevice.getLabel());
                    postEnum(DeviceUpdateFlowEvent.CONNECTING_TO_DEVICE);
                    // Scanning stops before connecting so the scan does not keep reporting the
                    // same detector during the connection.
                    DeltaManager.getInstance().getBleManager().stopScanning();
                    bleStartTime = System.currentTimeMillis();
                    DeltaManager manager = DeltaManager.getInstance();
                    // A stored pairing for this detector is cleared before connecting, so the
                    // connection pairs afresh.
                    if (manager.hasPairingId(connectedDevice.getIdentifier())) {
                        manager.getBleManager().clearPairingKey(connectedDevice.getIdentifier());
                        manager.removePairingId(connectedDevice.getIdentifier());
                    }
                    connectedDevice.connectWithCallbacks(new ProximityEvents() {
                        @Override
                        public void handle(ProximityEvent event) {
                            if (event.isInState(INITIALIZED)) {
                                cancelConnectTimeout();
                                // Reads the version string from a descriptor on the BLE link; when
                                // compareVersions of "1.0.16" against it is zero or less, a
                                // pairing id is stored for the detector.
                                int compare = AppUtils.compareVersions("1.0.16", connectedDevice.findCharacteristic(connectedDevice.getSequence(), DeltaUuids.DELTA_CHAR_01).findDescriptor(DeltaUuids.DELTA_CHAR_08).getStringValue());
                                if (compare <= 0) DeltaManager.getInstance().addPairingId(connectedDevice.getIdentifier());
                                checkBatteryAndProceed();
                            }
                        }
                    }, new ConnectAttemptHandler() {
                        @Override
                        public void handle(StateEntry entry) {
                            if (entry != null) {
                                // Errors count only while the screen is active;
                                // PAIRING_UNAVAILABLE asks for a device reset, and any other
                                // status is a plain connection failure.
                                if (entry.getStatus() != null && screenActive) {
                                    cancelConnectTimeout();
                                    if (entry.getStatus() == Packet.ErrorCode.PAIRING_UNAVAILABLE)
                                    {
                                        postEnum(DeviceUpdateFlowEvent.DEVICE_RESET_NEEDED);
                                        Log.e("Firmware update", entry.getStatus().toString());
                                    } else {
                                        postEnum(DeviceUpdateFlowEvent.FAILED_TO_CONNECT_TO_BLE_DEVICE);
                                        Log.e("Firmware update", entry.getStatus().toString());
                                    }
                                }
                            }
                        }
                    });
                    // Started after the connect call; the INITIALIZED and failure callbacks cancel
                    // it, otherwise it posts a connection failure after 60000 ms.
                    startConnectTimeout();
                    return true;
            }
        }
        return false;
    }

    /**
     * Passed to requestPermissions in REQUEST_LOCATION_PERMISSIONS; the two codes below go with
     * the settings screens started for result.
     */
    public int getPermissionRequestCode() {
        return 1247;
    }

    public int getAppSettingsRequestCode() {
        return 1528;
    }

    public int getLocationSourceRequestCode() {
        return 1663;
    }

    public void setDelayScanStart(boolean delayScanStart) {
        this.delayScanStart = delayScanStart;
    }

    /**
     * Auto-connect is turned on first. delayScanStart postpones the search by 2000 ms once and is
     * cleared as soon as the delay is scheduled.
     */
    private void startScanning() {
        // Auto-connect is set on every scan start, whether or not the scan is delayed.
        DeltaManager.getInstance().getBleManager().setAutoConnect(true);
        if (delayScanStart) {
            TaskExecutor.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    beginSearch();
                }
            }, 2000);
            delayScanStart = false;
        } else {
            beginSearch();
        }
    }

    /**
     * The search timeout is armed before the scan starts, and both run for 60000 ms.
     */
    private void beginSearch() {
        DeviceManager deviceManager = DeltaManager.getInstance().getBleManager();
        startSearchTimeout();
        configureScanFilter();
        deviceManager.startBleScan(60000L, null, null);
    }

    private void configureScanFilter()
    {
        DeviceManager deviceManager = DeltaManager.getInstance().getBleManager();
        ScanSettings scanSettings = deviceManager.getScanSettings();
        // Matches on advertising name only, with no service UUID; the settings object is changed
        // and written back to the manager.
        ScanSettings.ScanFilter filter = new ScanSettings.ScanFilter((UUID)null, leakDetector.getAdvertisingName());
        scanSettings.filter = filter;
        deviceManager.setScanSettings(scanSettings);
    }

    private void startSearchTimeout() {
        searchTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // The timeout only asks CHECK_IF_FOUND_DEVICE to check; it is silent if the screen
                // has gone inactive.
                if (screenActive)
                {
                    Log.e("Firmware Update", "Timed out when SEARCHING for a device");
                    postEnum(DeviceUpdateFlowEvent.CHECK_IF_FOUND_DEVICE);
                }
            }
        };
        TaskExecutor.getMainHandler().postDelayed(searchTimeoutTask, 60000);
    }

    private void startConnectTimeout() {
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (screenActive) {
                    Log.e("Firmware Update", "Failed to connect to the device in time");
                    postEnum(DeviceUpdateFlowEvent.FAILED_TO_CONNECT_TO_BLE_DEVICE);
                }
            }
        };
        TaskExecutor.getMainHandler().postDelayed(connectTimeoutTask, 60000);
    }


    /**
     * The search screen gets the pairing id and the detector; the fromFirmwareUpdate flag marks
     * that the request came from this flow.
     */
    private void openWifiSearch(String pairingId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromFirmwareUpdate", true);
        bundle.putString("leakDetectorPairingId", pairingId);
        bundle.putParcelable("leakDetector", leakDetector);
        startActivityWithExtrasAndFlags(WifiSearchActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
    }

    private void checkBatteryAndProceed() {
        // Battery is read as a double from a BLE descriptor and truncated to an int; 41 or more
        // continues, while 40 or less stops with NOT_ENOUGH_BATTERY.
        int batteryPercent = (int) connectedDevice.findCharacteristic(connectedDevice.getSequence(), DeltaUuids.OTHER_CHAR_01).findDescriptor(DeltaUuids.OTHER_CHAR_03).getDoubleValue();
        if (batteryPercent > 40) {
            double transferTime = System.currentTimeMillis() - bleStartTime;
            // Logs the time from discovery to a usable BLE connection before moving on to the
            // Wi-Fi checks.
            DeltaManager.getInstance().getCloudRepository().logEvent(new ExecutionEvent(ExecutionEvent.ConnectionType.BLE_CONNECT, transferTime));
            postEnum(DeviceUpdateFlowEvent.CHECK_WIFI_CONFIG_EXISTS);
        } else {
            postEnum(DeviceUpdateFlowEvent.NOT_ENOUGH_BATTERY);
        }
    }

    private void releaseConnectedDevice() {
        // Removing the discovery listener first keeps a later discovery of the same detector from
        // starting a new BLE connection mid-update.
        removeClassListener(DeviceDiscoveryEvent.class, this);
        if (connectedDevice != null) {
            // The state callback is cleared before disconnecting so the disconnect does not run
            // the connect handlers.
            connectedDevice.setStateCallback((ProximityEvents) null);
            connectedDevice.disconnect();
            connectedDevice = null;
        }
    }

    /**
     * On success the app's own firmware version is compared with "1.0.16"; on failure the version
     * the detector reported over Wi-Fi is used. When that comparison is zero or more, the stored
     * pairing is cleared. A missing characteristic or descriptor throws a NullPointerException,
     * which skips the clearing but still closes the link.
     */
    private void finishWifiConnection(boolean success) {
        if (wifiDevice != null) {
            try {
                String wifiVersion = wifiDevice.findCharacteristic(wifiDevice.getSequence(), DeltaUuids.DELTA_CHAR_01).findDescriptor(DeltaUuids.DELTA_CHAR_08).getStringValue();
                String bleVersion = getActivity().getString(R.string.firmware_version);
                if ((success && AppUtils.compareVersions("1.0.16", bleVersion) >= 0) || (!success && AppUtils.compareVersions("1.0.16", wifiVersion) >= 0)) {
                    DeltaManager.getInstance().getBleManager().clearPairingKey(wifiDevice.getIdentifier());
                    DeltaManager.getInstance().removePairingId(wifiDevice.getIdentifier());
                }
            } catch (NullPointerException ignored) {

            }
            closeWifiConnection();
        }
    }

    /**
     * Safe to call more than once: the field is nulled after removal, and a later call does
     * nothing.
     */
    private void cancelSearchTimeout() {
        Handler handler = TaskExecutor.getMainHandler();
        if (searchTimeoutTask != null) {
            handler.removeCallbacks(searchTimeoutTask);
            searchTimeoutTask = null;
        }
    }

    private void cancelConnectTimeout() {
        Handler handler = TaskExecutor.getMainHandler();
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
    }

    /**
     * Needs a non-null wifiDevice; callers check it first, and the field is nulled so
     * finishWifiConnection does nothing on a second call.
     */
    private void closeWifiConnection() {
        wifiDevice.setStateCallback((ProximityEvents) null);
        wifiDevice.disconnect();
        wifiDevice = null;
    }

    /**
     * Order matters: scanning stops before the links close, and the manager's normal scanning and
     * auto-connect resume only after both are released.
     */
    private void shutdownAndGoHome() {
        DeviceManager deviceManager = DeltaManager.getInstance().getBleManager();
        deviceManager.stopScanning();
        releaseConnectedDevice();
        finishWifiConnection(false);
        DeltaManager.getInstance().restartScanning();
        deviceManager.setAutoConnect(true);
    }

    @Override
    public void onBackPressed() {
        // Both timeouts are cancelled before teardown so neither can post a failure after the user
        // has left the screen.
        cancelSearchTimeout();
        cancelConnectTimeout();
        shutdownAndGoHome();
        screenActive = false;
        super.onBackPressed();
        setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
    }
}
