package com.cyritro.transport;

public enum ConnectResult {

    /**
     * The connection was successfully established.
     */
    SUCCESS,

    /**
     * The device is not connected.
     */
    NOT_CONNECTED,

    /**
     * The connection is already established or in the progress of being connected.
     */
    CONNECTED,

    /**
     * The connection could not be established because the specified device was null.
     */
    NULL_DEVICE,

    /**
     * The connection could not be established due to a transport failure.
     */
    TRANSPORT_FAILURE,

    /**
     * The connection could not be established because a matching target device was not found to connect to.
     */
    NO_MATCHING_TARGET,

    /**
     * The connection could not be established because no password was given for pairing.
     */
    EMPTY_PASSWORD,

    /**
     * The connection could not be established because the target network is unreachable.
     */
    NETWORK_UNREACHABLE,

    /**
     * The connection could not be established due to an internal failure.
     */
    INTERNAL_FAILURE;

    /**
     * status must not be null, because a switch on a null enum throws NullPointerException. Any
     * reason not listed below maps to SUCCESS. NOT_CONNECTED, NO_MATCHING_TARGET,
     * NETWORK_UNREACHABLE and INTERNAL_FAILURE are never returned here.
     */
    static ConnectResult fromStatus(ConnectAttemptHandler.FailReason status) {

        final ConnectResult result;

        switch (status) {
            case NULL_DEVICE:
                result = ConnectResult.NULL_DEVICE;
                break;
            case PAIRING_FAILED:
            case PAIRING_NOT_AVAILABLE:
            case NATIVE_CONNECTION_FAILED:
            case DISCOVERING_SERVICES_FAILED:
            case ROGUE_DISCONNECT:
                result = ConnectResult.TRANSPORT_FAILURE;
                break;
            // An existing connection or pairing is reported as CONNECTED, not as a failure.
            case ALREADY_CONNECTING_OR_CONNECTED:
            case ALREADY_PAIRED:
                result = ConnectResult.CONNECTED;
                break;
            case NO_PASSWORD:
                result = ConnectResult.EMPTY_PASSWORD;
                break;
            default:
                result = ConnectResult.SUCCESS;
                break;

        }
        return result;
    }

}
