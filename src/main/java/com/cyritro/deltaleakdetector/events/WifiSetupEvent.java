/*
 * Twelve Wi-Fi setup constants for setting the config, requesting a password, toggling attempts,
 * scanning, showing or hiding the Wi-Fi list and cancel button, and cancelling.
 */
package com.cyritro.deltaleakdetector.events;

public enum WifiSetupEvent
{
    SET_WIFI_CONFIG,
    REQUEST_PASSWORD,
    DISABLE_WIFI_ATTEMPTS,
    ENABLE_WIFI_ATTEMPTS,
    FOUND_WIFI,
    SHOW_CUSTOM_WIFI_DIALOG,
    START_WIFI_SCAN,
    HIDE_WIFI_LIST,
    SHOW_WIFI_LIST,
    CANCEL_SETUP,
    HIDE_CANCEL_BUTTON,
    SHOW_CANCEL_DIALOG
}
