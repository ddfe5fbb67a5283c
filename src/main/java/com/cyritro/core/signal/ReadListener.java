/*
 * Handler interface for ReadAckResponse, built on ResponseListenerBase.
 */
package com.cyritro.core.signal;

public interface ReadListener extends ResponseListenerBase<ReadAckResponse> {}
