/*
 * Base for server lists. Subclasses set type in their constructors, and each keeps either nodes or
 * addresses and ignores the other.
 */
package com.cyritro.iot;

import java.net.InetAddress;

public abstract class ServerList {

    ServerListType type;

    public abstract int size();

    public abstract void addNode(Node node);

    public abstract void addAddress(InetAddress address);


    public enum ServerListType {
        UNDEFINED,
        DIRECTORY,
        NODE
    }


}
