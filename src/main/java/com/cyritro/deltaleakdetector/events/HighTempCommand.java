/*
 * High temperature setting as three constants: the request, its result, and failure.
 */
package com.cyritro.deltaleakdetector.events;

public enum HighTempCommand
{
    SET_HIGH_TEMP,
    SET_HIGH_TEMP_RESULT,
    FAILED_TO_SET_HIGH_TEMP
}
