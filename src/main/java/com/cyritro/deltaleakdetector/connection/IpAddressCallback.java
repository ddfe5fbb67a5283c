/*
 * Callback for an IP lookup; on failure the shown callers pass null address, name and hostname.
 */
package com.cyritro.deltaleakdetector.connection;

import java.net.InetAddress;

public interface IpAddressCallback
{
    void onIpAddress(boolean success, InetAddress addr, String name, String hostname);
}
