/*
 * Marker listener type that adds nothing to ResponseListenerBase and uses it raw.
 */
package com.cyritro.core.signal;

public interface Callback extends ResponseListenerBase
{
}
