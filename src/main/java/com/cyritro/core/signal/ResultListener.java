/*
 * Handler interface for ReadResponse, built on ResponseListenerBase.
 */
package com.cyritro.core.signal;

public interface ResultListener extends ResponseListenerBase<ReadResponse> {}
