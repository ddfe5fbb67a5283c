/*
 * Represents one Wi-Fi device known to WifiDeviceManager and forwards connect, send and disconnect
 * calls to its own WifiSocket. A device built with nullFlag true, such as the shared EMPTY
 * placeholder, gets no socket. isActive returns that flag. getStatus, connectTo, sendBytes and
 * disconnect check it and return DISCONNECTED or false, or do nothing.
 */
package com.cyritro.transport;

import com.cyritro.units.Stateful;

import java.net.InetAddress;

/* package */ final class WifiDevice implements Stateful
{

    private final String key, name;
    /**
     * Returned by WifiDeviceManager.getDevice for unknown keys, so lookups never give null; test
     * results with isActive, not with a null check.
     */
    public static final WifiDevice EMPTY = new WifiDevice(null, "", "NULL", null, true);
    private final InetAddress address;
    private final boolean nullFlag;
    private final WifiDeviceManager manager;
    private final WifiSocket connection;
    /**
     * Starts as ""; WifiDeviceManager sets it when a resolved service registers this device.
     */
    private String pairingId = "";

    public WifiDevice(WifiDeviceManager manager, String key, String name, InetAddress address, boolean nullFlag)
    {
        this.nullFlag = nullFlag;
        this.manager = manager;
        this.key = key;
        this.name = name;
        this.address = address;
        this.connection = this.nullFlag ? null : new WifiSocket(this);
    }

    public final void setConnectionListener(WifiSocket.SocketCallback callback)
    {
        if (connection != null)
        {
            connection.setListener(callback);
        }
    }

    public final void connect(ConnectAttemptHandler fail)
    {
        // Only hands the handler to setFailListener; the connection itself is opened by connectTo.
        connection.setFailListener(fail);
    }

    public final SocketState getStatus()
    {
        return isActive() ? SocketState.DISCONNECTED : connection.getState();
    }

    public final boolean connectTo(ConnectAttemptHandler fail)
    {
        return isActive() ? false : connection.connect(address, fail);
    }

    public final String getPairingId()
    {
        return pairingId;
    }

    public final void setPairingId(String pairingId)
    {
        this.pairingId = pairingId;
    }

    public final void disconnect()
    {
        if (!isActive())
        {
            connection.disconnect();
        }
    }

    public final String getName()
    {
        return name;
    }

    public final boolean sendBytes(byte[] data)
    {
        return isActive() ? false : connection.send(data);
    }

    @Override public boolean isActive()
    {
        return nullFlag;
    }

    public final InetAddress getAddress()
    {
        return address;
    }

    public final String getKey()
    {
        return key;
    }
}
