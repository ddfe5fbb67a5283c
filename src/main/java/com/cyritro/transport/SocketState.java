package com.cyritro.transport;

/**
 * The lifecycle of a Wi-Fi device's TCP socket. WifiTransport maps it onto ConnectionState.
 */
enum SocketState
{
    DISCONNECTED,
    CONNECTING,
    RECONNECTING,
    CONNECTED
}
