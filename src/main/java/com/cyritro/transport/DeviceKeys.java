package com.cyritro.transport;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.units.Format;

/**
 * The key a BLE device is tracked under.
 */
final class DeviceKeys
{
    private DeviceKeys()
    {
    }

    /**
     * The pairing id the device advertises in its service data, read as LookupTimer reads it; the
     * device's MAC address when the advertisement carries none.
     */
    static String of(BleDevice device)
    {
        byte[] serviceData = device.getServiceData().get(ScanDefaults.MAC_KEY);
        if (serviceData != null && serviceData.length >= 6)
        {
            return Format.formatMac(ByteUtils.copyRange(serviceData, 0, 6));
        }
        return device.getMacAddress();
    }
}
