/*
 * Callback that receives either a packet error code or a network entry that was found.
 */
package com.cyritro.core.signal;

import com.cyritro.deltaleakdetector.security.NetworkEntry;

public abstract interface StatusCallback {
    public abstract void onError(Packet.ErrorCode error);

    public abstract void onNetworkFound(NetworkEntry entry);
}
