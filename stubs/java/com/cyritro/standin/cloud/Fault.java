package com.cyritro.standin.cloud;

/**
 * Part of the cloud stand-in (stands in for AWS): a service error, sent as the service sends it
 * (HTTP status, error type and message).
 */
final class Fault extends RuntimeException {
    final int status;
    final String type;

    Fault(int status, String type, String message) {
        super(message);
        this.status = status;
        this.type = type;
    }
}
