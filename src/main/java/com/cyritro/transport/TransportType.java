/*
 * Names the transports a connection can use: Wi-Fi, IoT, BLE, or none (NULL).
 */
package com.cyritro.transport;

import com.cyritro.units.Stateful;

public enum TransportType implements Stateful {

    WIFI,
    IOT,
    BLE,
    NULL;

    @Override
    public boolean isActive() {
        return this == NULL;
    }
}
