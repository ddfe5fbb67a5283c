/*
 * Holds one characteristic's handle, UUID and descriptor set, and EMPTY stands for none, with
 * handle -1, the nil UUID and no descriptors. The set is kept and returned exactly as passed in,
 * so the caller's later changes show through.
 */
package com.cyritro.transport;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Characteristic {

    public static final Characteristic EMPTY = new Characteristic(-1L, BleUuids.nilUuid, new HashSet<Attribute>(0));

    private final long handle;
    private final UUID uuid;
    private final Set<Attribute> descriptors;

    public Characteristic(long handle, UUID uuid, Set<Attribute> descriptors) {
        this.handle = handle;
        this.uuid = uuid;
        this.descriptors = descriptors;
    }

    public final long getHandle() { return handle; }

    public final UUID getUuid() { return uuid; }

    public final Set<Attribute> getDescriptors() { return descriptors; }

    /**
     * Returns the first descriptor, in the set's iteration order, whose UUID equals the argument,
     * or null when none does.
     */
    public final Attribute findDescriptor(UUID uuid) {
        for (Attribute descriptor : descriptors) {
            if (descriptor.getUuid().equals(uuid)) {
                return descriptor;
            }
        }
        return null;
    }
}
