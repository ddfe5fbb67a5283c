package com.cyritro.transport;

import java.util.Arrays;

/**
 * A growable byte FIFO: frames are appended as they arrive and sliced off the front once whole.
 */
public final class ResponseBuffer
{
	private byte[] bytes;
	private int size;

	public ResponseBuffer()
	{
		this(256);
	}

	public ResponseBuffer(int capacity)
	{
		bytes = new byte[Math.max(capacity, 16)];
	}

	public void append(byte[] data)
	{
		if (size + data.length > bytes.length)
		{
			bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + data.length));
		}
		System.arraycopy(data, 0, bytes, size, data.length);
		size += data.length;
	}

	public int size()
	{
		return size;
	}

	/**
	 * A copy of length bytes from offset; the buffer is unchanged.
	 */
	public byte[] peek(int offset, int length)
	{
		return Arrays.copyOfRange(bytes, offset, offset + length);
	}

	/**
	 * Keeps only the length bytes from offset, moved to the front: consume(1, size() - 1) drops the
	 * first byte.
	 */
	public void consume(int offset, int length)
	{
		System.arraycopy(bytes, offset, bytes, 0, length);
		size = length;
	}

	public byte[] copyAll()
	{
		return Arrays.copyOf(bytes, size);
	}

	public byte[] toArray()
	{
		return copyAll();
	}

	public byte[] toByteArray()
	{
		return copyAll();
	}

	/**
	 * Everything buffered; the buffer is left empty.
	 */
	public byte[] drain()
	{
		byte[] all = copyAll();
		clear();
		return all;
	}

	public void clear()
	{
		size = 0;
	}
}
