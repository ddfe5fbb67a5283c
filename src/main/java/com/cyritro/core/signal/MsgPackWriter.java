/*
 * Encodes plain MessagePack with no packet header, for nested payloads such as the plaintext that
 * PairVerifyFinish encrypts. writeBinary appends a binary value and reports failure as false;
 * toByteArray flushes the packer and returns the buffer's bytes. Call reset to start again.
 */
package com.cyritro.core.signal;

import java.io.ByteArrayOutputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

public final class MsgPackWriter
{

    private ByteArrayOutputStream buffer;
    private MessagePacker packer;

    public MsgPackWriter()
    {
        reset();
    }

    public final void reset()
    {
        buffer = new ByteArrayOutputStream();
        packer = MessagePack.newDefaultPacker(buffer);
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
        } catch(Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public final byte[] toByteArray()
    {
        try {
            packer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] result = buffer.toByteArray();
        try {
            buffer.flush();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
