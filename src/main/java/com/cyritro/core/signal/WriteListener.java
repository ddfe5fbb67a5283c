package com.cyritro.core.signal;

/**
 * Listener for replies parsed as WriteResponse.
 */
public interface WriteListener extends ResponseListenerBase<WriteResponse> {}
