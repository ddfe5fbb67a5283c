/*
 * Builds a write command for one or more characteristic values, each addressed by service and
 * characteristic UUID. Callers queue WriteItems, either directly or through Builder. compute then
 * turns each item into a WriteEntry whose status is the handle found on the DeviceConnection, and
 * writeEntries packs those entries as MessagePack arrays. compute must fill every entry slot
 * before writeEntries runs, since a null slot cannot be packed.
 */
package com.cyritro.core.signal;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import com.cyritro.transport.ByteUtils;
import com.cyritro.transport.DeviceConnection;

public final class WriteRequest extends BoolResultCommand
{
	/**
	 * Caller's request: the target identified by UUIDs, plus the value and its time and duration
	 * fields.
	 */
	private static final class WriteItem
	{
		public long handle;
		public UUID svcUuid;
		public UUID chrUuid;
		public long time;
		public long duration;
		public Object value;
	}

	/**
	 * Wire form of a write; status is set by prepareEntries, not by the copy constructor.
	 */
	private static final class WriteEntry
	{
		public long handle;
		public long status;
		public long time;
		public long duration;
		public Object value;

		public WriteEntry() { }

		public WriteEntry(WriteItem item)
		{
			handle = item.handle;
			time = item.time;
			duration = item.duration;
			value = item.value;
		}
	}

	public static final class Builder
	{
		/**
		 * Nothing adds to this list, so build always passes an entry array with one empty slot per
		 * queued write.
		 */
		private ArrayList<WriteEntry> entries;
		private ArrayList<WriteItem> writes;

		public Builder()
		{
			this.entries = new ArrayList<>(1);
			this.writes = new ArrayList<>(0);
		}

		public final Builder addWrite(long handle, UUID serviceUuid, UUID charUuid, long time, long duration, Object value)
		{
			final WriteItem item = new WriteItem();
			item.handle = handle;
			item.svcUuid = serviceUuid;
			item.chrUuid = charUuid;
			item.time = time;
			item.duration = duration;
			item.value = value;

			writes.add(item);

			return this;
		}

		/**
		 * Shorthand: time is fixed to 0x9 and the duration slot receives
		 * ByteUtils.typeCodeOf(value).
		 */
		public final Builder addWrite(long handle, UUID serviceUuid, UUID charUuid, Object value)
		{
			return addWrite(handle, serviceUuid, charUuid, 0x9, ByteUtils.typeCodeOf(value), value);
		}

		public final WriteRequest build()
		{
			// toArray into a larger array leaves the extra slots null; with entries empty, the
			// result is writes.size() null slots for prepareEntries to fill.
			return new WriteRequest(entries.toArray(new WriteEntry[entries.size() + writes.size()]), writes.toArray(new WriteItem[writes.size()]));
		}
	}

	private final WriteEntry[] entries;
	private final WriteItem[] pending;

	public WriteRequest(long handle, UUID serviceUuid, UUID charUuid, long time, long duration, Object value)
	{
		// One empty entry slot matches the single pending item.
		entries = new WriteEntry[1];
		pending = new WriteItem[1];
		pending[0] = new WriteItem();
		pending[0].handle = handle;
		pending[0].svcUuid = serviceUuid;
		pending[0].chrUuid = charUuid;
		pending[0].time = time;
		pending[0].duration = duration;
		pending[0].value = value;
	}

	public WriteRequest(long handle, UUID serviceUuid, UUID charUuid, Object value)
	{
		this(handle, serviceUuid, charUuid, 0x9, ByteUtils.typeCodeOf(value), value);
	}

	WriteRequest(WriteEntry[] entries, WriteItem[] pending)
	{
		this.entries = entries;
		this.pending = pending;
	}

	@Override
	public final MessageType getType()
	{
		return MessageType.WRTIE;
	}

	@Override
	public final byte[] encode(DeviceConnection resolver)
	{
		MessageWriter mw = new MessageWriter();
		// The header follows IdCommand's layout but uses type byte 0x7 and has no command id.
		mw.writeByte((byte)0x7);
		mw.writeLong(getMessageId());
		mw.writeBoolean(this.needsAck);
		mw.writeWriteRequest(this);
		return mw.toByteArray();
	}

	private boolean prepareEntries(DeviceConnection resolver)
	{
		// Pending items are copied into consecutive slots starting at the first empty one.
		// Example: two items and a fresh two-slot array give offset 0 and fill slots 0 and 1; a
		// second call finds no free slot, copies nothing and only rechecks completeness.
		int offset = findFreeSlot();
		if(pending != null && offset != -1)
		{
			for(int i = 0; i < pending.length; i++)
			{
				entries[i + offset] = new WriteEntry(pending[i]);
				// Status holds the lookup result for the item's UUIDs, while handle keeps the
				// caller-supplied value.
				entries[i + offset].status = resolver.findHandle(pending[i].svcUuid, pending[i].chrUuid);
			}
		}
		return isComplete(entries);
	}

	// An entry whose handle lookup returned -1 could not be resolved
	private boolean isComplete(WriteEntry[] entries)
	{
		// A null array counts as incomplete, and a single unresolved entry makes the whole request
		// incomplete.
		if(entries != null)
		{
			for(WriteEntry entry : entries)
				if(entry.status == -1)
					return false;
			return true;
		}
		else
			return false;
	}

	/**
	 * Gives the index of the first null slot, or -1 once every slot is filled.
	 */
	private int findFreeSlot()
	{
		for(int i = 0; i < entries.length; i++)
			if(entries[i] == null)
				return i;
		return -1;
	}

	final void writeEntries(ExtendedPacker packer) throws IOException
	{
		// The outer array length is the slot count; each entry is a 5-element array of handle,
		// status, time and duration as integers, then the value.
		packer.packArrayHeader(entries.length);
		for(WriteEntry entry : entries)
		{
			packer.packArrayHeader(5);
			packer.packLong(entry.handle);
			packer.packLong(entry.status);
			packer.packLong(entry.time);
			packer.packLong(entry.duration);
			packValue(packer, entry.value);
		}
	}

	/**
	 * Boxed numbers keep their width, byte[] is packed as msgpack binary and String as str. Any
	 * other type, including null, is logged and packed as nil.
	 */
	static void packValue(ExtendedPacker packer, Object value) throws IOException
	{
		if(value instanceof Long)
			packer.packLong((Long)value);
		else if(value instanceof Integer)
			packer.packInt((Integer)value);
		else if(value instanceof Short)
			packer.packShort((Short)value);
		else if(value instanceof Byte)
			packer.packByte((Byte)value);
		else if(value instanceof Double)
			packer.packDouble((Double)value);
		else if(value instanceof Float)
			packer.packFloat((Float)value);
		else if(value instanceof Boolean)
			packer.packBoolean((Boolean)value);
		else if(value instanceof byte[])
		{
			packer.packBinaryHeader(((byte[])value).length);
			packer.writePayload(((byte[])value));
		}
		else if(value instanceof String)
			packer.packString(((String)value));
		else
		{
			Log.e("WriteRequest", String.format("Given value is not a valid type! [value=%s]", value));
			packer.packNil();
		}
	}

	/**
	 * The result tells whether every target resolved; it is false when any lookup returned -1.
	 */
	@Override
	final boolean compute(DeviceConnection resolver)
	{
		return prepareEntries(resolver);
	}
}
