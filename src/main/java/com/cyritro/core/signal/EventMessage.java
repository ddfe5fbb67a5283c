/*
 * Listener marker interface extending the raw ResponseListenerBase type.
 */
package com.cyritro.core.signal;

public interface EventMessage extends ResponseListenerBase
{
}
