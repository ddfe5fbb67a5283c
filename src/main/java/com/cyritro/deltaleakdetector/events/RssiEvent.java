/*
 * Three constants: CONTINUE, plus a GET_RSSI request and its matching result.
 */
package com.cyritro.deltaleakdetector.events;

public enum RssiEvent
{
    CONTINUE,
    GET_RSSI,
    GET_RSSI_RESULT
}
