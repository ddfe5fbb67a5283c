package com.cyritro.iot;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** iOT address type. This wraps an InetSocketAddress object. */
// region Implementation
public class HostAddress {

    // region Enumerations
    public enum AddressType {
        UNDEFINED, IPV4, IPV6,
    }
    // endregion

    // region Private Members
    private InetSocketAddress socketAddress;
    private AddressType addressType;
    // endregion

    // region Public Methods
    public void setSocketAddress(final InetSocketAddress value) {
        socketAddress = value;
        if (socketAddress.getAddress() instanceof Inet6Address) {
            addressType = AddressType.IPV6;
        } else {
            addressType = AddressType.IPV4;
        }
    }

    public void setAddress(final InetAddress value, final int port) {
        socketAddress = new InetSocketAddress(value, port);
        if (value instanceof Inet6Address) { addressType = AddressType.IPV6; } else { addressType = AddressType.IPV4; }
    }

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    public void setPort(int value) {
        socketAddress = new InetSocketAddress(socketAddress.getAddress(), value);
    }

    public int getPort() {
        return socketAddress.getPort();
    }

    public void incrementPort() {
        setPort(socketAddress.getPort() + 1);
    }

    public AddressType getAddressType() { return addressType; }

    public boolean isUsable() { return isValidAddress(getSocketAddress().getAddress()); }

    public static boolean isValidAddress(final InetAddress value) {
        boolean result = true;

        if (value instanceof Inet4Address) {
            final byte[] b = value.getAddress();
            if (b[0] == 0 || b[0] == -1 || b[3] == 0 || b[3] == -1) {
                result = false;
            }
        }
        return result;
    }

    // endregion
}
//endregion
