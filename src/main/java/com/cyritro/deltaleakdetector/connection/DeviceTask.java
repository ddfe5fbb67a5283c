/*
 * Package-private base storing the device connection that every task sends its commands through.
 */
package com.cyritro.deltaleakdetector.connection;

import com.cyritro.transport.DeviceConnection;

abstract class DeviceTask
{
    final DeviceConnection device;


    DeviceTask(DeviceConnection device)
    {
        this.device = device;
    }
}
