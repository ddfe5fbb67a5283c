/*
 * Listener marker interface extending the raw ResponseListenerBase type.
 */
package com.cyritro.core.signal;

public interface ResponseMessage extends ResponseListenerBase
{
}
