/*
 * Receives per-step progress from the connection tasks; a call with success false is the last that
 * task makes.
 */
package com.cyritro.deltaleakdetector.connection;

public interface ConnectListener
{

    void onStep(Step step, boolean success);


    public enum Step
    {
        SET_CONFIG,
        REBOOT_DEVICE,
        CONNECT_BLE,
        JOIN_NETWORK,
        GET_IP_ADDRESS,
        CONNECT_WIFI
    }

}
