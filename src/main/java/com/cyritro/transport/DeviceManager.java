/*
 * Serves as the single entry point of the transport layer: one instance, built from the first
 * Context given, owns the device tracker, discovery handler, pairing key store, logger, state
 * flags and a worker thread. A tick posted to the worker every intervalMs advances the tracker and
 * the discovery timeout, then schedules the next one. BLE scans raise SCANNING_BLE and run through
 * the discovery handler, and onScanTimeout restarts them until the retry count is used up.
 * Listener events go through the main-thread poster, while controller readiness and ticks run on
 * the worker.
 */
package com.cyritro.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyritro.enc.EncryptUtil;
import com.cyritro.iot.ControllerDevice;
import com.cyritro.iot.IotCore;
import com.cyritro.iot.IotDevice;
import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.annotations.Immutable;
import com.cyritro.sweetblue.annotations.Nullable;
import com.cyritro.units.Bitmask;
import com.cyritro.units.Format;
import com.cyritro.units.PayloadHandler;
import com.cyritro.units.Payload;
import com.cyritro.units.Percent;

import java.net.InetAddress;
import java.util.UUID;

public final class DeviceManager {

    /**
     * Receives an error code and message each time notifyError runs, delivered through the
     * main-thread poster.
     */
    public interface ErrorListener extends PayloadHandler<ErrorListener.ErrorEvent> {

        final class ErrorEvent extends Payload {

            private final ErrorCode error;
            private final String message;

            ErrorEvent(ErrorCode error, String message) {
                this.error = error;
                this.message = message;
            }

            @Override
            public final String toString() {
                return Format.dump(getClass(), "Error: ", error, " Message: ", message);
            }
        }
    }


    public interface DiscoveryListener extends PayloadHandler<DiscoveryListener.DiscoveryEvent> {

        enum DiscoveryState {
            DISCOVERED,
            REDISCOVERED,
            UNDISCOVERED,
            NOT_FOUND
        }

        /**
         * Events carry a device connection and its discovery state. getRssi and getRssiPercent
         * read the device when they are called, not when the event was made.
         */
        @Immutable
        final class DiscoveryEvent extends Payload {
            private final DeviceConnection device;
            private final DiscoveryState state;

            DiscoveryEvent(DeviceConnection device, DiscoveryState state) {
                this.device = device;
                this.state = state;
            }

            public final DeviceConnection getDevice() { return device; }

            public final DiscoveryState getState() { return state; }

            public final int getRssi() { return getDevice().getRssi(); }

            public final Percent getRssiPercent() { return getDevice().getTransportInfo(); }

            public final boolean isState(DiscoveryState state) { return state == getState(); }

            @Override
            public final String toString() {
                return Format.dump(getClass(), "device", getDevice(), "lifeCycle", getState(), "rssi", getRssi(), "rssi_percent", getRssiPercent());
            }
        }
    }


    /**
     * Set by the first getInstance call that has a Context; the no-argument getInstance returns
     * null until then.
     */
    private static DeviceManager instance = null;

    private final FlagSet flags;
    private final Context context;
    private final DeviceTracker deviceTracker;
    private final DiscoveryHandler discoveryHandler;
    private final Logger logger;
    private final WifiDeviceManager wifiDeviceManager;
    private final WorkerThread worker;
    private final PairingKeyStore pairingKeyStore;
    private final IotCore iotCore;

    private Zone zone;
    private DeviceConnection.TransportChangeListener transportListener;
    private ProximityEvents proximityEvents;
    private ErrorListener errorListener;
    private IotDevice.ReadyListener readyListener;
    private ControllerDevice controller;
    private Platform platform;
    private final MainThreadPoster mainThread;
    private Task task;
    private long intervalMs;
    private int scanRetries;
    private Long scanTime;

