package com.cyritro.core.signal;

import com.cyritro.units.Handler2;
import com.cyritro.units.Payload;

public interface AuthMessage extends Handler2<AuthMessage.AuthPayload>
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
