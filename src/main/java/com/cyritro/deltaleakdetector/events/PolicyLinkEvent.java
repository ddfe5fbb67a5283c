/*
 * Two constants, one for each policy to open: privacy and warranty.
 */
package com.cyritro.deltaleakdetector.events;

public enum PolicyLinkEvent
{
    OPEN_PRIVACY_POLICY,
    OPEN_WARRANTY_POLICY
}
