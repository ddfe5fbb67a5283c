/*
 * Declares a PayloadHandler for AuthPayload, a Payload holding the given byte array as is, without
 * copying.
 */
package com.cyritro.core.signal;

import com.cyritro.units.PayloadHandler;
import com.cyritro.units.Payload;

public interface AuthMessage extends PayloadHandler<AuthMessage.AuthPayload>
{
    class AuthPayload extends Payload
    {
        private final byte[] data;

        public AuthPayload(byte[] data)
        {
            this.data = data;
        }
    }
}
