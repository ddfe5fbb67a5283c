/*
 * Abstract base listener that receives DiscoveryResponse results.
 */
package com.cyritro.core.signal;

public abstract class DiscoveryMessage implements ResponseListenerBase<DiscoveryResponse>
{
}
