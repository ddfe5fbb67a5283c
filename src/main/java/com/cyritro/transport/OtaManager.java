package com.cyritro.transport;

import com.cyritro.core.signal.OtaCommitCommand;
import com.cyritro.core.signal.OtaDownloadDataCommand;
import com.cyritro.core.signal.OtaDownloadEndCommand;
import com.cyritro.core.signal.OtaDownloadStartCommand;
import com.cyritro.core.signal.Packet;
import com.cyritro.core.signal.ResponseCallback;
import com.cyritro.core.signal.SimpleResponse;
import com.cyritro.units.UpdateStage;

import java.util.Arrays;

/**
 * Puts a firmware image on a connected device: start then the image in chunks then end, with
 * DOWNLOADING progress in percent; resuming continues a download cut short, or commits a finished
 * one so the device installs it. Any failed step ends the update with the reply's error.
 */
final class OtaManager
{
    /**
     * Image bytes per data command; the encrypted framing carries at most 1024 plaintext bytes a
     * frame, so a command with its header fits in one.
     */
    private static final int CHUNK_SIZE = 512;

    private final DeviceConnection connection;
    private byte[] image;
    private byte major;
    private byte minor;
    private byte patch;
    private int offset;
    private boolean downloaded;
    private ResultCallback callback;

    OtaManager(DeviceConnection connection)
    {
        this.connection = connection;
    }

    void start(byte[] image, byte major, byte minor, byte patch, ResultCallback callback)
    {
        this.image = image;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.offset = 0;
        this.downloaded = false;
        this.callback = callback;
        progress(0);
        send(new OtaDownloadStartCommand((byte) 0, image.length, major, minor, patch), new Step()
        {
            @Override void next()
            {
                sendData();
            }
        });
    }

    /**
     * Without a started update there is nothing to resume: OTA_INVALID_STATE.
     */
    void resume(ResultCallback callback, boolean restartIfFinished)
    {
        this.callback = callback;
        if (image == null)
        {
            end(Packet.ErrorCode.OTA_INVALID_STATE);
        }
        else if (!downloaded)
        {
            sendData();
        }
        else if (restartIfFinished)
        {
            start(image, major, minor, patch, callback);
        }
        else
        {
            send(new OtaCommitCommand(), new Step()
            {
                @Override void next()
                {
                    end(null);
                }
            });
        }
    }

    private void sendData()
    {
        if (offset >= image.length)
        {
            send(new OtaDownloadEndCommand(), new Step()
            {
                @Override void next()
                {
                    downloaded = true;
                    end(null);
                }
            });
            return;
        }
        final int length = Math.min(CHUNK_SIZE, image.length - offset);
        send(new OtaDownloadDataCommand(offset, Arrays.copyOfRange(image, offset, offset + length)), new Step()
        {
            @Override void next()
            {
                offset += length;
                progress((int) (offset * 100L / image.length));
                sendData();
            }
        });
    }

    /**
     * A command that cannot be queued (not connected, say) ends the update with IO_ERROR.
     */
    private void send(com.cyritro.core.signal.Request request, Step step)
    {
        if (connection.sendPacket(request, step) != ConnectResult.SUCCESS)
        {
            end(Packet.ErrorCode.IO_ERROR);
        }
    }

    private void progress(int percent)
    {
        if (callback != null)
        {
            callback.onValue(UpdateStage.DOWNLOADING, percent);
        }
    }

    /**
     * A null error is success.
     */
    private void end(Packet.ErrorCode error)
    {
        connection.getStates().removeFlag(ConnectionState.PERFORMING_OTA);
        if (callback == null)
        {
            return;
        }
        if (error == null)
        {
            callback.onComplete();
        }
        else
        {
            callback.onError(error);
        }
    }

    /**
     * One command's reply: on success the update goes on, otherwise it ends.
     */
    private abstract class Step implements ResponseCallback
    {
        abstract void next();

        @Override
        public void handle(SimpleResponse response)
        {
            if (response.isSuccess())
            {
                next();
            }
            else
            {
                end(response.getErrorCode());
            }
        }
    }
}
