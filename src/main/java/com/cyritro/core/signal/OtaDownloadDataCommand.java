/*
 * Sends one chunk of an OTA image: IdCommand gets 0x0B, and the body carries the chunk offset,
 * then its bytes as a binary value.
 */
package com.cyritro.core.signal;

public final class OtaDownloadDataCommand extends IdCommand
{
    private final long offset;
    private final byte[] data;

    public OtaDownloadDataCommand(long offset, byte[] data)
    {
        super(0x0B);

        this.offset = offset;
        // The array is kept as given, not copied.
        this.data = data;
    }

    @Override
    public final Request.MessageType getType()
    {
        return Request.MessageType.OTA_DOWNLOAD_DATA;
    }

    @Override
    final void writeBody(MessageWriter writer)
    {
        writer.writeLong(offset);
        writer.writeBinary(data);
    }
}
