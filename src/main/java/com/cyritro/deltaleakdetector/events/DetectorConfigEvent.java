/*
 * Four detector configuration operations, each declared directly before its matching _RESULT
 * constant.
 */
package com.cyritro.deltaleakdetector.events;

public enum DetectorConfigEvent
{
    CREATE_DETECTOR,
    CREATE_DETECTOR_RESULT,
    CREATE_TOPIC,
    CREATE_TOPIC_RESULT,
    ACKNOWLEDGE_ALARM,
    ACKNOWLEDGE_ALARM_RESULT,
    UPDATE_CONFIG,
    UPDATE_CONFIG_RESULT

}
