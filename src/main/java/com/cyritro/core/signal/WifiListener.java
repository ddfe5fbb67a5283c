/*
 * Handler interface for WifiConfigResponse, built on ResponseListenerBase.
 */
package com.cyritro.core.signal;

public interface WifiListener extends ResponseListenerBase<WifiConfigResponse> {}
