package com.cyritro.transport;

/**
 * For phones whose BLE stack reports an MTU it then fails to carry (some HTC models): the BLE link
 * asks for the 50-byte MTU that BleTransport otherwise falls back to only after a failed probe.
 */
public final class HtcWorkaround
{
    private HtcWorkaround()
    {
    }

    public static void apply(DeviceConnection connection)
    {
        if (connection.getTransportType() == TransportType.BLE)
        {
            BleTransport.useFallbackMtu();
        }
    }
}
