/*
 * Single-constant enum whose only non-null value is UPDATE_FIRMWARE.
 */
package com.cyritro.deltaleakdetector.events;

public enum FirmwareUpdateCommand
{
    UPDATE_FIRMWARE
}
