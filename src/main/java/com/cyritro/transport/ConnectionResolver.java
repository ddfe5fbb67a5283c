/*
 * Turns connect attempts and failures into StateEntry results for one DeviceConnection.
 * createResult with a handler checks preconditions first: a null-device connection, or one not
 * DISCONNECTED, fails at once with a recorded reason, and otherwise the attempt goes to
 * connectTransport. Failure paths build an entry from a FailReason and pass it to the manager's
 * recordState before returning it.
 */
package com.cyritro.transport;

import com.cyritro.sweetblue.BleDevice;

final class ConnectionResolver
{

    private final DeviceConnection connection;


    public ConnectionResolver(final DeviceConnection connection)
    {
        this.connection = connection;
    }

    /**
     * The null-device check runs first, so a null device never reports
     * ALREADY_CONNECTING_OR_CONNECTED; FailReason.NULL means the connect was started.
     */
    public final ConnectAttemptHandler.FailReason createResult(ConnectAttemptHandler state)
    {
        if (connection.isNullDevice())
        {
            failWithStatus(state, ConnectAttemptHandler.FailReason.NULL_DEVICE);
            return ConnectAttemptHandler.FailReason.NULL_DEVICE;
        }
        if (!connection.hasState(ConnectionState.DISCONNECTED))
        {
            failWithStatus(state, ConnectAttemptHandler.FailReason.ALREADY_CONNECTING_OR_CONNECTED);
            return ConnectAttemptHandler.FailReason.ALREADY_CONNECTING_OR_CONNECTED;
        }
        connection.connectTransport(state);
        return ConnectAttemptHandler.FailReason.NULL;
    }

    public final ConnectAttemptHandler.StateEntry createResultWithDetail(ConnectAttemptHandler state, BleDevice.ConnectionFailListener.ConnectionFailEvent e)
    {
        // Maps the library's connect-fail status to a FailReason, then records it.
        return failWithStatus(state, ConnectAttemptHandler.FailReason.fromConnectFailStatus(e.status()));
    }

    public final ConnectAttemptHandler.StateEntry failWithStatus(ConnectAttemptHandler state, ConnectAttemptHandler.FailReason status)
    {
        return recordResult(state, createResult(status));
    }

    public final ConnectAttemptHandler.StateEntry recordResult(ConnectAttemptHandler state, ConnectAttemptHandler.StateEntry stateEntry)
    {
        connection.getManager().recordState(state, stateEntry);
        return stateEntry;
    }

    public final ConnectAttemptHandler.StateEntry createResult(ConnectAttemptHandler.FailReason status)
    {
        return new ConnectAttemptHandler.StateEntry(connection, status);
    }

    /**
     * Builds an entry carrying a packet error code without recording it; callers must pass it to
     * recordResult themselves.
     */
    public final ConnectAttemptHandler.StateEntry createResult(ConnectAttemptHandler.FailReason status, com.cyritro.core.signal.Packet.ErrorCode responseStatus)
    {
        return new ConnectAttemptHandler.StateEntry(connection, status, responseStatus);
    }

}
