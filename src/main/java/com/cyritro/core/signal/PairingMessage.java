package com.cyritro.core.signal;

public interface PairingMessage
{
    // marker interface
}
