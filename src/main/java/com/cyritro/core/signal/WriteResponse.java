/*
 * Parses a write reply body into ReadEntry records and answers overall or per-handle success
 * questions from them. The header's result code and each entry's status are separate checks:
 * allSucceeded needs both, while isSuccessFor looks only at the entries.
 */
package com.cyritro.core.signal;

import java.util.UUID;

import org.msgpack.core.MessageUnpacker;

import com.cyritro.transport.DeviceConnection;

/**
 * Reply to a write: one entry per handle, each with time, handle and status. A status of 0 means
 * success.
 */
public final class WriteResponse extends Response
{

	public static final class ReadEntry
	{
		public final long time;
		public final long handle;
		public final long status;

		ReadEntry(long time, long handle, long status)
		{
			this.time = time;
			this.handle = handle;
			this.status = status;
		}

		public final boolean isSuccess()
		{
			return status == 0x0;
		}
	}

	/**
	 * Assigned after super() returns, so it is still null while parseBody runs; only
	 * isSuccessFor(UUID) reads it.
	 */
	private final DeviceConnection resolver;
	private ReadEntry[] entries;

	WriteResponse(DeviceConnection resolver, byte[] data)
	{
		super(data, true);
		this.resolver = resolver;
	}

	@Override
	protected final void parseBody(MessageUnpacker unpacker)
	{
		try
		{
			int count = checkedSize(unpacker.unpackArrayHeader()); //Response entries
			this.entries = new ReadEntry[count];
			for(int i = 0; i < count; i++)
			{
				// The per-entry array length is not checked; exactly three values are read from
				// each entry.
				unpacker.unpackArrayHeader(); //Response items
				long time = unpacker.unpackLong();
				long handle = unpacker.unpackLong();
				long status = unpacker.unpackLong();
				ReadEntry entry = new ReadEntry(time, handle, status);
				entries[i] = entry;
			}
		}
		catch(Exception ex)
		{
			// Any failure discards partial entries, so every success query then returns false.
			this.entries = null;
			ex.printStackTrace();
		}
	}

	private int checkedSize(int size)
	{
		if(size < 0 || size > getData().length)
			throw new IllegalStateException("Size exceeds message length: " + size);
		return size;
	}

	/**
	 * Missing or empty entries return false, so a reply with no entries is never reported as fully
	 * successful.
	 */
	public final boolean allSucceeded()
	{
		if(isSuccess() && entries != null && entries.length > 0)
		{
			for(ReadEntry entry : entries)
				if(!entry.isSuccess())
					return false;
			return true;
		}
		return false;
	}

	/**
	 * The first entry with a matching handle decides; a handle that is absent counts as failure.
	 */
	public final boolean isSuccessFor(long handle)
	{
		if(entries != null && entries.length > 0)
		{
			for(ReadEntry entry : entries)
				if(entry.handle == handle)
					return entry.isSuccess();
			return false;
		}
		return false;
	}

	public final boolean isSuccessFor(UUID uuid)
	{
		// Maps the UUID to a handle through the connection's findServiceHandle, then searches the
		// entries.
		return isSuccessFor(resolver.findServiceHandle(uuid));
	}

}
