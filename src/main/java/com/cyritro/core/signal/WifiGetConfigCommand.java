/*
 * IdCommand built with code 0x03 that adds only its message type.
 */
package com.cyritro.core.signal;

public final class WifiGetConfigCommand extends IdCommand
{

    public WifiGetConfigCommand()
    {
        super(0x03);
    }

    @Override
    public final MessageType getType() {
        return MessageType.CMD_WIFI_GET_CONFIG;
    }

}
