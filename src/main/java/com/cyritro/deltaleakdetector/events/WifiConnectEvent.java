/*
 * Three Wi-Fi connect constants: a timeout check, detector creation, and connection failure.
 */
package com.cyritro.deltaleakdetector.events;

public enum WifiConnectEvent
{
    CHECK_WIFI_TIMEOUT,
    CREATE_DETECTOR,
    FAILED_TO_CONNECT_WIFI
}
