package com.cyritro.core.signal;

/**
 * Listener for replies parsed as ReadResponse2.
 */
public interface WifiListListener extends ResponseListenerBase<ReadResponse2> {}
