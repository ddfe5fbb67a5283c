/*
 * One navigation constant; any non-null value of this type is MOVE_TO_DEVICE_SEARCH.
 */
package com.cyritro.deltaleakdetector.events;

public enum DeviceSearchNavigation
{
    MOVE_TO_DEVICE_SEARCH
}
