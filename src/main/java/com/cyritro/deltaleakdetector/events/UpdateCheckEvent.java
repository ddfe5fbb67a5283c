/*
 * Four update-check constants: begin, available, not available, and going back.
 */
package com.cyritro.deltaleakdetector.events;

public enum UpdateCheckEvent
{
    BEGIN_UPDATE,
    UPDATE_AVAILABLE,
    UPDATE_NOT_AVAILABLE,
    BACK
}
