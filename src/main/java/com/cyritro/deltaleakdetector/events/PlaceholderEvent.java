/*
 * Like NoOpEvent it declares no constants, so values() returns an empty array.
 */
package com.cyritro.deltaleakdetector.events;

public enum PlaceholderEvent
{
        ;
}
