package com.cyritro.transport;

import com.cyritro.sweetblue.BleManagerConfig;

import java.util.UUID;

/**
 * Scan constants of the BLE library's config.
 */
final class ScanDefaults
{
    /**
     * The service-data key under which a detector advertises its 6-byte id, the pairing id
     * "AA:BB:CC:DD:EE:FF": its GATT service.
     */
    static final UUID MAC_KEY = UUID.fromString("47495078-0001-491E-B9A4-F85CD01C3698");

    /**
     * Lets an advertisement through when the manager's scan filter, if any, matches it.
     */
    static final BleManagerConfig.ScanFilter DEFAULT_SCAN_FILTER = new BleManagerConfig.ScanFilter()
    {
        @Override
        public Please onEvent(ScanEvent event)
        {
            DeviceManager manager = DeviceManager.getInstance();
            Platform.PeripheralFilter filter = manager != null ? manager.getScanFilter() : null;
            return Please.acknowledgeIf(filter == null || filter.matches(new LookupTimer(event)));
        }
    };

    private ScanDefaults()
    {
    }
}
