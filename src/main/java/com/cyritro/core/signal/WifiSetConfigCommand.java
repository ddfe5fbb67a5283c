/*
 * IdCommand built with code 0x04. Its body is the SSID string, then the security value as an int,
 * then the password string.
 */
package com.cyritro.core.signal;

import com.cyritro.deltaleakdetector.security.WifiSecurity;

public final class WifiSetConfigCommand extends IdCommand
{

    private WifiSecurity security;
    private String ssid;
    private String password;

    public WifiSetConfigCommand(String ssid, WifiSecurity security, String password)
    {
        super(0x04);
        this.security = security;
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public final MessageType getType() {
        return MessageType.CMD_WIFI_SET_CONFIG;
    }

    @Override
    final void writeBody(MessageWriter request)
    {
        request.writeString(ssid);
        // A null security throws here, outside the writer's catch.
        request.writeInt(security.getValue());
        request.writeString(password);
    }

}
