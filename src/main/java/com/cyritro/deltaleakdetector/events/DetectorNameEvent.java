/*
 * Three constants: one naming an update with a name, two naming distinct failures.
 */
package com.cyritro.deltaleakdetector.events;

public enum DetectorNameEvent
{
    UPDATE_DETECTOR_WITH_NAME,
    WRITING_NAME_FAILED,
    GETTING_DEVICE_INFO_FAILED
}
