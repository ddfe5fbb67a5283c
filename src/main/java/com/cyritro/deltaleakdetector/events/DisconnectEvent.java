/*
 * Two constants: a received disconnect, and popping back to the dashboard.
 */
package com.cyritro.deltaleakdetector.events;

public enum DisconnectEvent
{
    RECEIVED_DISCONNECT,
    POP_BACK_TO_DASH
}
