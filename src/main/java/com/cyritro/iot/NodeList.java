/*
 * A server list that holds Node objects in insertion order; addAddress does nothing here.
 */
package com.cyritro.iot;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NodeList extends ServerList {

    private List<Node> nodes = new ArrayList<>();


    public NodeList() {
        this.type = ServerListType.NODE;
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    @Override
    public int size() {
        return nodes.size();
    }


    @Override
    public void addAddress(InetAddress address) {

    }


    /**
     * Appends the other list's Node references rather than copies, so a change to a node shows in
     * both lists.
     */
    public void addAll(NodeList list){
        nodes.addAll(list.nodes);
    }


    public void clear() {
        nodes.clear();
    }

    @Override
    public void addNode(Node node) {
        nodes.add(node);
    }



}
