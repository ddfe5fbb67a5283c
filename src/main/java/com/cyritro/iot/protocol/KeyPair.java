/*
 * Mutable holder pairing a PublicKey2 under localKey with a PrivateKey2 under remoteKey; both stay
 * null until their setters run.
 */
package com.cyritro.iot.protocol;

public final class KeyPair {
    private PublicKey2 localKey;
    private PrivateKey2 remoteKey;

    public final PublicKey2 getLocalKey() {
        return localKey;
    }

    public final void setLocalKey(PublicKey2 localKey) {
        this.localKey = localKey;
    }

    public final PrivateKey2 getRemoteKey() {
        return remoteKey;
    }

    public final void setRemoteKey(PrivateKey2 remoteKey) {
        this.remoteKey = remoteKey;
    }
}
