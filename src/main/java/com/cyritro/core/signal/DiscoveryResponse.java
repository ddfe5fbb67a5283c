/*
 * Decodes a discovery reply into a set of DeviceRecord objects, each holding Characteristic sets
 * that in turn hold Attribute sets with optional Metadata. Every level is a MessagePack array of
 * maps keyed by small integers. Control descends parseBody, parseAccessories, parseServices,
 * parseCharacteristics, then parseMetadata and parseUuid for leaf values. Unknown keys have their
 * value skipped and logged, so later keys stay aligned. Each level catches its own exceptions:
 * services and characteristics then give empty sets, metadata and UUIDs give null, and accessories
 * keeps the records added so far. Callers read the result through getAccessories.
 */
package com.cyritro.core.signal;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessageUnpacker;

import com.cyritro.transport.Attribute;
import com.cyritro.transport.BleUuids;
import com.cyritro.transport.ByteUtils;
import com.cyritro.transport.Characteristic;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.DeviceManager;
import com.cyritro.transport.DeviceRecord;
import com.cyritro.transport.Logger;
import com.cyritro.transport.Metadata;

public final class DiscoveryResponse extends Response
{
    /**
     * Stays null unless parseBody runs, and a fresh set replaces it on each parse.
     */
    private Set<DeviceRecord> accessories;

    /**
     * Handed to every DeviceRecord built in parseAccessories.
     */
    private final DeviceConnection session;

    DiscoveryResponse(DeviceConnection session, byte[] discovery)
    {
        // Passes false and calls parseHeader itself only after session is set, so any parsing it
        // starts sees the session that each DeviceRecord needs.
        super(discovery, false);

        this.session = session;
        parseHeader();
    }

    @Override
    protected final void parseBody(MessageUnpacker unpacker)
    {
        try
        {
            // The set is created before reading, so records added before a failure are kept.
            accessories = new HashSet<>(1);
            // amt is the number of key/value pairs, and the loop reads exactly that many.
            int amt = unpacker.unpackMapHeader();
            int count = 0;
            int key;

            while (count < amt)
            {
                // A key that does not fit an int throws and ends the whole map read at the catch
                // below.
                key = unpacker.unpackInt();
                switch (key)
                {
                    case 1:
                        // Key 1 holds the accessory array. A repeated key 1 adds more records to
                        // the same set.
                        parseAccessories(unpacker);
                        break;

                    default:
                        // skipValue consumes the unknown value so the next unpackInt reads a key.
                        // Without it the value would be taken as the next key.
                        unpacker.skipValue();
                        getLogger().error("DiscoveryResponse", String.format("ParseMap: Received an invalid key. [key=%d]", key));
                        break;
                }
                count++;
            }
        } catch (Exception e)
        {
            getLogger().error("DiscoveryResponse", "Error parsing database map! Message: " + e.getMessage());
        }
    }

    /**
     * Parses the array of accessories, each with its id and services.
     *
     * @param unpacker MessageUnpacker object that needs to be parsed from the payload
     */
    private void parseAccessories(MessageUnpacker unpacker)
    {
        try
        {
            // Each array element is one accessory map.
            int arSize = unpacker.unpackArrayHeader();
            int mapSize;
            long key = -1;
            Set<Characteristic> services;

            for (int i = 0; i < arSize; i++)
            {
                mapSize = unpacker.unpackMapHeader();
                // Reset for each accessory so nothing carries over from the previous one. A map
                // without key 4 gives id -1, and one without key 2 gives an empty service set.
                key = -1;
                services = new HashSet<>(0);
                for (int u = 0; u < mapSize; u++)
                {
                    long mapKey = unpacker.unpackLong();
                    // Keys are read as long at this level. For example, the map {4: 7, 2: [...]}
                    // yields DeviceRecord(session, 7, parsed services).
                    if (mapKey == 4)
                    {
                        key = unpacker.unpackLong();
                    } else if (mapKey == 2)
                    {
                        services = parseServices(unpacker);
                    } else
                    {
                        unpacker.skipValue();
                        getLogger().error("DiscoveryResponse", "Value is not an int/uint, or Array. Invalid message format while unpacking Accessory map!");
                    }
                }

                // A record is built even when keys were missing, using the defaults above. Whether
                // equal records collapse in the set depends on DeviceRecord's equality.
                DeviceRecord record = new DeviceRecord(session, key, services);
                accessories.add(record);

            }
        } catch (Exception e)
        {
            // An exception abandons the remaining accessories, but records already added stay in
            // the set.
            getLogger().error("DiscoveryResponse", "Error parsing accessories! Message: " + e.getMessage());
        }
    }

