/*
 * Drives device discovery over the BLE and mDNS scanners and turns their found, rediscovered and
 * lost callbacks into DeviceConnection state changes and listener events on the owning
 * DeviceManager. startScanning or resumeScanning stop both scanners, record an optional timeout
 * and restart the scanners chosen by the transport mask; reset clears the per-scan listener,
 * timeout and filter before stopping. The scanners report back through onDeviceFound,
 * onDeviceRediscovered and onDeviceLost, which look the device up by identifier, create it when
 * unknown, and mark it DISCOVERED or UNDISCOVERED. checkTimeout fires onScanTimeout only when the
 * caller polls it.
 */
package com.cyritro.transport;

final class DiscoveryHandler {

    final DeviceManager owner;

    /**
     * Long-lived listener, used only when no per-scan listener was given to startScanning.
     */
    DeviceManager.DiscoveryListener discoveryListener = null;

    /**
     * Per-scan listener set by startScanning and cleared by reset; it takes precedence over
     * discoveryListener.
     */
    DeviceManager.DiscoveryListener listener = null;

    Platform.PeripheralFilter filter = null;

    private final BleScanner bleScanner;

    private final MdnsScanner wifiScanner;

    private boolean scanning;

    /**
     * Null means no timeout; a resume without a timeout keeps the previous value, because only
     * reset clears it.
     */
    private Long timeoutMillis;

    /**
     * Time the current scan was started with a timeout; checkTimeout measures elapsed time from
     * here.
     */
    private long lastSeenMillis;

    DiscoveryHandler(DeviceManager owner)
    {
        this.owner = owner;
        this.bleScanner = new BleScanner(this);
        this.wifiScanner = new MdnsScanner(this);
    }

    public final void setDiscoveryListener(DeviceManager.DiscoveryListener listener)
    {
        this.discoveryListener = listener;
    }

    public final void startScanning(Long timeoutMillis, TransportType transportMask, DeviceManager.DiscoveryListener discoveryListener)
    {
        // Set before applyScanState, so events from the restarted scanners reach this listener.
        this.listener = discoveryListener;
        applyScanState(timeoutMillis, transportMask);
    }

    public final void resumeScanning(Long timeoutMillis, TransportType transportMask)
    {
        applyScanState(timeoutMillis, transportMask);
    }

    public final void reset()
    {
        listener = null;
        timeoutMillis = null;
        filter = null;

        stopScanning();
    }

    public final void notifyDevice(DeviceManager.DiscoveryListener.DiscoveryState type, DeviceConnection device)
    {
        // A null device is only logged: logError receives false, the negated null check, with the
        // message, and no event is sent.
        if (device.isNullDevice())
        {
            owner.logError(!device.isNullDevice(), "Device instance is null");
        }
        else
        {
            final DeviceManager.DiscoveryListener.DiscoveryEvent notification = new DeviceManager.DiscoveryListener.DiscoveryEvent(device, type);

            // The per-scan listener wins; with neither listener set, notifyListener receives null.
            if (listener != null)
                owner.notifyListener(listener, notification);
            else
                owner.notifyListener(discoveryListener, notification);
        }
    }

    public final void onDeviceFound(String label, Object context, String identifier, TransportType transport)
    {
        // Check if the device has already been cached
        final DeviceConnection existing = owner.getDevice(identifier);

        final boolean missing = existing.isNullDevice();

        // True only for a cached device whose current transport matches the one in this report.
        final boolean attempt = !missing && existing.getTransportType() == transport;

        // An unknown identifier creates a new connection, marks it DISCOVERED and emits
        // DISCOVERED; a known one only gets the DISCOVERED state, and a known one on the same
        // transport is also logged as a repeat, with no event.
        if (missing)
        {
            final DeviceConnection created = owner.getTracker().createConnection(label, context, identifier, transport);
            created.getStates().add(ConnectionState.DISCOVERED);
            notifyDevice(DeviceManager.DiscoveryListener.DiscoveryState.DISCOVERED, created);
        }
        else
        {
            existing.getStates().add(ConnectionState.DISCOVERED);

            if (attempt)
            {
                owner.logError(false, "New discovery of a device that we already have.");
            }
        }
    }

