/*
 * Handler interface for StringResponse, built on ResponseListenerBase.
 */
package com.cyritro.core.signal;

public interface ResponseListener extends ResponseListenerBase<StringResponse> {}
