/*
 * Holds one service-discovery backend chosen by DnsSdBackend, passes start, stop, dispatch and
 * isRunning to it, and remembers whether it was started and with which service name. setKind swaps
 * the backend at runtime: a started holder is stopped, the backend is rebuilt when the kind
 * differs, and it is restarted with the last name. Every backend it builds gets the same context
 * and listener.
 */
package com.cyritro.transport;

import android.content.Context;

final class TransportHolder
{
    private DnsSdBackend kind;
    private final ServiceListener listener;
    private final Context context;

    private ServiceTransport impl;
    private String serviceName;

    private boolean started = false;

    TransportHolder(Context context, DnsSdBackend kind, ServiceListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.kind = kind;
        this.impl = createImpl();
    }

    /**
     * A started holder is stopped and restarted even when the kind is unchanged, reusing the same
     * backend in that case.
     */
    public final void setKind(DnsSdBackend kind)
    {
        boolean needStart = started;
        if (needStart)
        {
            stop();
        }
        if ((this.kind != kind) || (impl == null))
        {
            this.kind = kind;
            impl = createImpl();
        }
        if (needStart)
        {
            start(serviceName);
        }
    }

    /**
     * The name is kept so setKind can restart a new backend with it.
     */
    public final void start(final String serviceName)
    {
        started = true;
        this.serviceName = serviceName;
        impl.start(serviceName);
    }

    public final void stop()
    {
        started = false;
        impl.stop();
    }

    public final void dispatch(ServiceRecord record)
    {
        impl.dispatch(record);
    }

    public final boolean isRunning()
    {
        return impl.isRunning();
    }

    /**
     * Any DnsSdBackend value not listed here builds NsdScanner.
     */
    private ServiceTransport createImpl()
    {
        ServiceTransport transport;
        switch (kind)
        {
            case JMDNS:
                transport = new JmDnsScanner(context, listener);
                break;
            case RXDNSSD:
                transport = new RxDnssdScanner(context, listener);
                break;
            case TINYDNSSD:
                transport = new ServiceDiscovery(context, listener);
                break;
            default:
                transport = new NsdScanner(context, listener);
                break;
        }
        return transport;
    }


    interface ServiceTransport
    {
        void dispatch(ServiceRecord r);

        void start(String serviceName);

        void stop();

        boolean isRunning();
    }


    public interface ServiceListener
    {
        void onNameChanged(String name);

        void onStarted();

        void onStopped();

        void onUpdate(ServiceRecord r);

        void onRemove(ServiceRecord r);

        void onAdd(ServiceRecord r);

        void onRecord(ServiceRecord r);

        void onNameSet(String name);
    }

}
