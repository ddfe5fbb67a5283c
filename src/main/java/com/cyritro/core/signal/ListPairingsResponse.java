/*
 * Parses a pairing list reply into SocketManager objects: after the header, a leading number is
 * read and dropped, then each array element supplies a binary name, a binary peripheral id
 * rendered as hex, and a numeric type. Every size read from the message passes through checkedSize
 * before it sizes an allocation.
 */
package com.cyritro.core.signal;

import java.util.ArrayList;

import org.msgpack.core.MessageUnpacker;

import com.cyritro.iot.util.ByteUtils;
import com.cyritro.transport.SocketManager;

public final class ListPairingsResponse extends Response
{

	private ArrayList<SocketManager> pairings;

	public ListPairingsResponse(byte[] data)
	{
		super(data, true);
	}

	@Override
	protected final void parseBody(MessageUnpacker unpacker)
	{
		try
		{
			unpacker.unpackLong();
			int arrayHeader = checkedSize(unpacker.unpackArrayHeader()); //Pairings array
			pairings = new ArrayList<>(arrayHeader);
			for(int i = 0; i < arrayHeader; i++)
			{
				byte[] nameTmp = new byte[checkedSize(unpacker.unpackBinaryHeader())];
				unpacker.readPayload(nameTmp);
				byte[] periphTmp = new byte[checkedSize(unpacker.unpackBinaryHeader())];
				unpacker.readPayload(periphTmp);
				long type = unpacker.unpackLong();
				// The type is narrowed from long to int, and the name bytes are decoded with the
				// platform default charset.
				SocketManager pairing = new SocketManager(new String(nameTmp), ByteUtils.toHex(periphTmp), (int)type);
				pairings.add(pairing);
			}
		}
		catch(Exception ex)
		{
			// A failure stops the loop, leaving pairings with the entries built so far, or null if
			// the array header itself failed.
			ex.printStackTrace();
		}
	}

	/**
	 * Rejects negative sizes and any size above the whole message length; e.g. a 40-byte message
	 * claiming 500 entries throws, and parseBody catches it.
	 */
	private int checkedSize(int size)
	{
		if(size < 0 || size > getData().length)
			throw new IllegalStateException("Size exceeds message length: " + size);
		return size;
	}

}
