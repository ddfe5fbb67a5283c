/*
 * Single-method callback that passes a ConnectionSettings to onMessage.
 */
package com.cyritro.transport;

public interface PacketCallback {

    void onMessage(ConnectionSettings connection);

}
