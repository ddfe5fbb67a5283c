/*
 * Parses the reply to a read: a MessagePack array of entry arrays, each holding an id, a key and a
 * status, plus an extra number and a value when the entry has five elements and succeeded. Results
 * can be checked together with allSucceeded or looked up by key. They can also be looked up by
 * service and characteristic UUID through the connection's findHandle.
 */
package com.cyritro.core.signal;

import java.util.UUID;

import com.cyritro.transport.DeviceConnection;
import org.msgpack.core.MessageUnpacker;

public final class ReadResponse extends Response
{

    private ReadResult[] entries;
    private final DeviceConnection gateway;

    ReadResponse(DeviceConnection controller, byte[] data)
    {
        super(data, true);
        gateway = controller;
    }

    @Override
    protected final void parseBody(MessageUnpacker reader)
    {
        try
        {
            int size = reader.unpackArrayHeader();
            entries = new ReadResult[size];
            for(int i = 0; i < size; i++) {
                int value = reader.unpackArrayHeader();
                long id = reader.unpackLong();
                ReadResult result;
                long key = reader.unpackLong();
                long status = reader.unpackLong();
                // An entry keeps its value only when its status is 0 and it has five elements. For
                // example, [7, 42, 0, 1, v] stores v, while [7, 42, 3] is kept with status 3,
                // extra 0 and a null value.
                if (status != 0 || value != 5) {
                    result = new ReadResult(id, key, status);
                } else {
                    long extra = reader.unpackLong();
                    Object entryValue = unpackValue(reader);
                    result = new ReadResult(id, key, status, extra, entryValue);
                }
                entries[i] = result;
            }

        }
        catch (Exception e) { entries = null; e.printStackTrace(); }
    }

    public final boolean allSucceeded()
    {
        boolean result = false;
        // An empty entry list counts as failure, and so does an unsuccessful base response.
        if(isSuccess() && entries != null && entries.length > 0) {
            for(ReadResult entry : entries) {
                if (!entry.isOk()) {
                    return result;
                }
            }
            return true;
        }
        return result;
    }

    public final Object getValue(long key)
    {
        if(entries != null) {
            for(ReadResult entry : entries) {
                if (entry.key == key) {
                    // Only the first entry with this key is checked. A failed entry, like a
                    // missing key, yields "" rather than null.
                    return entry.isOk() ? entry.value : "";
                }
            }
        }
        return "";
    }

    public final byte[] getBytes(long key)
    {
        Object result = getValue(key);
        if(!(result instanceof byte[])) {
            result = new byte[0];
        }
        return (byte[]) result;
    }

    public final byte[] getBytesFor(UUID serviceUuid, UUID characteristicUuid)
    {
        return getBytes(gateway.findHandle(serviceUuid, characteristicUuid));
    }


    public static final class ReadResult
    {

        public final long id;
        public final long key;
        public final long status;
        public final long extra;
        public final Object value;

        ReadResult(long rid, long k, long stat)
        {
            id = rid;
            key = k;
            status = stat;
            extra = 0;
            value = null;
        }

        ReadResult(long rid, long k, long stat, long e, Object val)
        {
            id = rid;
            key = k;
            status = stat;
            extra = e;
            value = val;
        }

        public final boolean isOk()
        {
            return status == 0;
        }

    }

}
