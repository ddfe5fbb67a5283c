/*
 * Parses a reply holding an id, SSID, security type, rssi, flags, channel and capabilities, read
 * in that order as MessagePack values. hasAny and hasAll test WifiStatusFlag bits against the id
 * value. toString lists every flag for which hasAny is true.
 */
package com.cyritro.core.signal;

import com.cyritro.deltaleakdetector.security.WifiSecurity;
import com.cyritro.deltaleakdetector.security.WifiStatusFlag;
import org.msgpack.core.MessageUnpacker;

public final class WifiConfigResponse extends SimpleResponse
{

    private long id;
    private String ssid;
    private WifiSecurity security;
    private long rssi;
    private long flags;
    private long channel;
    private long capabilities;

    WifiConfigResponse(byte[] data)
    {
        super(data);
    }


    @Override
    protected final void parseBody(MessageUnpacker reader)
    {
        try
        {
            id = reader.unpackLong();
            ssid = reader.unpackString();
            // The security code is narrowed to int before WifiSecurity.fromValue maps it.
            security = WifiSecurity.fromValue((int)reader.unpackLong());
            rssi = reader.unpackLong();
            flags = reader.unpackLong();
            channel = reader.unpackLong();
            capabilities = reader.unpackLong();
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    public final boolean hasAny(WifiStatusFlag... toCheck)
    {
        boolean result = false;
        // A null argument gives false, and so does an empty one, because no flag is tested.
        if(toCheck != null) {
            final long statusFlags = id;
            for (WifiStatusFlag f : toCheck) {
                if ((statusFlags & f.getValue()) != 0) {
                    return true;
                }
            }
        }
        return result;
    }

    public final boolean hasAll(WifiStatusFlag... toCheck)
    {
        boolean result = false;
        if(toCheck != null) {
            int flags = 0;
            for (WifiStatusFlag f : toCheck) {
                // The mask is a sum, so it equals a bitwise OR only when each flag is a distinct
                // bit passed once. With no flags the mask is 0 and the result is true.
                flags += f.getValue();
            }
            result = (id & flags) == flags;
        }

        return result;
    }

    public final String getSsid()
    {
        return ssid;
    }

    public final long getCapabilities()
    {
        return capabilities;
    }

    @Override
    public final String toString()
    {
        return describeFlags();
    }

    private String describeFlags()
    {
        WifiStatusFlag[] values = WifiStatusFlag.values();
        StringBuilder builder = new StringBuilder();
        boolean comma = false;
        builder.append("[");
        for(int i = 0; i < values.length; i++) {
            if(hasAny(values[i])) {
                if (comma) {
                    builder.append(", ");
                } else {
                    comma = true;
                }
                builder.append(values[i]);
            }
        }
        builder.append("]");
        return builder.toString();
    }

}
