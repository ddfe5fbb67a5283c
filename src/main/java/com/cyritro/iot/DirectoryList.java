/*
 * A server list that keeps only addresses, in the order added; nodes passed to addNode are
 * ignored, and the initial capacity of ten is not a limit.
 */
package com.cyritro.iot;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DirectoryList extends ServerList {

    private List<InetAddress> addresses = new ArrayList<>(10);

    public DirectoryList() {
        this.type = ServerListType.DIRECTORY;

    }

    public InetAddress getAddress(int index) {
        return addresses.get(index);
    }

    @Override
    public int size() {
        return addresses.size();
    }

    @Override
    public void addNode(Node node) {

    }

    @Override
    public void addAddress(InetAddress address) {
        addresses.add(address);
    }
}
