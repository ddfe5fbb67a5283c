/*
 * Eleven device setup constants: connection and certificate steps, several distinct failure
 * conditions, aborting setup, and starting a Wi-Fi scan.
 */
package com.cyritro.deltaleakdetector.events;

public enum DeviceSetupEvent
{
    CONNECT_DEVICE,
    GET_DEVICE_CERT_ARN,
    NOT_ENOUGH_BATTERY,
    MOVE_CLOSER_TO_DEVICE,
    NEED_TO_FACTORY_RESET,
    DEVICE_CONNECTION_FAILED,
    ENABLE_DEVICE_SELECTION,
    WRITING_DEVICE_ENDPOINT_FAILED,
    WRITING_CERT_ARN_FAILED,
    ABORT_SETUP,
    START_WIFI_SCAN
}
