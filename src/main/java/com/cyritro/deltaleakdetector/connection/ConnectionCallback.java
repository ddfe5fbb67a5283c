/*
 * Marker interface narrowing ResponseListenerBase to Response subtypes; it adds no methods.
 */
package com.cyritro.deltaleakdetector.connection;

import com.cyritro.core.signal.Response;
import com.cyritro.core.signal.ResponseListenerBase;

public interface ConnectionCallback<T extends Response> extends ResponseListenerBase<T>
{
}