    /**
     * Parses the services of an accessory.
     *
     * @param unpacker The unpacker object.
     * @return the parsed services, or an empty set on error.
     */
    private Set<Characteristic> parseServices(MessageUnpacker unpacker)
    {
        Set<Characteristic> records;
        int mapSize;
        long key;
        Set<Attribute> characteristics;
        UUID uuid;

        try
        {
            int arraySize = unpacker.unpackArrayHeader();
            // Sized to the declared element count.
            records = new HashSet<>(arraySize);
            for (int i = 0; i < arraySize; i++)
            {
                mapSize = unpacker.unpackMapHeader();
                characteristics = new HashSet<>(0);
                // Defaults for a service map without keys 4 or 5: id -1 and a null UUID.
                key = -1;
                uuid = null;

                for (int u = 0; u < mapSize; u++)
                {
                    // Key 5 is the UUID, 3 the characteristics array and 4 the id, the same id key
                    // as at the accessory level.
                    switch (unpacker.unpackInt())
                    {
                        case 5:
                            uuid = parseUuid(unpacker);
                            break;

                        case 3:
                            characteristics = parseCharacteristics(unpacker);
                            break;

                        case 4:
                            key = unpacker.unpackLong();
                            break;

                        default:
                            unpacker.skipValue();
                            getLogger().error("DiscoveryResponse", "UnpackServices: Invalid key when parsing services!");
                            break;
                    }
                }

                Characteristic rec = new Characteristic(key, uuid, characteristics);
                records.add(rec);
            }
        } catch (Exception e)
        {
            getLogger().error("DiscoveryResponse", "Error parsing Services! Message: " + e.getMessage());
            // Unlike parseAccessories, an error here discards every service already parsed and
            // returns an empty set.
            records = new HashSet<>(0);
        }
        return records;
    }

    /**
     * @param unpacker MessageUnpacker object that you need to parse the MessagePack bytes from.
     * @return A Set<Attribute> from the device characteristics, or an empty set on error.
     */
    private Set<Attribute> parseCharacteristics(MessageUnpacker unpacker)
    {
        int amount;
        int mapSize;
        Set<Attribute> attributes;
        long key;
        long length;
        UUID objectType;
        long attributeId;
        Metadata meta;
        Object val;
        boolean isWritable;
        try
        {
            amount = unpacker.unpackArrayHeader();
            // Sized to the declared number of attribute maps.
            attributes = new HashSet<>(amount);
            for (int i = 0; i < amount; i++)
            {
                mapSize = unpacker.unpackMapHeader();
                // Defaults when keys are absent: id -1, not writable, no type, attributeId 0,
                // length 0, and null value and metadata.
                key = -1;
                isWritable = false;
                objectType = null;
                attributeId = 0;
                val = null;
                meta = null;
                length = 0;

                for (int u = 0; u < mapSize; u++)
                {
                    switch (unpacker.unpackInt())
                    {
                        case 4:
                            key = unpacker.unpackLong();
                            break;

                        case 5:
                            objectType = parseUuid(unpacker);
                            break;

                        case 6:
                            attributeId = unpacker.unpackLong();
                            break;

                        case 7:
                            isWritable = unpacker.unpackBoolean();
                            break;

                        case 10:
                            meta = parseMetadata(unpacker);
                            break;

                        case 9:
                            // Key 9 holds an array: its header count is read but not used, and
                            // exactly two elements are consumed, first the length and then the
                            // value, whose type Response.unpackValue decides.
                            unpacker.unpackArrayHeader();
                            length = unpacker.unpackLong();
                            val = unpackValue(unpacker);
                            break;

                        default:
                            unpacker.skipValue();
                            getLogger().error("DiscoveryResponse", "UnpackServices: Unrecognized key!");
                            break;
                    }
                }

                // Built with whatever was found, so a map missing key 9 gives length 0 and a null
                // value.
                Attribute attr = new Attribute(key, attributeId, isWritable, objectType, length, val, meta);
                attributes.add(attr);
            }
        } catch (Exception e)
        {
            getLogger().error("DiscoveryResponse", "Error parsing characteristics! Message: " + e.getMessage());
            // As with services, an error discards all attributes parsed so far.
            attributes = new HashSet<>(0);
        }
        return attributes;
    }

