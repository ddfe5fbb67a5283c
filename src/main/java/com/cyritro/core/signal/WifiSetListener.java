/*
 * Handler interface for WifiSetResponse, built on ResponseListenerBase.
 */
package com.cyritro.core.signal;

public interface WifiSetListener extends ResponseListenerBase<WifiSetResponse> {}
