/*
 * Captures what one discovery saw (transport, name, address, identifier and service UUIDs) from
 * either a Wi-Fi device or a BLE scan event, so PeripheralFilter.matches can judge both kinds
 * alike.
 */
package com.cyritro.transport;

import com.cyritro.sweetblue.BleManagerConfig;
import com.cyritro.units.Format;

import java.util.List;
import java.util.UUID;

public class LookupTimer {

    private TransportType transport = TransportType.NULL;

    private String identifier;

    private String name;

    private String address;

    private UUID[] serviceUuids;

    /**
     * Wi-Fi entries take the device key as their address and carry no service UUIDs, so
     * getServiceUuids returns null for them.
     */
    LookupTimer(WifiDevice device, String identifier) {
        this.transport = TransportType.WIFI;
        this.name = device.getName();
        this.address = device.getKey();
        this.identifier = identifier;
        this.serviceUuids = null;
    }

    LookupTimer(BleManagerConfig.ScanFilter.ScanEvent bleScanEvent) {
        this.transport = TransportType.BLE;
        this.name = bleScanEvent.name_native();
        this.address = bleScanEvent.macAddress();
        List<UUID> services = bleScanEvent.advertisedServices();
        this.serviceUuids = new UUID[services.size()];
        for (int i = 0; i < serviceUuids.length; ++i) {
            this.serviceUuids[i] = services.get(i);
        }
        // The first six bytes of the service data form the identifier
        byte[] serviceData = (byte[]) bleScanEvent.serviceData().get(ScanDefaults.MAC_KEY);
        if (serviceData != null && serviceData.length >= 6) {
            this.identifier = Format.formatMac(ByteUtils.copyRange(serviceData, 0, 6));
        } else {
            this.identifier = null;
        }

    }

    public TransportType getTransport() {
        return transport;
    }

    public String getName() {
        return name;
    }

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }
}
