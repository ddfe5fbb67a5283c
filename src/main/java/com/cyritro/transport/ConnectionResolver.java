package com.cyritro.transport;

import com.cyritro.sweetblue.BleDevice;

/**
 * Turns connection checks and library fail events into StateEntry results, and records each result
 * with the manager.
 */
final class ConnectionResolver
{

    private final DeviceConnection connection;


    public ConnectionResolver(final DeviceConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Checks run in order: null device first, then any state other than DISCONNECTED. Each failure
     * is recorded and returned. NULL means the transport connect was started.
     */
    public final ConnectionState.FailReason createResult(ConnectionState state)
    {
        if (connection.isNullDevice())
        {
            failWithStatus(state, ConnectionState.FailReason.NULL_DEVICE);
            return ConnectionState.FailReason.NULL_DEVICE;
        }
        if (!connection.hasState(ConnectionState2.DISCONNECTED))
        {
            failWithStatus(state, ConnectionState.FailReason.ALREADY_CONNECTING_OR_CONNECTED);
            return ConnectionState.FailReason.ALREADY_CONNECTING_OR_CONNECTED;
        }
        connection.connectTransport(state);
        return ConnectionState.FailReason.NULL;
    }

    public final ConnectionState.StateEntry createResultWithDetail(ConnectionState state, BleDevice.ConnectionFailListener.ConnectionFailEvent e)
    {
        // The library's fail status is mapped to a FailReason before it is recorded.
        return failWithStatus(state, ConnectionState.FailReason.fromConnectFailStatus(e.status()));
    }

    public final ConnectionState.StateEntry failWithStatus(ConnectionState state, ConnectionState.FailReason status)
    {
        // Builds the entry, records it with the manager, and returns that same entry.
        return recordResult(state, createResult(status));
    }

    public final ConnectionState.StateEntry recordResult(ConnectionState state, ConnectionState.StateEntry stateEntry)
    {
        connection.getManager().recordState(state, stateEntry);
        return stateEntry;
    }

    public final ConnectionState.StateEntry createResult(ConnectionState.FailReason status)
    {
        return new ConnectionState.StateEntry(connection, status);
    }

    public final ConnectionState.StateEntry createResult(ConnectionState.FailReason status, com.cyritro.core.signal.Packet.ErrorCode responseStatus)
    {
        return new ConnectionState.StateEntry(connection, status, responseStatus);
    }

}
