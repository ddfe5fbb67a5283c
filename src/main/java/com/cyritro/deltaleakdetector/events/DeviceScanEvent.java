/*
 * Twelve constants for the device scan flow, spanning selection, scanning, retries, aborting,
 * auto-connect, and showing or hiding the device list.
 */
package com.cyritro.deltaleakdetector.events;

public enum DeviceScanEvent
{
    DEVICE_SELECTED,
    DONE_WAITING,
    START_SCANNING,
    CLEAR_LIST,
    CHECK_FOR_FOUND_DEVICE,
    PROMPT_RETRY,
    RETRY_SCAN,
    ABORT_SETUP,
    ATTEMPT_AUTO_CONNECT,
    SHOW_DEVICE_LIST,
    HIDE_DEVICE_LIST,
    SHOW_AUTO_CONNECT_FILTER
}
