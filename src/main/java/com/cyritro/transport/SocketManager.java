/*
 * Keeps a host name, label and port, and a 40-character host name keeps only its first 36
 * characters.
 */
package com.cyritro.transport;

public class SocketManager {

    private final String name;
    private final String label;
    private final int port;

    public SocketManager(String hostName, String label, int port) {
        // Names are capped at 36 characters
        if (hostName.length() > 36) {
            this.name = hostName.substring(0,36);
        } else {
            this.name = hostName;
        }
        this.label = label;
        this.port = port;
    }


}
