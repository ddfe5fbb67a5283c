/*
 * Listener type that fixes ResponseListenerBase's type parameter to SimpleResponse.
 */
package com.cyritro.core.signal;

public interface ResponseCallback extends ResponseListenerBase<SimpleResponse>
{

}
