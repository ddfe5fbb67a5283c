/*
 * Base for incoming replies. The constructor can parse a MessagePack header (magic, sequence,
 * packet type, message id, encryption flag, result code). Only when the result code is 0 does it
 * pass the same unpacker to the subclass's parseBody. Because this runs inside the constructor,
 * subclass fields are not yet assigned during parseBody, and a field set there with an explicit
 * initializer would be overwritten afterwards. unpackValue and readBinary let subclasses read
 * single generic values.
 */
package com.cyritro.core.signal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import com.cyritro.transport.DeviceManager;
import com.cyritro.transport.Logger;

public abstract class Response extends Packet
{
	private int sequence;
	private byte packetType;
	private long messageId;
	private boolean encrypted;
	private MessageUnpacker unpacker;

	/**
	 * Starts at the UNKNOWN_ERROR code, so a reply that is never parsed, is empty, or fails before
	 * the result code is read reports isSuccess false.
	 */
	private int resultCode = 0x9999;
	private ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;

	private final byte[] data;

	Logger controller;

	public Response(byte[] data, boolean parse)
	{
		this.data = data;
		controller = DeviceManager.getInstance((Context)null).getLogger();
		if(parse)
			parseHeader();
		else
			resultCode = errorCode.getCode();
	}

	void parseHeader()
	{
		if(data != null && data.length > 0)
		{
			unpacker = MessagePack.newDefaultUnpacker(data);
			try
			{
				// The magic is read as an integer and not compared with Packet's constants.
				unpacker.unpackInt(); //Magic bytes
				sequence = unpacker.unpackInt();
				packetType = unpacker.unpackByte();
				messageId = unpacker.unpackLong();
				encrypted = unpacker.unpackBoolean();
				resultCode = unpacker.unpackInt();
				errorCode = ErrorCode.fromCode(resultCode);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			// A failure before the result code is read leaves it at 0x9999, so the body is
			// skipped.
			if(resultCode == 0x0000)
				parseBody(unpacker);
		}
	}

	protected abstract void parseBody(MessageUnpacker unpacker);

	/**
	 * Changes only errorCode, so resultCode and isSuccess stay as parsed; applyError updates both.
	 */
	public Response setErrorCode(ErrorCode errorCode)
	{
		this.errorCode = errorCode;
		return this;
	}

	public boolean isSuccess()
	{
		return resultCode == 0x0000;
	}

	public ErrorCode getErrorCode()
	{
		return errorCode;
	}

	public byte[] getData()
	{
		return data;
	}

	void applyError(ErrorCode errorCode)
	{
		resultCode = errorCode.getCode();
		this.errorCode = errorCode;
	}

	/**
	 * Peeks at the format, then reads one value. Any integer width becomes a Long, floats keep
	 * their width, and strings and binaries become String and byte[]. Nil, arrays, maps and
	 * extension types match no case, are left unread and yield null. A read error, such as a
	 * uint64 too large for a long, also yields null.
	 */
	static Object unpackValue(MessageUnpacker unpacker)
	{
		Object value = null;

		try
		{
			MessageFormat format = unpacker.getNextFormat();

			switch(format)
			{
				case POSFIXINT: // Fall through
				case NEGFIXINT: // Fall through
				case INT8: // Fall through
				case INT16: // Fall through
				case INT32: // Fall through
				case INT64: // Fall through
				case UINT8: // Fall through
				case UINT16: // Fall through
				case UINT32: // Fall through
				case UINT64:
					value = unpacker.unpackLong();
					break;

				case BOOLEAN:
					value = unpacker.unpackBoolean();
					break;

				case FLOAT32:
					value = unpacker.unpackFloat();
					break;

				case FLOAT64:
					value = unpacker.unpackDouble();
					break;

				case FIXSTR: // Fall through
				case STR8: // Fall through
				case STR16: // Fall through
				case STR32:
					value = unpacker.unpackString();
					break;

				case BIN8: // Fall through
				case BIN16: // Fall through
				case BIN32:
					value = readBinary(unpacker, unpacker.unpackBinaryHeader());
					break;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}


		return value;
	}

	/**
	 * Copies in chunks of at most 4096 bytes, so the buffer grows with the bytes actually read
	 * rather than the declared length; e.g. 10000 bytes arrive as 4096, 4096 and 1808. A length of
	 * 0 returns an empty array.
	 */
	private static byte[] readBinary(MessageUnpacker unpacker, int length) throws IOException
	{
		if(length < 0)
			throw new IOException("Invalid binary length: " + length);
		int chunkSize = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while(remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			unpacker.readPayload(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}