    /**
     * Parses the metadata for attributes.
     *
     * @param unpacker MessageUnpacker object you need to parse from the payload.
     * @return Metadata object, or null on error.
     */
    private Metadata parseMetadata(MessageUnpacker unpacker)
    {
        String name;
        int arSize;
        double min, max, step;
        long unit, scale;

        Metadata meta;
        try
        {
            // Reads a map header, so arSize counts key/value pairs.
            arSize = unpacker.unpackMapHeader();
            // Defaults for absent keys: empty name, unit -1, min, max and step 0, and scale 1.
            name = "";
            unit = -1;
            min = 0;
            max = 0;
            step = 0;
            scale = 1;

            for (int i = 0; i < arSize; i++)
            {
                switch (unpacker.unpackInt())
                {
                    case 11:
                        name = unpacker.unpackString();
                        break;

                    case 12:
                        unit = unpacker.unpackLong();
                        break;

                    case 13:
                        min = unpacker.unpackDouble();
                        break;

                    case 14:
                        max = unpacker.unpackDouble();
                        break;

                    case 15:
                        step = unpacker.unpackDouble();
                        break;

                    case 16:
                        scale = unpacker.unpackLong();
                        break;

                    default:
                        unpacker.skipValue();
                        getLogger().error("DiscoveryResponse", "UnpackMetadata: Unrecognized map key!");
                        break;
                }
            }

            meta = new Metadata(name, unit, min, max, step, scale);
        } catch (Exception e)
        {
            getLogger().error("DiscoveryResponse", "Error parsing MetaData! Message: " + e.getMessage());
            // Null here leaves the attribute as it would be without key 10.
            meta = null;
        }
        return meta;
    }

    /**
     * Parses the object type into a UUID, either from an 8/16/32-bit integer or from a binary value.
     *
     * @param unpacker Payload Unpacking object.
     * @return the UUID, or null if the format is not recognized or parsing fails.
     */
    private UUID parseUuid(MessageUnpacker unpacker)
    {
        UUID rvalue = null;

        try
        {
            // The format is peeked without being consumed so the right decoder can be chosen.
            // 64-bit integers and BIN16/BIN32 fall to default, where the value is skipped and null
            // is given.
            MessageFormat fmt = unpacker.getNextFormat();
            switch (fmt)
            {
                case POSFIXINT:
                case INT8:
                case UINT8:
                case INT16:
                case UINT16:
                case INT32:
                case UINT32:
                    // All 8-, 16- and 32-bit integer forms go to BleUuids.fromInt together with a
                    // fixed base UUID string.
                    rvalue = BleUuids.fromInt(unpacker.unpackInt(), "00000000-0000-1000-8000-0026BB765291");
                    break;

                case BIN8:
                    // A BIN8 payload is at most 255 bytes, and all of it goes to ByteUtils.toUuid
                    // whatever its length.
                    int length = unpacker.unpackBinaryHeader();
                    byte[] bytes = new byte[length];
                    unpacker.readPayload(bytes);
                    rvalue = ByteUtils.toUuid(bytes);
                    break;

                default:
                    unpacker.skipValue();
                    getLogger().error("DiscoveryResponse", "Service object type not of int/uint16/32, or array. Invalid type!");
                    break;
            }
        } catch (Exception e)
        {
            // A read error gives null, the same result as an unrecognised format.
            getLogger().error("DiscoveryResponse", "Unable to parse objectType (UUID). Message: " + e.getMessage());
        }

        return rvalue;
    }

    private Logger getLogger()
    {
        // Looks up the logger on every call through DeviceManager's shared instance, passing a
        // null Context.
        return DeviceManager.getInstance((Context) null).getLogger();
    }

    public final Set<DeviceRecord> getAccessories()
    {
        // Returns the internal set without copying, so caller changes alter this response. The
        // value is null if parseBody never ran.
        return accessories;
    }
}
