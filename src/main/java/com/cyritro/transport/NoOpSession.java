/*
 * Placeholder channel whose write, close and handle do nothing and whose queries return fixed
 * values: TransportType.NULL, priority 0, Percent.ZERO, canHandle false and isActive true. It only
 * keeps the connection passed to initialize.
 */
package com.cyritro.transport;

import com.cyritro.units.Percent;

/**
 * A no-operation {@link BaseChannel} implementation.
 */
final class NoOpSession extends BaseChannel {

    private DeviceConnection connection;

    public NoOpSession()
    {
    }

    @Override
    public final void initialize(DeviceConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public final boolean canHandle(ConnectAttemptHandler flag)
    {
        return false;
    }

    @Override
    public final void close()
    {
    }

    @Override
    public final void write(byte[] data)
    {
    }

    @Override
    public final TransportType getState()
    {
        return TransportType.NULL;
    }

    @Override
    public final int getPriority()
    {
        return 0;
    }

    @Override
    public final Percent getChannel()
    {
        return Percent.ZERO;
    }

    @Override
    public void handle(ConnectAttemptHandler flag)
    {
    }

    @Override
    public final boolean isActive()
    {
        return true;
    }

}
