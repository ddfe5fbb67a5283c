/*
 * Four DNS-SD backend constants, with no fields or behaviour.
 */
package com.cyritro.transport;

public enum DnsSdBackend {

    NSD,
    TINYDNSSD,
    RXDNSSD,
    JMDNS

}
