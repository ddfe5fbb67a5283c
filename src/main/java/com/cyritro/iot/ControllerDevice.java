package com.cyritro.iot;

import com.cyritro.iot.protocol.DerivedCoin;

/** This class represents an iOT Core controller device. */
public class ControllerDevice extends IotDevice
{
    private DerivedCoin request;

    /**
     * Construct with role controller.
     * @param pNetworkId Network id sent with lookup requests.
     * @param pRequest Controller Request
     */
    ControllerDevice(final byte pNetworkId, final DerivedCoin pRequest) {
        super(Role.CONTROLLER, pNetworkId);
        request = pRequest;
    }

    @Override
    byte[] getControllerPayload() {
        return request.toBytes();
    }

    @Override
    byte[] getAccessoryPayload () {
        return new byte[0];
    }
}
