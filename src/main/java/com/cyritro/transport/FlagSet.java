/*
 * Keeps a set of ManagerState bits as an int mask and reports changes to the DeviceManager in
 * batches. Between beginBatch and endBatch, additions and removals go to pendingFlags while
 * queries still see the committed flags; endBatch passes the old and new masks to updateState and
 * then commits. Adding a flag also clears each of its opposites.
 */
package com.cyritro.transport;

import com.cyritro.units.Format;

final class FlagSet {
    private int flags;
    private int pendingFlags;
    private final DeviceManager sink;
    private boolean batching = false;

    public FlagSet(DeviceManager sink) {
        this.sink = sink;
    }

    public final FlagSet addFlag(ManagerState flag) {

        if(batching) {
            pendingFlags |= flag.size();
        } else {
            // Outside a batch the mask changes at once and nothing is sent to the sink.
            flags |= flag.size();
        }

        // Opposites are cleared after the set, so adding A whose opposite is B leaves A set and B
        // cleared.
        removeFlags(flag.getOpposites());

        return this;
    }

    public final FlagSet addFlags(ManagerState... flags) {
        if (flags != null) {
            for (ManagerState f : flags) {
                addFlag(f);
            }
        }
        return this;
    }

    public final void beginBatch() {
        batching = true;
        pendingFlags = flags;
    }

    public final void endBatch() {
        batching = false;
        sink.updateState(flags, pendingFlags);
        flags = pendingFlags;
    }

    public final FlagSet removeFlag(ManagerState flag) {
        if(batching) {
            pendingFlags &= ~flag.size();
        } else {
            flags &= ~flag.size();
        }
        return this;
    }

    public final FlagSet removeFlags(ManagerState... flags) {
        if (flags != null) {
            for (ManagerState f : flags) {
                removeFlag(f);
            }
        }
        return this;
    }

    /**
     * Reads only the committed mask, so changes inside an open batch stay unseen until endBatch.
     */
    public final boolean hasFlag(ManagerState flag) {
        return flag.contains(flags);
    }
    public final boolean hasAnyFlag(ManagerState... flags) {
        if (flags == null)
            return false;

        for (ManagerState f : flags)
            if (f.contains(this.flags))
                return true;

        return false;
    }

    @Override
    public final String toString() { return Format.formatMatching(flags, ManagerState.cachedValues()); }
}
