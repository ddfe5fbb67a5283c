/*
 * One constant, NEW_TOKEN_RECEIVED; every non-null value of this type equals it.
 */
package com.cyritro.deltaleakdetector.events;

public enum TokenEvent
{
    NEW_TOKEN_RECEIVED

}
