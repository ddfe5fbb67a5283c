/*
 * Event types that PermissionManager handles, or posts on the event bus, for permission requests
 * and their results.
 */
package com.cyritro.deltaleakdetector;

public enum PermissionEvent
{
    HANDLE_PERMISSION_REQUEST_RESULT,
    HANDLE_ACTIVITY_REQUEST_RESULT,
    REQUEST_PERMISSIONS,
    ALL_PERMISSIONS_GRANTED,
    FAILED_TO_GRANT_PERMISSIONS
}
