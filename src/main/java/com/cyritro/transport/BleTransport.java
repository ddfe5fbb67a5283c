/*
 * Runs a BLE device as a BaseChannel. initialize installs an init transaction, canHandle starts
 * the connect, and the device's state listener turns link events into notifyConnected and
 * notifyDisconnected. On Lollipop and later the init transaction asks for an MTU and may test it
 * with a full-size write. It then enables notifications and polls the notify characteristic until
 * its first byte is zero before calling succeed. After that, writeData sends to the write
 * characteristic, and each successful write or qualifying notification starts a read loop that
 * feeds length-prefixed frames to handleData; the settled MTU lives in one static field that every
 * instance shares.
 */
package com.cyritro.transport;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleDeviceConfig;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.BleNode;
import com.cyritro.sweetblue.BleTransaction;
import com.cyritro.sweetblue.DeviceStateListener;
import com.cyritro.sweetblue.utils.Event;
import com.cyritro.sweetblue.utils.Utils;
import com.cyritro.core.signal.GetIdCommand;
import com.cyritro.units.Percent;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

final class BleTransport extends BaseChannel
{

    /**
     * Service holding both characteristics; the init transaction names it explicitly in its calls,
     * while writeData and startReadLoop pass only the characteristic UUID.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("47495078-0001-491E-B9A4-F85CD01C3698");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("47495078-0002-491E-B9A4-F85CD01C3698");
    private static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("47495078-0003-491E-B9A4-F85CD01C3698");

    /**
     * Shared by every instance for the life of the process. Null means no MTU is settled, so start
     * requests the configured size, and a probe or a single timeout retry may follow; once it is
     * set, later connects request it directly and skip the probe.
     */
    private static Integer negotiatedMtu;

    final BleDevice device;
    /**
     * Set by initialize; the listeners and writeData dereference it, so it must be set before any
     * of them run.
     */
    private DeviceConnection connection;


    /**
     * Last connect request, stored by canHandle and handle; writeMtuProbe reuses it through the
     * connection's transport when it reconnects after an MTU timeout.
     */
    private ConnectAttemptHandler connectRequest;


    /**
     * Makes every later init transaction ask for 50 bytes, as after a failed MTU probe.
     */
    static void useFallbackMtu()
    {
        negotiatedMtu = 50;
    }

    BleTransport(final BleDevice device)
    {
        this.device = device;
        // A drop into DISCONNECTED is reported only when the device is not in a short-term
        // reconnect, so a brief link loss is not passed on as a disconnect; entering that
        // reconnect resets the connection instead.
        this.device.setListener_State(new DeviceStateListener()
        {
            @Override public void onEvent(final BleDevice.StateListener.StateEvent event)
            {
                if (event.didEnter(BleDeviceState.DISCONNECTED))
                {
                    if (!event.device().is(BleDeviceState.RECONNECTING_SHORT_TERM))
                    {
                        notifyDisconnected();
                    }
                }
                else if (event.didEnter(BleDeviceState.INITIALIZED))
                {
                    notifyConnected();
                }
                else if (event.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM))
                {
                    connection.resetForReconnect();
                }
                else if (event.didExit(BleDeviceState.RECONNECTING_SHORT_TERM))
                {

                    // Leaving a short-term reconnect reports connected again only if the device is
                    // already INITIALIZED; otherwise nothing is reported here.
                    if (event.device().is(BleDeviceState.INITIALIZED))
                    {
                        notifyConnected();
                    }
                }
            }
        });

