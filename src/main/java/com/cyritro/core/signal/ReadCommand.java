/*
 * Builds a read request for one characteristic. The constructor records the id, the service and
 * characteristic UUIDs and the flags. execute, through compute, resolves the UUID pair to a handle
 * with the connection and copies the request into a slot. encode then writes each slot as an array
 * of id, handle and flags. execute must run before encode, because slots start empty.
 */
package com.cyritro.core.signal;

import java.io.IOException;
import java.util.UUID;

import com.cyritro.transport.DeviceConnection;

public final class ReadCommand extends BoolResultCommand
{

    private final ReadEntry[] slots = new ReadEntry[1];
    private final EntryData[] requests = new EntryData[1];

    public ReadCommand(long id, UUID service, UUID characteristic, long flags)
    {
        super();

        requests[0] = new EntryData();
        requests[0].id = id;
        requests[0].serviceUuid = service;
        requests[0].characteristicUuid = characteristic;
        requests[0].flags = flags;
    }

    public ReadCommand(long readId, UUID serviceUuid, UUID characteristicUuid)
    {
        // 0x09 is the flags value used when the caller gives none.
        this(readId, serviceUuid, characteristicUuid, 0x09);
    }


    @Override
    public final MessageType getType() {
        return MessageType.READ;
    }

    @Override
    public final byte[] encode(DeviceConnection controller)
    {
        MessageWriter request = new MessageWriter();
        request.writeByte((byte)0x05);										// function = read
        request.writeLong(getMessageId());									// message id
        request.writeBoolean(needsAck);										// request an ack response
        request.writeReadCommand(this);
        return request.toByteArray();
    }

    /**
     * A null slot, as when execute has not run, throws here; writeReadCommand catches the
     * exception and returns false.
     */
    final void writeTo(ExtendedPacker out) throws IOException
    {
        out.packArrayHeader(slots.length);
        for (ReadEntry slot : slots) {
            out.packArrayHeader(3);
            out.packLong(slot.id);
            out.packLong(slot.handle);
            out.packLong(slot.flags);
        }
    }

    /**
     * A handle of -1 counts as unresolved, so the result is false when any slot holds -1 and true
     * only when every slot has another value.
     */
    private boolean allFilled(ReadEntry[] slots)
    {
        boolean result = false;
        if (slots != null) {
            for (ReadEntry slot : slots) {
                if (slot.handle == -1) {
                    return result;
                }
            }
            return true;
        }
        return result;
    }

    private boolean fillSlots(DeviceConnection controller)
    {
        // With one slot and one request, the first call fills slot 0. On a later call findFreeSlot
        // returns -1, nothing is rewritten and only allFilled is evaluated again.
        int findFreeSlot = findFreeSlot();
        if(!(requests == null || findFreeSlot == -1)) {
            for (int i = 0; i < requests.length; i++) {
                slots[findFreeSlot+i] = new ReadEntry(requests[i]);
                slots[findFreeSlot+i].handle = controller.findHandle(requests[i].serviceUuid, requests[i].characteristicUuid);
            }
        }
        return allFilled(slots);
    }

    private int findFreeSlot()
    {
        int slot = -1;
        for(int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slot = i;
                break;
            }
        }
        return slot;
    }

    @Override
    final boolean compute(DeviceConnection controller)
    {
        return fillSlots(controller);
    }

    private static class ReadEntry
    {
        public Long handle;
        public long id;
        public long flags;

        public ReadEntry()
        {
        }

        public ReadEntry(EntryData value)
        {
            id = value.id;
            flags = value.flags;
        }
    }

    private static final class EntryData
    {
        public long id;
        public UUID serviceUuid;
        public UUID characteristicUuid;
        public long flags;

    }

}