    public final void onDeviceRediscovered(String label, Object context, String identifier, TransportType transport)
    {
        // Check if the device has already been cached
        final DeviceConnection existing = owner.getDevice(identifier);

        final boolean missing = existing.isNullDevice();

        final boolean attempt = !missing && existing.getTransportType() == transport;

        if (missing)
        {
            final DeviceConnection created = owner.getTracker().createConnection(label, context, identifier, transport);
            created.getStates().add(ConnectionState.DISCOVERED);
            notifyDevice(DeviceManager.DiscoveryListener.DiscoveryState.DISCOVERED, created);
        }
        else
        {
            existing.getStates().add(ConnectionState.DISCOVERED);

            // Unlike onDeviceFound, a repeat on the same transport emits REDISCOVERED; a known
            // device on another transport only gets the DISCOVERED state.
            if (attempt)
            {
                notifyDevice(DeviceManager.DiscoveryListener.DiscoveryState.REDISCOVERED, existing);
            }
        }
    }

    public final void onDeviceLost(String identifier, Object context, TransportType transport)
    {
        // Check if the device has already been cached
        final DeviceConnection existing = owner.getDevice(identifier);

        final boolean missing = existing.isNullDevice();

        final boolean attempt = !missing && existing.getTransportType() == transport;

        // Unknown identifiers are ignored; a loss reported on a transport other than the device's
        // current one only records UNDISCOVERED.
        if (!missing)
        {
            existing.getStates().add(ConnectionState.UNDISCOVERED);

            if (attempt)
            {
                final TransportType nextTransport = owner.getTracker().getNextType(identifier, transport);

                // When the tracker's next transport for this identifier is not active, the
                // connection is moved onto a channel built for that transport and kept; otherwise
                // the device is removed and UNDISCOVERED is emitted.
                if (!nextTransport.isActive())
                {
                    final BaseChannel nextDevice = owner.getTracker().createTransportFromKey(identifier, nextTransport);
                    existing.changeTransport(nextDevice, false);
                }
                else
                {
                    owner.getTracker().removeUndiscovered(existing);
                    notifyDevice(DeviceManager.DiscoveryListener.DiscoveryState.UNDISCOVERED, existing);
                }
            }
        }
    }

    public final void checkTimeout(long nowMillis)
    {
        // Fires only while scanning with a timeout set; for example, with a timeout of 10000 and a
        // scan started at 1000, any now of 11000 or later fires, and it fires again on each later
        // poll while scanning stays true.
        if (scanning && timeoutMillis != null && nowMillis - lastSeenMillis >= timeoutMillis)
        {
            owner.onScanTimeout();
        }
    }

    private void applyScanState(Long timeoutMillis, TransportType transportMask)
    {
        // Both scanners are stopped first, so a change of mask leaves no scanner from the previous
        // call running.
        stopScanning();

        if (timeoutMillis != null)
        {
            this.timeoutMillis = timeoutMillis;
            this.lastSeenMillis = System.currentTimeMillis();
        }

        // scanning becomes true even when the mask matches neither case and no scanner is started.
        this.scanning = true;

        // A null mask scans both transports; BLE or WIFI starts just that scanner; any other value
        // starts none.
        if (transportMask == null)
        {
            this.wifiScanner.startScan();
            this.bleScanner.startScan();
        }
        else
        {
            switch (transportMask)
            {
                case BLE:
                    this.bleScanner.startScan();
                    break;
                case WIFI:
                    this.wifiScanner.startScan();
                    break;
                default:
                    break;
            }
        }
    }

    private void stopScanning()
    {
        this.scanning = false;
        this.wifiScanner.stopScan();
        this.bleScanner.stopScan();
    }

}
