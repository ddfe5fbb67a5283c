/*
 * Marks the end of an OTA download, passing 0x0C to IdCommand without overriding writeBody.
 */
package com.cyritro.core.signal;

public final class OtaDownloadEndCommand extends IdCommand
{
    public OtaDownloadEndCommand()
    {
        super(0x0C);
    }

    @Override
    public final Request.MessageType getType()
    {
        return Request.MessageType.OTA_DOWNLOAD_END;
    }
}
