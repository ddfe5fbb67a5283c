/*
 * Extends MessagePacker with two writers that emit the UINT32 marker (0xCE) followed by raw bytes
 * through writePayload. Before writing, they use reflection to reach the superclass's private
 * ensureCapacity. create builds an instance through PackerConfigImpl, whose newPacker also returns
 * an ExtendedPacker, so the config and the factory yield the same subclass.
 */
package com.cyritro.core.signal;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.buffer.MessageBufferOutput;
import org.msgpack.core.buffer.OutputStreamBufferOutput;

import com.cyritro.transport.ByteUtils;

public class ExtendedPacker extends MessagePacker
{
    protected ExtendedPacker(MessageBufferOutput out, MessagePack.PackerConfig config)
    {
        super(out, config);
    }


    public static ExtendedPacker create(OutputStream stream)
    {
        PackerConfigImpl cfg = new PackerConfigImpl();
        return cfg.create(stream);
    }

    /**
     * Copies the given bytes after the marker with no length check. A reader takes the four bytes
     * after 0xCE as the value, so {0,0,1,0} gives a five-byte record read as a uint32.
     */
    public final MessagePacker writeRawBytes(byte[] bytes) throws IOException
    {
        // Asks for five bytes of room, the size of the marker plus four value bytes, whatever the
        // array length.
        ensureCapacity(0x05);
        byte[] rValue = new byte[bytes.length + 1];
        rValue[0] = MessagePack.Code.UINT32;
        System.arraycopy(bytes, 0, rValue, 1, bytes.length);
        writePayload(rValue);
        return this;
    }

    /**
     * This always emits the 0xCE marker plus four bytes from ByteUtils.intToBytes, whatever the
     * value.
     */
    public final MessagePacker writeUint32(int value) throws IOException
    {
        ensureCapacity(0x05);
        byte[] rVal = new byte[5];
        rVal[0] = (byte) MessagePack.Code.UINT32;
        // Only four bytes from intToBytes are copied, so the record is always five bytes, with the
        // byte order that intToBytes produces.
        System.arraycopy(ByteUtils.intToBytes(value), 0, rVal, 1, 4);
        writePayload(rVal);
        return this;
    }

    /**
     * Returns false when the reflective lookup or call throws. Neither writer in this class checks
     * the result before writing.
     */
    public boolean ensureCapacity(int len)
    {
        boolean rvalue = true;
        try
        {
            // calls MessagePacker's private ensureCapacity through reflection
            Method ensureCapacity = MessagePacker.class.getDeclaredMethod("ensureCapacity", int.class);
            ensureCapacity.setAccessible(true);
            ensureCapacity.invoke(this, len);
        } catch (Exception e)
        {
            e.printStackTrace();
            rvalue = false;
        }
        return rvalue;
    }

    public static class PackerConfigImpl extends MessagePack.PackerConfig
    {
        @Override
        public MessagePacker newPacker(OutputStream out)
        {
            // Overridden so that code creating packers through this config also gets an
            // ExtendedPacker.
            return create(out);
        }

        public ExtendedPacker create(OutputStream out)
        {
            // Buffers the stream with the buffer size configured on this config.
            return new ExtendedPacker(
                    new OutputStreamBufferOutput(out, getBufferSize()), this);
        }
    }
}
