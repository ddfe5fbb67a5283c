/*
 * Eight settings menu entries, running from adding a product to testing.
 */
package com.cyritro.deltaleakdetector.events;

public enum SettingsMenuItem
{
    ADD_PRODUCT,
    ACCOUNT_INFORMATION,
    NOTIFICATION_SETTINGS,
    SHOP,
    LEGAL,
    SETTINGS,
    HELP,
    TESTING
}
