package com.cyritro.transport;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleManager;

/**
 * The BLE twin of MdnsScanner: scans with the BLE library and hands what it finds, loses and finds
 * again to the DiscoveryHandler, tagged as the BLE transport, on the manager's worker thread. The
 * library's default scan filter (ScanDefaults) has already applied the manager's scan filter.
 */
final class BleScanner
{
    private final DiscoveryHandler callback;

    private final BleManager.DiscoveryListener listener = new BleManager.DiscoveryListener()
    {
        @Override
        public void onEvent(final BleManager.DiscoveryListener.DiscoveryEvent event)
        {
            callback.owner.postToWorker(new Runnable()
            {
                @Override
                public void run()
                {
                    BleDevice device = event.device();
                    String identifier = DeviceKeys.of(device);
                    switch (event.lifeCycle())
                    {
                        case DISCOVERED:
                            callback.onDeviceFound(device.getName_native(), device, identifier, TransportType.BLE);
                            break;
                        case REDISCOVERED:
                            callback.onDeviceRediscovered(device.getName_native(), device, identifier, TransportType.BLE);
                            break;
                        case UNDISCOVERED:
                            callback.onDeviceLost(identifier, device, TransportType.BLE);
                            break;
                    }
                }
            });
        }
    };

    BleScanner(DiscoveryHandler handler)
    {
        callback = handler;
    }

    public final void startScan()
    {
        callback.owner.getBleManager().startScan(listener);
    }

    public final void stopScan()
    {
        callback.owner.getBleManager().stopScan();
    }
}