    public static DeviceManager getInstance() {
        return instance;
    }

    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            // A Platform with its field defaults is used here, and a later call to this overload
            // keeps whatever platform the instance already has.
            instance = new DeviceManager(context, new Platform());
        }
        return instance;
    }

    public static DeviceManager getInstance(Context context, Platform platform) {
        if (instance == null) {
            instance = new DeviceManager(context, platform);
        } else {
            // An existing instance keeps its Context and components; only the platform is swapped
            // and reapplied, so fields read only in the constructor, such as useMainThread and
            // iotConfig, keep their first values.
            instance.setPlatform(platform);
        }
        return instance;
    }

    private DeviceManager(Context context, Platform platform) {
        // Keeping the application context stops this long-lived singleton from holding a
        // shorter-lived Context such as an Activity.
        this.context = context.getApplicationContext();
        this.platform = platform;
        // useMainThread is read only here, so a platform set later through setPlatform cannot
        // change the poster's setting.
        this.mainThread = new MainThreadPoster(this.platform.useMainThread);
        this.worker = new WorkerThread("GoIPManager Update Thread");
        this.pairingKeyStore = new PairingKeyStore(context);
        this.deviceTracker = new DeviceTracker(this);
        this.discoveryHandler = new DiscoveryHandler(this);
        this.logger = new Logger(this);
        this.wifiDeviceManager = WifiDeviceManager.getInstance(context.getApplicationContext());
        this.iotCore = IotCore.initialize(context, platform.iotConfig);
        this.flags = new FlagSet(this);
        // Runs after every component exists, because it may add a flag to flags and edits
        // iotCore's config. It also sets intervalMs, which scheduleTick reads next; scheduling
        // first would post the first tick with intervalMs still 0.
        applyPlatform();
        scheduleTick();
    }

    private void applyPlatform() {
        // A null tickInterval falls back to 25 ms, and the same period drives both the socket
        // ticker and this manager's tick loop.
        intervalMs = platform.tickInterval == null ? 25L: platform.tickInterval.getMillis();
        SocketTicker.getInstance().setInterval(intervalMs);
        // Tracing needs IoT enabled; then iotOverride decides if it is set, otherwise
        // loggingEnabled does. Example: iotEnabled true, iotOverride false and loggingEnabled true
        // give false.
        boolean iotDebugging = platform.iotEnabled && (platform.iotOverride != null ? platform.iotOverride : platform.loggingEnabled);
        iotCore.getConfig().trace = iotDebugging;
        if (!platform.iotEnabled) {
            addStates(ManagerState.IOT_NOT_AVAILABLE);
        }
        wifiDeviceManager.setBackend(platform.backend);
        BleManager.get(context, platform.deviceConfig);
        // A null encryptionLogging follows loggingEnabled.
        EncryptUtil.setLoggingEnabled(platform.encryptionLogging == null ? platform.loggingEnabled : platform.encryptionLogging);
    }

    public final Platform getPlatform() {
        return platform;
    }

    public final Platform.PeripheralFilter getScanFilter() {
        // A filter passed to startBleScan takes precedence; when that scan had none, the
        // platform's peripheralFilter applies.
        return discoveryHandler.filter != null ? discoveryHandler.filter : platform.peripheralFilter;
    }

    public final IotCore getIotCore() {
        return iotCore;
    }

    public final BleManager getBleManager() {
        return getBleManagerInstance();
    }

    public final Logger getLogger() {
        return logger;
    }

    public final void setZone(Zone zone) {
        this.zone = zone;
    }

    public final void setDiscoveryListener(@Nullable(Nullable.Prevalence.NORMAL) DiscoveryListener listener) {
        discoveryHandler.setDiscoveryListener(listener);
    }

    public final void setPlatform(Platform platform) {
        this.platform = platform;
        applyPlatform();
    }

    public final boolean startBleScan() {
        return startBleScan((DiscoveryListener)null);
    }

    public final boolean startBleScan(DiscoveryListener discoveryListener) {
        return startBleScan(null, discoveryListener);
    }

    public final boolean startBleScan(Platform.PeripheralFilter filter, DiscoveryListener discoveryListener) {
        return startBleScan(null, filter, discoveryListener);
    }

    /**
     * Returns false and changes nothing if SCANNING_BLE is already set. Otherwise it stores the
     * filter and duration so retries can reuse them, resets the retry count, raises SCANNING_BLE
     * and returns true. A null scanTime or filter is passed on as it is.
     */
    public final boolean startBleScan(Long scanTime, Platform.PeripheralFilter filter, DiscoveryListener discoveryListener) {
        boolean ret = false;
        if (isStateSet(ManagerState.SCANNING_BLE)) {
            getLogger().debug("GoIPManager", "Already scanning BLE!");
        } else {
            discoveryHandler.filter = filter;
            this.scanTime = scanTime;
            scanRetries = 0;
            addStates(ManagerState.SCANNING_BLE);
            // Without a listener the handler is asked to resumeScanning; with one, startScanning
            // receives it.
            if (discoveryListener == null) {
                discoveryHandler.resumeScanning(scanTime, TransportType.BLE);
            } else {
                discoveryHandler.startScanning(scanTime, TransportType.BLE, discoveryListener);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * The platform's autoConnect: with autoPair, a Wi-Fi device that comes up unpaired is paired
     * with the IoT relay.
     */
    public final void setAutoConnect(boolean autoConnect) {
        platform.autoConnect = autoConnect;
    }

    public final ScanSettings getScanSettings() {
        return platform.scanConfig;
    }

    /**
     * The settings' filter becomes the platform's scan filter, used by scans started without one.
     */
    public final void setScanSettings(ScanSettings settings) {
        platform.scanConfig = settings;
        platform.peripheralFilter = settings.filter;
    }

    /**
     * A timed scan ran out: it starts again while the scan settings allow retries, else scanning
     * stops.
     */
    final void onScanTimeout() {
        // Example with retryCount 2: the first and second timeouts restart the scan with the saved
        // scanTime, and the third resets the count and stops scanning.
        if (scanRetries < platform.scanConfig.retryCount) {
            scanRetries++;
            discoveryHandler.resumeScanning(scanTime, TransportType.BLE);
        } else {
            scanRetries = 0;
            stopScanning();
        }
    }

    public final void stopScanning() {
        // Acts only when a Wi-Fi or BLE scan is flagged, so calling it while idle leaves the
        // discovery handler untouched. Both scan flags are cleared together.
        if (isAnyStateSet(new ManagerState[]{ManagerState.SCANNING_WIFI, ManagerState.SCANNING_BLE})) {
            discoveryHandler.reset();
            removeStates(ManagerState.SCANNING_BLE, ManagerState.SCANNING_WIFI);
        }
    }

    public final boolean isDeviceTracked(String key) {
        // Treats a device whose isNullDevice is true as untracked; the result of getDevice is
        // dereferenced without a null check.
        return !getDevice(key).isNullDevice();
    }

    public final void clearDevices(boolean force) {
        deviceTracker.clear(force);
    }

    public final DeviceConnection getDevice(String key) {
        return deviceTracker.getByKey(key);
    }

    public final DeviceConnection getDevice(InetAddress address) {
        return deviceTracker.getByInetAddress(address);
    }

    public final String getLocalPairingId() {
        return pairingKeyStore.getLocalPairingId();
    }

    public final void disconnectAll() {
        deviceTracker.disconnectAll();
    }

    public final DeviceConnection discoverDevice(String name, TransportType transport, String key) {
        return deviceTracker.discover(name, transport, key);
    }

    public final DeviceConnection discoverWifi(String name, InetAddress address, String key) {
        return deviceTracker.discoverWifi(name,address,key);
    }

    public final void clearPairingKey(String uuid) {
        pairingKeyStore.clearKeyPair(uuid);
    }

    public final void logError(boolean showOnScreen, String message) {
        getLogger().error("GoIPManager", message);
    }

    public final Context getContext() {
        return this.context;
    }

    public final boolean isStateSet(ManagerState state) {
        return flags.hasFlag(state);
    }

    public final boolean isAnyStateSet(ManagerState... states) {
        return flags.hasAnyFlag(states);
    }

    final DiscoveryHandler getDiscoveryHandler() { return discoveryHandler; }

    final PairingKeyStore getPairingKeyStore() { return pairingKeyStore; }

    final DeviceTracker getDeviceTracker() { return deviceTracker; }

    final DeviceTracker getTracker() {
        return deviceTracker;
    }

    final BleManager getBleManagerInstance() {
        return BleManager.get(context);
    }

    final WifiDeviceManager getWifiDeviceManager() {
        return WifiDeviceManager.getInstance(context);
    }

    final void postToMain(Runnable runnable) {
        mainThread.post(runnable);
    }

    /**
     * The listener and event are captured at posting and checked when the runnable runs on the
     * main-thread poster. A null listener makes the event vanish silently, and a listener set
     * after posting does not get it.
     */
    final  <T extends Payload> void notifyListener(final PayloadHandler listener, final T event) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.handle(event);
                }
            }
        });
    }

    /**
     * Hands a connection attempt's result to the listener that asked for the connection.
     */
    final void recordState(ConnectAttemptHandler listener, ConnectAttemptHandler.StateEntry entry) {
        notifyListener(listener, entry);
    }

    final void notifyError(ErrorCode code, String message) {
        notifyListener(errorListener, new ErrorListener.ErrorEvent(code,message));
    }

    final void notifyProximity(ProximityEvents.ProximityEvent proximityEvent) {
        notifyListener(proximityEvents, proximityEvent);
    }

    final void notifyTransport(DeviceConnection.TransportChangeListener.TransportChangedEvent evt) {
        notifyListener(transportListener, evt);
    }

    final void postToWorker(Runnable runnable) {
        worker.post(runnable);
    }

    final void postToWorkerDelayed(Runnable runnable, long delay) {
        worker.postDelayed(runnable, delay);
    }

    final void runTask() {
        if (task != null) {
            task.run();
        }
    }

    final void startController(byte majorVersion, com.cyritro.iot.protocol.DerivedCoin derivedCoin) {

        // Only creates a controller while none exists, using the readyListener field as the
        // callback; later calls are ignored.
        if (controller == null) {
            startController(majorVersion, derivedCoin, readyListener);
        }

    }

    /**
     * Replaces any existing controller without checking. The new controller is created through
     * iotCore, flushed and made to force a lookup before the ready callback is attached.
     */
    final void startController(byte majorVersion, com.cyritro.iot.protocol.DerivedCoin derivedCoin, final IotDevice.ReadyListener listener) {
        controller =  iotCore.createMessage(majorVersion, derivedCoin);
        controller.flush();
        controller.forceLookup();
        controller.setReadyListener(new IotDevice.ReadyListener() {
            @Override
            public void onReady() {
                // Readiness is moved onto the worker thread, where IOT_READY is raised before the
                // caller's listener runs, so the listener already sees the flag.
                worker.post(new Runnable() {
                    @Override
                    public void run() {
                        addStates(ManagerState.IOT_READY);
                        if (listener != null) {
                            listener.onReady();
                        }

                    }
                });

            }
        });
    }

    final ControllerDevice getController() {
        return controller;
    }

    final void updateState(int oldState, int newState) {
        updateState(oldState, newState, Bitmask.Intent.INTENTIONAL);
    }

    final void updateState(int oldState, int newState, Bitmask.Intent intent) {
        // Both masks are rendered as flag names before the equality check, so the log line for an
        // unchanged mask can show them.
        String oldStatesDesc = ByteUtils.describeFlags(oldState, ManagerState.cachedValues());
        String newStatesDesc = ByteUtils.describeFlags(newState, ManagerState.cachedValues());
        if (oldState == newState) {
            logError(false, "Old state mask is the same as new state mask. " + newStatesDesc);
            return;
        }
        // Bits touched by either mask, limited to those the intent covers
        int delta = (oldState | newState) & intent.toCode();
        // Example: old 1 (SCANNING_BLE) and new 3 (SCANNING_BLE and SCANNING_WIFI), with an intent
        // code covering both bits, give a delta of 3, which includes the unchanged bit. The event
        // goes to the zone through notifyListener.
        final Zone.ZoneState event = new Zone.ZoneState(this, oldState, newState, delta);
        notifyListener(zone, event);
    }

    /**
     * Advances every tracked device, then checks the discovery timeout, and reschedules last so
     * the loop continues. Because intervalMs is reread at each scheduling, a platform change
     * alters the period from the next tick on.
     */
    private void onTick(long currentTime) {
        deviceTracker.tickAll(currentTime);
        discoveryHandler.checkTimeout(currentTime);
        scheduleTick();
    }

    final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one that is not connected, counts as unavailable.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A null array is ignored; otherwise the flags change between beginBatch and endBatch as one
     * batch.
     */
    private void addStates(ManagerState... states) {
        if (states != null) {
            flags.beginBatch();
            flags.addFlags(states);
            flags.endBatch();
        }
    }

    private void removeStates(ManagerState... states) {
        if (states != null) {
            flags.beginBatch();
            flags.removeFlags(states);
            flags.endBatch();
        }
    }

    final boolean hasStoredDevice(String id) {
        UUID uuid = iotCore.findUuid(id);
        // False when iotCore knows no UUID for the id, or when the device loaded for it isNone.
        return uuid != null && !iotCore.loadDevice(uuid, id).isNone();
    }

    private void scheduleTick() {
        // The callback runs onTick with the wall-clock time, and onTick posts the next tick, so
        // the loop keeps one tick pending at a time.
        worker.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTick(System.currentTimeMillis());
            }
        }, intervalMs);
    }
}
