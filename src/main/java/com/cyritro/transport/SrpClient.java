/*
 * Thin wrapper over a native SRP client held through a handle from EncryptUtil. setParams stores a
 * value that generatePublicKey, computeSharedKey and computeProof pass back in, so it must be
 * called before them. resetHandle starts over with a new native client and params set to 0.
 */
package com.cyritro.transport;

import com.cyritro.enc.EncryptUtil;

final class SrpClient {

    private int params = 0;
    /**
     * A native client is created as soon as the object is built.
     */
    private long clientHandle = createClientHandle();

    public SrpClient()
    {
    }

    public final void setUsername(String username)
    {
        EncryptUtil.setUsername(clientHandle, username);
    }

    public final void setParams(int identifier, byte[] payload)
    {
        // Keeps the native result for the later calls; it is 0 until set and again after
        // resetHandle.
        params = EncryptUtil.setParams(clientHandle, identifier, payload);
    }

    public final byte[] generatePublicKey()
    {
        return EncryptUtil.genPub(clientHandle, params);
    }

    public final void setPassword(String password)
    {
        EncryptUtil.setAuthPassword(clientHandle, password);
    }

    public final byte[] computeSharedKey(byte[] payload)
    {
        return EncryptUtil.computeKey(clientHandle, payload, params);
    }

    public final byte[] computeProof()
    {
        return EncryptUtil.respond(clientHandle, params);
    }

    public final boolean verifyProof(byte[] payload)
    {
        return EncryptUtil.verify(clientHandle, payload);
    }

    public final void resetHandle()
    {
        params = 0;
        // Starts a new native client, so the next exchange begins from a fresh handle.
        clientHandle = createClientHandle();
    }

    private static long createClientHandle()
    {
        // Handle of a new native client.
        return EncryptUtil.newClient();
    }
}