        // Device-wide listener that acts only on notifications; other read and write results
        // arriving here are ignored.
        this.device.setListener_ReadWrite(new BleDevice.ReadWriteListener()
        {
            @Override
            public void onEvent(final Event e)
            {
                handleEvent((BleDevice.ReadWriteListener.ReadWriteEvent) e);
            }

            public void handleEvent(final BleDevice.ReadWriteListener.ReadWriteEvent e)
            {
                if (e.isNotification())
                {
                    // An empty notification or a complete frame starts a read loop on the notify characteristic
                    if (e.data().length < 1 || isValidFrame(e.data()))
                    {
                        startReadLoop();
                    }
                }
            }
        });
    }

    @Override
    public final void initialize(DeviceConnection connection)
    {
        this.connection = connection;

        // Works on a clone of the device config and installs it with setConfig, so every later
        // connect uses an init transaction built for this connection that starts from the
        // platform's configured MTU.
        BleDeviceConfig config = device.getConfig().clone();
        config.defaultInitTransaction = new MtuInitTransaction(this.connection.getManager().getPlatform().mtuSize);
        ((MtuInitTransaction) config.defaultInitTransaction).setConnection(connection);

        device.setConfig(config);
    }

    @Override
    public final boolean canHandle(final ConnectAttemptHandler a)
    {
        // Stores the request, replaces the device's connection-fail listener, then starts the
        // connect with the init transaction installed by initialize; it returns true whatever
        // happens next.
        connectRequest = a;
        device.setListener_ConnectionFail(new BleDevice.DefaultConnectionFailListener(5, 5)
        {
            @Override
            public BleNode.ConnectionFailListener.Please onEvent(final BleDevice.ConnectionFailListener.ConnectionFailEvent event)
            {
                BleNode.ConnectionFailListener.Please p = super.onEvent(event);
                // The disconnect is reported and the failure resolved only when the default policy
                // stops retrying, so attempts it retries stay silent.
                if(!p.isRetry())
                {
                    notifyDisconnected();
                    connection.resolveFailure(a, event);
                }
                return p;
            }
        });
        device.connect(device.getConfig().defaultInitTransaction);
        return true;
    }

    @Override
    public final void close()
    {
        device.disconnect();
    }

    @Override public void handle(final ConnectAttemptHandler connectRequest)
    {
        this.connectRequest = connectRequest;
    }

    public final void closeGracefully()
    {
        device.setListener_Notification(null);
        device.disconnectWhenReady();
    }

    public final void writeData(byte[] data)
    {
        // Checks run in order: null or empty data first, then INITIALIZED state; each failure
        // reports an error with an empty message and writes nothing.
        if (data == null || data.length == 0)
        {
            connection.getManager().notifyError(ErrorCode.EMPTY_DATA, "");
        }
        else if (!device.is(BleDeviceState.INITIALIZED))
        {
            connection.getManager().notifyError(ErrorCode.NOT_CONNECTED, "");
        }
        else
        {
            device.write(WRITE_CHARACTERISTIC_UUID, data, new BleDevice.ReadWriteListener()
            {
                @Override
                public void onEvent(final Event e)
                {
                    handleEvent((BleDevice.ReadWriteListener.ReadWriteEvent) e);
                }

                public void handleEvent(final BleDevice.ReadWriteListener.ReadWriteEvent event)
                {
                    // A successful write starts the read loop that collects the reply; a failed
                    // one calls notifyReady, reports SEND_WRITE_FAILED with the status and starts
                    // no read.
                    if (event.wasSuccess())
                    {
                        startReadLoop();
                    }
                    else
                    {
                        notifyReady();
                        connection.getManager().notifyError(ErrorCode.SEND_WRITE_FAILED, event.status().toString());
                    }
                }
            });
        }
    }

    @Override
    public final void write(byte[] data)
    {
        writeData(data);
    }

    @Override
    public final TransportType getState()
    {
        return TransportType.BLE;
    }

    @Override
    public final int getPriority()
    {
        // Priority is the raw RSSI value, while getChannel gives the same signal as a percentage.
        return device.getRssi();
    }

    @Override
    public final Percent getChannel()
    {
        return Percent.ofDouble(device.getRssiPercent().toDouble());
    }

    @Override public final boolean isActive()
    {
        // Always false, so DeviceTracker's check after creating a transport logs nothing for BLE.
        return false;
    }

    /**
     * Reads the notify characteristic with one listener instance that re-issues reads with itself,
     * so its retrying flag lasts across the loop. A success clears the flag and reads again while
     * the data parses as a frame. A failed read is retried once; a second failure in a row calls
     * notifyReady and reports SEND_READ_FAILED. For example, fail, valid frame, fail keeps the
     * loop going, because the success reset the flag.
     */
    private void startReadLoop()
    {
        device.read(NOTIFY_CHARACTERISTIC_UUID, new BleDevice.ReadWriteListener()
        {
            int retries = 0;
            int attempts = 0;
            boolean retrying = false;

            @Override
            public void onEvent(final Event event)
            {
                handleEvent((BleDevice.ReadWriteListener.ReadWriteEvent) event);
            }

            public final void handleEvent(final BleDevice.ReadWriteListener.ReadWriteEvent event)
            {
                if (event.wasSuccess())
                {
                    retrying = false;
                    final byte[] data = event.data();
                    // An invalid frame, or false from handleData, ends the loop without any
                    // report.
                    if (isValidFrame(data))
                    {
                        device.read(NOTIFY_CHARACTERISTIC_UUID, this);
                    }
                }
                else if (retrying)
                {
                    retrying = false;
                    notifyReady();
                    connection.getManager().notifyError(ErrorCode.SEND_READ_FAILED, event.status().toString());
                }
                else
                {
                    retrying = true;
                    device.read(NOTIFY_CHARACTERISTIC_UUID, this);
                }
            }
        });
    }

    /**
     * A frame is one unsigned length byte followed by the payload, and the result is handleData's
     * answer for that payload. For example, {3, a, b, c, d} gives len 3 and payload {a, b, c},
     * with d ignored; a first byte of 0xC8 reads as 200 because of the mask. A length beyond the
     * data is padded with zero bytes by copyOfRange, so {4, a} yields {a, 0, 0, 0}. Empty data or
     * a zero length byte returns false without calling handleData.
     */
    private boolean isValidFrame(final byte[] data)
    {
        if (data.length == 0) return false;

        int len = ((int) data[0]) & 0xff;
        if (len < 1) return false;

        return handleData(Arrays.copyOfRange(data, 1, len + 1));
    }

    /**
     * Init transaction that the library runs after each connect. It ends through succeed in
     * readNotifyValue or through fail in enableNotifications and readNotifyValue, and the
     * connection it is given supplies error reporting and logging.
     */
    static final class MtuInitTransaction extends BleTransaction.Init
    {
        private DeviceConnection connection;
        /**
         * Requested MTU from the platform config; start uses it only while no MTU is settled.
         */
        private int mtu;

        public MtuInitTransaction(final int mtu)
        {
            this.mtu = mtu;
        }

        public void setConnection(final DeviceConnection connection)
        {
            this.connection = connection;
        }

        @Override
        protected void onEnd(final BleDevice device, BleTransaction.EndReason errorCode)
        {
            // Only a FAILED end is acted on. The connection disconnects at once, then on the
            // manager's worker the failure is resolved as INIT_TXN_FAILED and the resulting entry
            // is handed to the connection's current callback.
            if (errorCode == BleTransaction.EndReason.FAILED)
            {
                connection.disconnect();
                connection.getManager().postToWorker(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ConnectAttemptHandler.StateEntry entry = connection.resolveFailure(ConnectAttemptHandler.FailReason.INIT_TXN_FAILED);
                        connection.currentCallback.handle(entry);
                    }
                });
            }
        }


        @Override
        public final void start(final BleDevice device)
        {
            // An MTU settled by any earlier connection takes precedence over the configured one.
            final int mtu = negotiatedMtu == null ? this.mtu : negotiatedMtu.intValue();

            // MTU requests need Lollipop or later; older devices go straight to enabling
            // notifications.
            if (Utils.isLollipop())
            {
                device.setMtu(mtu, new BleDevice.ReadWriteListener()
                {
                    @Override
                    public void onEvent(final Event event)
                    {
                        handleEvent((BleDevice.ReadWriteListener.ReadWriteEvent) event);
                    }

                    public void handleEvent(final BleDevice.ReadWriteListener.ReadWriteEvent e)
                    {
                        if (!e.wasSuccess())
                        {
                            if (connection != null)
                            {
                                // The first timeout before any MTU is settled forces 50,
                                // disconnects, reports the error and calls start again right away;
                                // with negotiatedMtu now set, this branch cannot repeat. A null
                                // connection skips all reporting and goes straight to
                                // notifications.
                                if (negotiatedMtu == null && e.status() == BleDevice.ReadWriteListener.Status.TIMED_OUT)
                                {
                                    negotiatedMtu = 50;
                                    device.disconnect();
                                    connection.getManager().notifyError(ErrorCode.FAILED_TO_SET_MTU, e.status().toString());
                                    connection.getManager().getLogger().info("BleTransport", "Request to change MTU size failed with due to a time out. Retrying with MTU size of 50...");

                                    start(device);
                                    return;
                                }

                                // Any other failure, or a timeout once an MTU is settled, is
                                // reported and logged, and the transaction still moves on to
                                // notifications.
                                connection.getManager().notifyError(ErrorCode.FAILED_TO_SET_MTU, e.status().toString());
                                connection.getManager().getLogger().info("BleTransport", "Request to change MTU size failed with status: " + e.status());
                            }

                            enableNotifications(device);

                        }
                        else
                        {
                            // On success no probe runs if an MTU is already settled or the request
                            // was below 50; in the latter case the request is recorded. With a
                            // configured size of 23, for example, 23 is settled without a test.
                            // Otherwise the size reported by the event is probed before
                            // notifications are enabled.
                            if ((negotiatedMtu != null) || (MtuInitTransaction.this.mtu < 50))
                            {
                                if (negotiatedMtu == null)
                                {
                                    negotiatedMtu = MtuInitTransaction.this.mtu;
                                }
                                enableNotifications(device);

                            }
                            else
                            {
                                connection.getManager().getLogger().warn("BleTransport", "MTU size negotiated, testing write with MTU size of " + e.mtu());
                                // The optional platform delay blocks this thread before the probe;
                                // any exception from sleep, including interruption, is swallowed.
                                if (com.cyritro.units.Duration.isValid(connection.getManager().getPlatform().mtuTestDelay))
                                {
                                    try
                                    {
                                        Thread.sleep(connection.getManager().getPlatform().mtuTestDelay.getMillis());
                                    }
                                    catch (final Exception ignored)
                                    {
                                    }
                                }

                                // The callback acts only on success; on failure writeMtuProbe
                                // disconnects by itself, and the transaction does not move on
                                // here.
                                writeMtuProbe(device, e.mtu(), new ResultCallback()
                                {
                                    @Override
                                    public void onResult(final boolean success)
                                    {
                                        if (success)
                                        {
                                            enableNotifications(device);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
            else
            {
                enableNotifications(device);
            }
        }


        /**
         * The random payload is mtu minus the encoded size of an empty GetIdCommand, so the probe
         * write grows with the MTU under test.
         */
        private void writeMtuProbe(final BleDevice device, final int mtu, final ResultCallback callback)
        {
            // Random payload sized by the MTU minus the encoded size of an empty command
            byte[] garbage = new byte[mtu - new GetIdCommand().encode(null).length];
            Random rg = new Random();
            rg.nextBytes(garbage);

            GetIdCommand g = new GetIdCommand(garbage);

            // A successful write is followed by a read of the notify characteristic; the read's
            // result is not checked, and its completion alone settles the MTU and reports success.
            device.write(SERVICE_UUID, WRITE_CHARACTERISTIC_UUID, g.encode(null), new BleDevice.ReadWriteListener()
            {
                @Override
                public void onEvent(final Event event)
                {
                    handleEvent((BleDevice.ReadWriteListener.ReadWriteEvent) event);
                }

                public void handleEvent(final BleDevice.ReadWriteListener.ReadWriteEvent evt)
                {
                    boolean success = evt.wasSuccess();
                    boolean requestNewMtu = false;

                    if (success)
                    {
                        device.read(SERVICE_UUID, NOTIFY_CHARACTERISTIC_UUID, new BleDevice.ReadWriteListener()
                        {
                            @Override
                            public void onEvent(final Event event)
                            {
                                handleEvent((BleDevice.ReadWriteListener.ReadWriteEvent) event);
                            }

                            public void handleEvent(final BleDevice.ReadWriteListener.ReadWriteEvent e)
                            {
                                negotiatedMtu = mtu;

                                if (callback != null)
                                {
                                    callback.onResult(true);
                                }
                            }
                        });
                    }
                    else if (evt.status() == BleDevice.ReadWriteListener.Status.TIMED_OUT)
                    {
                        connection.getManager().notifyError(ErrorCode.MTU_FALSE_POSITIVE, "");

                        // Here we assume this phone has the MTU false positive bug.
                        // So the best course of action is to disconnect and try again, negotiating an MTU
                        // of 50 bytes.
                        negotiatedMtu = 50;
                        requestNewMtu = true;
                        connection.getManager().getLogger().info("MtuTest", "MTU test write timed out. Assuming this phone has the MTU bug, will now disconnect and request MTU of 50.");
                    }
                    else
                    {
                        connection.getManager().getLogger().info("MtuTest", "MTU test write failed with status: " + evt.status().name());
                    }

                    // Every failure reports false to the callback and disconnects. Only a timeout
                    // also schedules a reconnect: after 500 ms it waits for DISCONNECTED and then
                    // connects with the stored request, and that attempt's start sees the MTU
                    // fixed at 50 and skips the probe.
                    if(!success)
                    {
                        if(callback != null)
                        {
                            callback.onResult(success);
                        }
                        connection.disconnect();

                        if(requestNewMtu)
                        {
                            connection.getManager().postToWorkerDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(connection.hasState(ConnectionState.DISCONNECTED))
                                    {
                                        // The cast reads connectRequest from the BleTransport that
                                        // owns this connection, the request last stored by
                                        // canHandle or handle.
                                        connection.connect(((BleTransport) connection.transport).connectRequest);
                                    }
                                    else
                                    {
                                        // While the connection is not yet disconnected, the check
                                        // repeats every 50 ms with no limit.
                                        connection.getManager().postToWorkerDelayed(this, 50L);
                                    }
                                }
                            }, 500L);
                        }
                    }
                }
            });
        }

        /**
         * On success, reads the notify value, which calls succeed once it reads 0x00. On failure,
         * ends the transaction as failed, which reaches onEnd with FAILED.
         */
        private void enableNotifications(final BleDevice device)
        {
            device.enableNotify(SERVICE_UUID, NOTIFY_CHARACTERISTIC_UUID, new BleDevice.ReadWriteListener()
            {
                @Override
                public void onEvent(final Event event)
                {
                    handleEvent((BleDevice.ReadWriteListener.ReadWriteEvent) event);
                }

                public void handleEvent(final BleDevice.ReadWriteListener.ReadWriteEvent e)
                {
                    if (e.wasSuccess())
                    {
                        if (!device.is(BleDeviceState.INITIALIZED) && connection != null
                                && connection.hasState(ConnectionState.RECONNECTING))
                        {
                        }

                        readNotifyValue(device);
                    }
                    else
                    {
                        fail();
                    }
                }
            });
        }

        /**
         * Reads the notify characteristic again and again until a read returns data whose first
         * byte is 0, then succeeds. Empty data or any other first byte reads again with no limit,
         * and a failed read fails the transaction. For example, reads of {1}, {}, {0, 7} succeed
         * on the third.
         */
        private void readNotifyValue(final BleDevice device)
        {
            device.read(SERVICE_UUID, NOTIFY_CHARACTERISTIC_UUID, new BleDevice.ReadWriteListener()
            {
                @Override
                public void onEvent(final Event event)
                {
                    handleEvent((BleDevice.ReadWriteListener.ReadWriteEvent) event);
                }

                public void handleEvent(final BleDevice.ReadWriteListener.ReadWriteEvent e)
                {
                    if (e.wasSuccess())
                    {
                        if (e.data().length > 0 && e.data()[0] == 0)
                        {
                            // success
                            succeed();
                        }
                        else
                        {
                            // when finished, should be 0x00
                            readNotifyValue(device);
                        }
                    }
                    else
                    {
                        fail();
                    }
                }
            });
        }

        private interface ResultCallback
        {
            void onResult(boolean success);
        }


    }
}
