/*
 * Request whose type is reported as CUSTOM, built on IdCommand with 1000L given to its
 * constructor.
 */
package com.cyritro.deltaleakdetector.connection;

import com.cyritro.core.signal.IdCommand;
import com.cyritro.core.signal.Request.MessageType;

public class CustomRequest extends IdCommand
{


    public CustomRequest()
    {
        super(1000L);
    }

    @Override
    public MessageType getType()
    {
        return MessageType.CUSTOM;
    }
}
