package com.a.a.host;

/**
 * Must be implemented by any Service passed to AalServiceManager.
 */
public interface AalServiceCallbacks {
}
