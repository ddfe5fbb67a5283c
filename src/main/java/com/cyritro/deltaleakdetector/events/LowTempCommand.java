/*
 * Parallels HighTempCommand for the low temperature: request, result and failure constants.
 */
package com.cyritro.deltaleakdetector.events;

public enum LowTempCommand
{
    SET_LOW_TEMP,
    SET_LOW_TEMP_RESULT,
    FAILED_TO_SET_LOW_TEMP
}
