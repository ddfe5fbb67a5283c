/*
 * Three device discovery states: discovered, undiscovered, and discovered again.
 */
package com.cyritro.deltaleakdetector.events;

public enum DeviceDiscoveryEvent
{
    DEVICE_DISCOVERED,
    DEVICE_UNDISCOVERED,
    DEVICE_REDISCOVERED
}
