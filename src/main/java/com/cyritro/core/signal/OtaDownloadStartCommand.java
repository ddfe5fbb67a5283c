/*
 * Starts an OTA download: IdCommand gets 0x0A, and the body holds the image type, the image size
 * and a total size built from three bytes.
 */
package com.cyritro.core.signal;

public final class OtaDownloadStartCommand extends IdCommand
{
    private final byte type;
    private final long size;
    private final long totalSize;

    /**
     * Masking each byte with 0xFF keeps it unsigned. Bytes 0x01, 0x02, 0xFF give 65536 + 512 + 255
     * = 66303, and the largest total is 16777215.
     */
    public OtaDownloadStartCommand(byte imageType, long imageSize, byte totalByte1, byte totalByte2, byte totalByte3)
    {
        super(0x0A);

        this.type = imageType;
        this.size = imageSize;
        // three bytes combined, most significant first
        this.totalSize = (totalByte1 & 0xFF) * 256 * 256 + (totalByte2 & 0xFF) * 256 + (totalByte3 & 0xFF);
    }

    @Override
    public final Request.MessageType getType()
    {
        return Request.MessageType.OTA_DOWNLOAD_START;
    }

    @Override
    final void writeBody(MessageWriter writer)
    {
        // Body order is type, image size, then total size.
        writer.writeByte(type);
        writer.writeLong(size);
        writer.writeLong((long) totalSize);
    }
}
