/*
 * Describes one server parsed from a fixed binary record: IPv4 address, index byte, 32-byte public
 * key, kind byte and status byte.
 */
package com.cyritro.iot;

import com.cyritro.iot.protocol.PublicKey2;
import com.cyritro.iot.util.UnsignedByte;

import java.net.InetAddress;
import java.util.Arrays;

public class Node {

    private InetAddress address;
    private PublicKey2 key;
    private UnsignedByte index;
    private UnsignedByte kind;
    private UnsignedByte status;

    /**
     * Leaves address and key null; the key can be set later through setKey, but the address has no
     * setter.
     */
    public Node() {
        index = new UnsignedByte();
        kind = new UnsignedByte();
        status = new UnsignedByte();
    }


    /**
     * Needs an array reaching index 38: bytes 0-3 are the address, 4 the index, 5-36 the key, 37
     * the kind and 38 the status. A shorter array throws ArrayIndexOutOfBoundsException when those
     * bytes are read.
     */
    public Node(byte[] serverInfo) {
        // IPv4 address is first 4 bytes
        byte[] octets = Arrays.copyOfRange(serverInfo, 0, 4);
        InetAddress addr = null;
        try {
            addr = InetAddress.getByAddress(octets);
        } catch (Exception e) {
            e.printStackTrace();
        }
        address = addr;

        // Server index right after that
        index = new UnsignedByte((short) serverInfo[4]);

        // Then the server public key
        key = new PublicKey2(Arrays.copyOfRange(serverInfo, 5, 5 + 32));

        // Then the kind...
        kind = new UnsignedByte((short) serverInfo[37]);

        // ... and status
        status = new UnsignedByte((short) serverInfo[38]);
    }

    public InetAddress getAddress() {
        return address;
    }

    public PublicKey2 getKey() {
        return key;
    }

    public void setKey(PublicKey2 key) {
        this.key = key;
    }

    public void setIndex(short b) {
        index.setValue(b);
    }

    public UnsignedByte getIndex() {
        return index;
    }
}
