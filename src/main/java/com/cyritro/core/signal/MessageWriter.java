/*
 * Assembles an outgoing packet in three steps. reset starts the buffer with Packet's magic prefix
 * and a zero written by writeUint32. The write methods append MessagePack fields in call order.
 * toByteArray flushes, copies the bytes out and patches the total length into the copy. Each write
 * method prints its own exception and returns false instead of throwing.
 */
package com.cyritro.core.signal;

import java.io.ByteArrayOutputStream;

import com.cyritro.transport.ByteUtils;

public final class MessageWriter
{
	
	private ByteArrayOutputStream buffer;
	private ExtendedPacker packer;

	public MessageWriter()
	{
		reset();
	}

	/**
	 * The constructor calls this. Calling it again discards everything written and begins a new
	 * buffer with a fresh header, so a writer can be reused after toByteArray.
	 */
	public final void reset()
	{
		buffer = new ByteArrayOutputStream();
		packer = ExtendedPacker.create(buffer);
		try
		{
			packer.writePayload(Packet.headerMagicPrefixed);
			packer.writeUint32(0);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	public final boolean writeReadCommand(ReadCommand value)
	{
		boolean result;
		try
		{
			value.writeTo(packer);
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public final boolean writeWriteRequest(WriteRequest value)
	{
		boolean result;
		try
		{
			value.writeEntries(packer);
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public final boolean writeBoolean(boolean value)
	{
		boolean result;
		try
		{
			packer.packBoolean(value);
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public final boolean writeByte(byte value)
	{
		boolean result;
		try
		{
			packer.packByte(value);
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public final boolean writeInt(int value)
	{
		boolean result;
		try
		{
			packer.packInt(value);
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public final boolean writeLong(long value)
	{
		boolean result;
		try
		{
			packer.packLong(value);
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public final boolean writeBinary(byte[] value)
	{
		boolean result;
		try
		{
			// A null array throws here, and the method then returns false.
			packer.packBinaryHeader(value.length);
			packer.writePayload(value);
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public final boolean writeString(String value)
	{
		boolean result;
		try
		{
			packer.packString(value);
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public final byte[] toByteArray()
	{
		try
		{
			// Flushing pushes any bytes the packer still holds into buffer; without it the copy
			// below could miss the last fields.
			packer.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		byte[] result = buffer.toByteArray();
		try
		{
			buffer.flush();
			buffer.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Closing a ByteArrayOutputStream has no effect, so buffer.size() still equals
		// result.length and the patched value is the whole packet's length, header included. Only
		// the copy is patched, not buffer.
		ByteUtils.copyBytesOffset(result, ByteUtils.intToBytes(buffer.size()), 4, 6, 0);
		return result;
	}
}
