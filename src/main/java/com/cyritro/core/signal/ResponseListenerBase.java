package com.cyritro.core.signal;

import com.cyritro.units.Handler2;

/**
 * Common base that ties a listener to one Response subtype through Handler2.
 */
public interface ResponseListenerBase<T extends Response> extends Handler2<T> {}
