/*
 * Runs a subclass's compute against a connection through the final execute, storing the boolean
 * outcome and returning it.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.DeviceConnection;

public abstract class BoolResultCommand extends Request
{
    private boolean result = false;

    public BoolResultCommand() {}

    public final boolean execute(DeviceConnection controller)
    {
        result = compute(controller);
        return result;
    }

    abstract boolean compute(DeviceConnection controller);

}
