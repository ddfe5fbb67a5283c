package com.cyritro.transport;

import java.util.UUID;

/**
 * How BLE scans run: which advertisements count, and how often a timed scan that ends is
 * started again. DeviceManager.setScanSettings applies them.
 */
public final class ScanSettings
{
    /**
     * Passes a device that advertises the service or, without one, whose name contains the name.
     */
    public static final class ScanFilter extends Platform.NameFilter
    {
        public ScanFilter(UUID service, String name)
        {
            super(service, name);
        }
    }

    /**
     * null lets every device through.
     */
    public Platform.PeripheralFilter filter = null;

    /**
     * How many times a timed scan is started again when it runs out.
     */
    public int retryCount = 0;
}
