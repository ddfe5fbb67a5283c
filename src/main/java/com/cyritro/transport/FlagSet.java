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

    public final FlagSet addFlag(Flag flag) {

        if(batching) {
            pendingFlags |= flag.getBit();
        } else {
            flags |= flag.getBit();
        }

        removeFlag(flag.getPaired());

        return this;
    }

    public final FlagSet addFlags(Flag... flags) {
        if (flags != null) {
            for (Flag f : flags) {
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
        sink.publish(flags, pendingFlags);
        flags = pendingFlags;
    }

    public final FlagSet removeFlag(Flag flag) {
        if(batching) {
            pendingFlags &= ~flag.getBit();
        } else {
            flags &= ~flag.getBit();
        }
        return this;
    }

    public final FlagSet removeFlags(Flag... flags) {
        if (flags != null) {
            for (Flag f : flags) {
                removeFlag(f);
            }
        }
        return this;
    }

    public final boolean hasFlag(Flag flag) {
        return flag.isSetIn(flags);
    }
    public final boolean hasAnyFlag(Flag... flags) {
        if (flags == null)
            return false;

        for (Flag f : flags)
            if (f.isSetIn(this.flags))
                return true;

        return false;
    }

    @Override
    public final String toString() { return Format.formatMatching(flags, Flag.getAll()); }
}
