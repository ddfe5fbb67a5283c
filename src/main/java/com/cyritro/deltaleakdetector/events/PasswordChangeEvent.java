/*
 * Seven password change constants: three field updates, reset, enabling reset, and two validation
 * failures.
 */
package com.cyritro.deltaleakdetector.events;

public enum PasswordChangeEvent
{
    CURRENT_PASSWORD_UPDATED,
    NEW_PASSWORD_UPDATED,
    CONFIRM_PASSWORD_UPDATED,
    RESET_PASSWORD,
    ENABLE_RESET,
    PASSWORD_TOO_SHORT,
    PASSWORD_DOESNT_CONTAIN_NUMBER
}
