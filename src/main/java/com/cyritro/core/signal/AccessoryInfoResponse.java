/*
 * Reads an accessory-info reply body as a fixed sequence of MessagePack values with no map keys. A
 * packed int becomes a name, and eight longs and one boolean follow into fields. Any read failure
 * stops parsing and records BAD_MESSAGE.
 */
package com.cyritro.core.signal;

import org.msgpack.core.MessageUnpacker;

import com.cyritro.transport.ByteUtils;

public final class AccessoryInfoResponse extends SimpleResponse
{
    private String name;
    private long vendorId;
    private long productId;
    private long hardwareVersion;
    private long firmwareVersion;
    private long protocolVersion;
    private boolean certified;
    private long featureFlags;
    private long batteryLevel;
    private long lastUpdated;

    AccessoryInfoResponse(byte[] response)
    {
        super(response);
    }

    @Override
    protected final void parseBody(MessageUnpacker unpacker)
    {
        try
        {
            // The name travels as an int: its bytes from ByteUtils.intToBytes are reversed in
            // place, then decoded with the platform default charset.
            int nameInt = unpacker.unpackInt();
            byte[] cmdBytes = ByteUtils.intToBytes(nameInt);
            ByteUtils.reverseBytes(cmdBytes);
            name = new String(cmdBytes);
            // Values are positional, so the sender must emit them in exactly this order. A missing
            // or extra value shifts every later field or raises an exception.
            vendorId = unpacker.unpackLong();
            productId = unpacker.unpackLong();
            hardwareVersion = unpacker.unpackLong();
            firmwareVersion = unpacker.unpackLong();
            protocolVersion = unpacker.unpackLong();
            certified = unpacker.unpackBoolean();
            featureFlags = unpacker.unpackLong();
            batteryLevel = unpacker.unpackLong();
            lastUpdated = unpacker.unpackLong();
        } catch (Exception e)
        {
            // A failure stops parsing; BAD_MESSAGE is recorded so isSuccess is false.
            e.printStackTrace();
            applyError(Packet.ErrorCode.BAD_MESSAGE);
        }
    }
}
