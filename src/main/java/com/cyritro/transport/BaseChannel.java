/*
 * Abstract base for transport channels that passes connection events and incoming bytes to one
 * optional Listener. Subclasses implement the transport operations and call the package-private
 * notify and handleData methods. The listener can only be set through attachListener, which also
 * starts the subclass via initialize.
 */
package com.cyritro.transport;

import com.cyritro.units.Percent;
import com.cyritro.units.Stateful;

abstract class BaseChannel implements Stateful {

    interface Listener {

        void onConnected();

        void onDisconnected();

        void onReady();

        boolean onData(byte[] dataInput);
    }

    public abstract TransportType getState();

    public abstract boolean canHandle(ConnectAttemptHandler state);

    public abstract void handle(ConnectAttemptHandler state);

    public abstract int getPriority();

    public abstract Percent getChannel();

    public abstract void write(byte[] payload);

    public abstract void close();

    public abstract void initialize(DeviceConnection owner);

    private Listener listener;

    /**
     * Stores the listener before calling initialize, so any callback fired during initialization
     * already reaches it; calling again replaces the listener and initializes again.
     */
    public void attachListener(DeviceConnection owner, Listener listener) {
        this.listener = listener;
        initialize(owner);
    }

    void notifyConnected() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    void notifyDisconnected() {
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    void notifyReady() {
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * Returns the listener's answer for the bytes, or false when no listener is attached.
     */
    boolean handleData(byte[] data) {
        if (listener != null) {
            return listener.onData(data);
        }
        return false;
    }

    void onTimeout(long timeoutMillis) {
    }

}
