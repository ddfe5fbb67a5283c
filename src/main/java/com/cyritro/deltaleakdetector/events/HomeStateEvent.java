/*
 * Two constants: checking the home state and selecting a device.
 */
package com.cyritro.deltaleakdetector.events;

public enum HomeStateEvent
{
    CHECK_HOME_STATE,
    DEVICE_SELECTED
}
