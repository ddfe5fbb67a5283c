/*
 * Stores a connection's state as an int of ConnectionState masks, so several states can be set at
 * once. Adding a state also clears each state listed in that state's getTransitions. snapshot
 * starts a batch on a second copy, and commit passes the old and new bitmasks to
 * DeviceConnection.updateState before adopting the new one. has, hasAny, getState and toString
 * read only the committed value, never a pending snapshot.
 */
package com.cyritro.transport;

/**
 * Bit set of ConnectionState values, where each constant's size() is its mask. While a snapshot
 * is open, edits go to snapshotState.
 */
final class StateFlags
{

    private int state;
    private int snapshotState;
    private boolean snapshotting = false;

    public StateFlags()
    {
        reset();
    }

    public final StateFlags add(ConnectionState state)
    {
        if (snapshotting)
            snapshotState |= state.size();
        else
            this.state |= state.size();
        removeAll(state.getTransitions());
        return this;
    }

    public final StateFlags addAll(ConnectionState... states)
    {
        if (states != null)
        {
            for (ConnectionState s : states)
            {
                add(s);
            }
        }
        return this;
    }

    public final void snapshot()
    {
        snapshotting = true;
        snapshotState = state;
    }

    /**
     * Must follow snapshot; without one, state is replaced by whatever snapshotState last held.
     */
    public final void commit(DeviceConnection connection)
    {
        snapshotting = false;
        connection.updateState(state, snapshotState);
        state = snapshotState;
    }

    public final StateFlags removeFlag(ConnectionState state)
    {
        if (snapshotting)
            snapshotState &= ~state.size();
        else
            this.state &= ~state.size();
        return this;
    }

    public final StateFlags removeAll(ConnectionState... states)
    {
        if (states != null)
        {
            for (ConnectionState s : states)
            {
                removeFlag(s);
            }
        }
        return this;
    }

    public final boolean has(ConnectionState state)
    {
        return state.contains(this.state);
    }

    public final boolean hasAny(ConnectionState... states)
    {
        if (states != null)
        {
            for (ConnectionState s : states)
            {
                if (s.contains(state))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public final int getState()
    {
        return state;
    }

    /**
     * Ends any open snapshot without committing. The result keeps DISCOVERED when set (otherwise
     * UNDISCOVERED) and SERVICES_DISCOVERED when set, adds DISCONNECTED and drops everything else.
     * For example, CONNECTED plus DISCOVERED plus SERVICES_DISCOVERED becomes DISCOVERED,
     * DISCONNECTED and SERVICES_DISCOVERED.
     */
    public final int reset()
    {
        snapshotting = false;
        boolean servicesDiscovered = has(ConnectionState.SERVICES_DISCOVERED);
        if (has(ConnectionState.DISCOVERED))
        {
            state = ConnectionState.DISCOVERED.size();
        }
        else
        {
            state = ConnectionState.UNDISCOVERED.size();
        }
        state = ConnectionState.DISCONNECTED.withBit(state);
        if (servicesDiscovered)
        {
            state = ConnectionState.SERVICES_DISCOVERED.withBit(state);
        }
        return state;
    }

    @Override
    public final String toString()
    {
        return com.cyritro.units.Format.formatMatching(state, ConnectionState.cachedValues());
    }

}
