/*
 * Static helpers that decode reply bytes into events, network entries, connection settings or
 * strings. Each one calls createUnpacker to step past a fixed header, then reads the body by
 * position. Exceptions are printed and swallowed. parseServices and parseEntries then return null,
 * parseAccessoryInfo returns settings holding only the fields set before the failure, and
 * parseStrings returns the strings read so far.
 */
package com.cyritro.core.signal;

import java.io.IOException;
import java.util.ArrayList;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import com.cyritro.transport.ByteUtils;
import com.cyritro.transport.ConnectionSettings;
import com.cyritro.transport.EventSink;
import com.cyritro.deltaleakdetector.security.NetworkEntry;
import com.cyritro.deltaleakdetector.security.WifiSecurity;

public final class ResponseParser
{
    public static EventSink.Event[] parseServices(byte[] response)
    {
        // Stays null if anything throws, so callers must handle null.
        EventSink.Event[] events = null;
        try
        {
            MessageUnpacker unpacker = createUnpacker(response);
            events = readServiceArray(unpacker);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return events;
    }

    public static ArrayList<NetworkEntry> parseEntries(byte[] networks)
    {
        ArrayList<NetworkEntry> entries = null;
        try
        {
            MessageUnpacker unpacker = createUnpacker(networks);
            entries = readEntryArray(unpacker);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return entries;
    }

    public static ConnectionSettings parseAccessoryInfo(byte[] response)
    {
        // Created up front, so a failed read still returns an object with the setters already
        // applied.
        ConnectionSettings cc = new ConnectionSettings();
        try
        {
            MessageUnpacker unpacker = createUnpacker(response);
            // The name is decoded as in AccessoryInfoResponse: the int's bytes are reversed and
            // then read with the default charset.
            byte[] cmdBytes = ByteUtils.intToBytes(unpacker.unpackInt());

            ByteUtils.reverseBytes(cmdBytes);
            cc.setName(new String(cmdBytes));
            cc.setTimeout(unpacker.unpackLong());
            cc.setInterval(unpacker.unpackLong());
            cc.setDelay(unpacker.unpackLong());
            cc.setWindow(unpacker.unpackLong());
            cc.setRetries(unpacker.unpackLong());
            cc.setEnabled(unpacker.unpackBoolean());
            cc.setPeriod(unpacker.unpackLong());
            cc.setMode(unpacker.unpackLong());
            cc.setValue(unpacker.unpackLong());
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return cc;
    }

    public static ArrayList<String> parseStrings(byte[] response)
    {
        // Created before reading, so a failure returns the partial list rather than null.
        ArrayList<String> strings = new ArrayList<>();
        try
        {
            MessageUnpacker unpacker = createUnpacker(response);
            int arSize = unpacker.unpackArrayHeader();
            for (int i = 0; i < arSize; i++)
            {
                strings.add(unpacker.unpackString());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return strings;
    }


    // Creates an unpacker positioned past the message header fields.
    private static MessageUnpacker createUnpacker(byte[] response) throws IOException
    {
        // The header layout is int, int, byte, long, boolean, long, all discarded. A reply with
        // another header shape shifts every body read.
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(response);
        unpacker.unpackInt();
        unpacker.unpackInt();
        unpacker.unpackByte();
        unpacker.unpackLong();
        unpacker.unpackBoolean();
        unpacker.unpackLong();

        return unpacker;
    }

    private static EventSink.Event[] readServiceArray(MessageUnpacker unpacker) throws IOException
    {
        int len = unpacker.unpackArrayHeader();
        // One slot per declared event.
        EventSink.Event[] events = new EventSink.Event[len];

        for (int i = 0; i < len; i++)
        {
            // Each event is an array read as three longs and a value. Its header count is ignored.
            unpacker.unpackArrayHeader();
            long seq = unpacker.unpackLong();
            long clk = unpacker.unpackLong();
            long ts = unpacker.unpackLong();
            // Response.unpackValue decides the value's Java type from its MessagePack format.
            Object val = Response.unpackValue(unpacker);
            events[i] = new EventSink.Event(seq, clk, ts, val);
        }

        return events;
    }

    private static ArrayList<NetworkEntry> readEntryArray(MessageUnpacker unpacker) throws IOException
    {
        int arSize = unpacker.unpackArrayHeader();
        // Capacity matches the declared entry count.
        ArrayList<NetworkEntry> entries = new ArrayList<>(arSize);
        for (int i = 0; i < arSize; i++)
        {

            // Each entry is an array of id, name, security code, first-seen and last-seen. Its
            // header count is ignored.
            unpacker.unpackArrayHeader();
            long id = unpacker.unpackLong();
            String name = unpacker.unpackString();
            // The long is narrowed to int for WifiSecurity.fromValue, so 0x400004 maps to WPA2_AES
            // and an unlisted code maps to INVALID.
            WifiSecurity sec = WifiSecurity.fromValue((int) unpacker.unpackLong());
            long firstSeen = unpacker.unpackLong();
            long lastSeen = unpacker.unpackLong();

            NetworkEntry entry = new NetworkEntry(id, name, sec, firstSeen, lastSeen);
            entries.add(entry);
        }

        return entries;
    }
}
