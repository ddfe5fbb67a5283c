package com.cyritro.core.signal;

import com.cyritro.units.PayloadHandler;

/**
 * Common base that ties a listener to one Response subtype through PayloadHandler.
 */
public interface ResponseListenerBase<T extends Response> extends PayloadHandler<T> {}
