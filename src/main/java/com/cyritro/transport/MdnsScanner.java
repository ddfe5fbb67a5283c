/*
 * Scans for "_hap._tcp" services through the WifiDeviceManager singleton and forwards its device
 * events to the DiscoveryHandler, tagged as TransportType.WIFI. Found and updated devices pass
 * through the DeviceManager scan filter when one is set; lost devices are always forwarded. The
 * singleton is looked up from the handler's owner context on every call.
 */
package com.cyritro.transport;

@SuppressWarnings("WeakerAccess")
final class MdnsScanner {

    private final MdnsListener listener = new MdnsListener();
    private final DiscoveryHandler callback;


    public MdnsScanner(DiscoveryHandler handler) {
        callback = handler;

        // The listener is set at construction, so events can arrive before startScan.
        getMdns().setListener(listener);
    }


    public final void startScan() {
        getMdns().startScan("_hap._tcp");
    }


    public final void stopScan() {
        getMdns().stopScan();
    }


    private WifiDeviceManager getMdns() {
        return WifiDeviceManager.getInstance(callback.owner.getContext());
    }


    private final class MdnsListener implements WifiDeviceManager.DeviceListener {
        /**
         * Holds the pairing ID of the device being handled. Each found or updated event sets it
         * before calling shouldNotify, which builds the LookupTimer from it.
         */
        private String serviceName = null;
        private final boolean shouldNotify(WifiDevice service)
        {
            boolean out = true;
            Platform.PeripheralFilter filter = DeviceManager.getInstance().getScanFilter();
            // With no filter set, every device is reported.
            if (filter != null)
            {
                LookupTimer device = new LookupTimer(service, serviceName);
                out = filter.matches(device);
            }
            return out;
        }

        @Override
        public final void onDeviceFound(WifiDevice device)
        {
            serviceName = device.getPairingId();
            if (shouldNotify(device))
            {
                callback.onDeviceFound(device.getName(), device, serviceName, TransportType.WIFI);
            }
        }

        @Override
        public final void onDeviceUpdated(WifiDevice device)
        {
            serviceName = device.getPairingId();
            if (shouldNotify(device))
            {
                callback.onDeviceRediscovered(device.getName(), device, serviceName, TransportType.WIFI);
            }
        }

        @Override
        public final void onDeviceLost(WifiDevice device)
        {
            callback.onDeviceLost(device.getPairingId(), device, TransportType.WIFI);
        }
    }
}
