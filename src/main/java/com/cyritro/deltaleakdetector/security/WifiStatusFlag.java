/*
 * Status flags, each a distinct bit from 1 to 32 with NONE as 0, so they combine into masks:
 * JOINED | LINKUP is 12.
 */
package com.cyritro.deltaleakdetector.security;

public enum WifiStatusFlag
{
    NONE((0)),
    CONFIGURED((1 << 0)),
    BUSY((1 << 1)),
    JOINED((1 << 2)),
    LINKUP((1 << 3)),
    REACHABLE((1 << 4)),
    SWAP((1 << 5));

    private final int value;

    WifiStatusFlag(int val)
    {
        value = val;
    }

    public int getValue()
    {
        return value;
    }
}
