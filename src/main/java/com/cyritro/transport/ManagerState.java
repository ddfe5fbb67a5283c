/*
 * Lists manager states as bit flags: size gives each constant its bit, 1 shifted by its ordinal,
 * and contains, hasRising and hasFalling test that bit in int masks.
 */
package com.cyritro.transport;

import com.cyritro.units.Bitmask;

public enum ManagerState implements Bitmask {
    SCANNING_BLE,
    SCANNING_WIFI,
    BLE_READY,
    WIFI_READY,
    IOT_READY,
    IOT_NOT_AVAILABLE,
    NULL;

    private static ManagerState[] cachedValues;

    @Override
    public boolean isActive() {
        return this == NULL;
    }

    @Override
    public boolean contains(int mask) {
        return (size() & mask) != 0;
    }

    @Override
    public int size() {
        // Example: IOT_READY has ordinal 4, so its bit is 16; inserting a constant before it would
        // shift every later bit.
        return 1 << ordinal();
    }

    @Override
    public boolean hasRising(int oldState, int newState) {
        return !contains(oldState) && contains(newState);
    }

    @Override
    public boolean hasFalling(int oldState, int newState) {
        return contains(oldState) && !contains(newState);
    }

    ManagerState[] getOpposites() {
        switch (this) {
            case IOT_READY:
                return new ManagerState[]{IOT_NOT_AVAILABLE};

            case IOT_NOT_AVAILABLE:
                return new ManagerState[]{IOT_READY};

            default:
                return new ManagerState[0];
        }
    }

    /**
     * Returns the same lazily filled array on every call, so callers must not modify it.
     */
    public static ManagerState[] cachedValues() {
        if (cachedValues == null) {
            cachedValues = ManagerState.values();
        }
        return cachedValues;
    }
}
