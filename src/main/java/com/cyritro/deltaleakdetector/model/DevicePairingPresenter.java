/*
 * Pairs the app with one BLE leak detector, chosen by the "leakDetectorPairingId" intent extra,
 * and then hands off to Wi-Fi search. unregisterClassListeners looks the device up and posts
 * CONNECT_DEVICE. isIgnored then reacts to the enum events that this class and its callbacks post:
 * a connect guarded by a 60-second timeout, a battery check, and a certificate request that feeds
 * CREATE_DETECTOR. On that event's result it writes the account code and SSID to the device.
 * Callbacks test screenActive so they do not navigate or report failures after the screen is left.
 * Back press tears the connection down and routes to the dashboard or the get-started screen.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.a.a.util.TaskExecutor;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.DeltaUuids;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.WifiSearchActivity;
import com.cyritro.deltaleakdetector.cloud.ExecutionEvent;
import com.cyritro.deltaleakdetector.connection.ConnectionCallback;
import com.cyritro.deltaleakdetector.connection.CustomRequest;
import com.cyritro.deltaleakdetector.connection.StringResponse;
import com.cyritro.deltaleakdetector.events.DetectorConfigEvent;
import com.cyritro.deltaleakdetector.events.DeviceSetupEvent;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.transport.Attribute;
import com.cyritro.transport.ConnectAttemptHandler;
import com.cyritro.transport.ConnectionState;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.HtcWorkaround;
import com.cyritro.transport.ProximityEvents;
import com.cyritro.core.signal.Packet;
import com.cyritro.core.signal.ReadAckResponse;
import com.cyritro.core.signal.ReadListener;
import com.cyritro.core.signal.WriteResponse;
import com.cyritro.core.signal.WriteListener;
import com.cyritro.core.signal.WriteRequest;

import java.util.concurrent.TimeUnit;

public class DevicePairingPresenter extends BaseScreenModel
{

    /**
     * The connection being paired. It is null before the lookup, after releaseDevice, or if the
     * BLE manager returned null, which is why several handlers check it first.
     */
    private DeviceConnection pairingDevice;

    /**
     * The pending timeout Runnable posted to the main handler. It is kept so cancelConnectTimeout
     * can remove exactly this instance.
     */
    private Runnable connectTimeoutTask = null;

    /**
     * Wall-clock milliseconds at which the current connect began. checkBatteryAndRequestCert
     * subtracts it to log the connect duration, and a failed attempt resets it to 0.
     */
    private double connectStartTime = 0;

    public DevicePairingPresenter(BaseActivity activity)
    {
        super(activity, DeviceSetupEvent.class);
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();

        // The lookup runs after the base class call. CONNECT_DEVICE is then posted so the connect
        // itself runs through isIgnored like the later steps.
        Intent intent = getIntent();
        String pairingId = intent.getStringExtra("leakDetectorPairingId");
        DeltaManager manager = DeltaManager.getInstance();
        pairingDevice = manager.getBleManager().getDevice(pairingId);

        postEnum(DeviceSetupEvent.CONNECT_DEVICE);
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        // Delegates straight to the base class's isIgnored, not to the override below.
        return super.isIgnored(event);
    }

    @Override
    public boolean isIgnored(Event event)
    {
        // Each event-type block returns true once it handles a case. An event matching no case
        // falls through to the next type and finally returns false.
        DeviceSetupEvent dse = event.getTypeAs(DeviceSetupEvent.class);
        if (dse != null)
        {
            switch (dse)
            {
                case CONNECT_DEVICE:
                    // A connect starts only when none is established or in progress. A repeated
                    // CONNECT_DEVICE during a connect does nothing but is still reported as
                    // handled.
                    if (pairingDevice != null && !pairingDevice.hasAnyState(ConnectionState.CONNECTED, ConnectionState.CONNECTING, ConnectionState.CONNECTING_OVERALL))
                    {
                        // Set only when a connect is actually started.
                        connectStartTime = System.currentTimeMillis();

                        // This is an exact, case-sensitive match on manufacturer and model
                        // strings; every other device skips the workaround.
                        if (Build.MANUFACTURER.equals("htc") && (Build.MODEL.equals("htc one") || Build.MODEL.equals("nexus 9")))
                        {
                            HtcWorkaround.apply(pairingDevice);
                        }
                        DeltaManager manager = DeltaManager.getInstance();
                        if (manager.hasPairingId(pairingDevice.getIdentifier()))
                        {
                            // If we're working with a device that was previously paired, then forget it, and remove it from our pairing ids.
                            manager.getBleManager().clearPairingKey(pairingDevice.getIdentifier());
                            manager.removePairingId(pairingDevice.getIdentifier());
                        }
                        // The first callback watches connection events and acts once INITIALIZED
                        // is reached. The second handles a connect attempt that failed.
                        pairingDevice.connectWithCallbacks(new ProximityEvents()
                        {
                            @Override
                            public void handle(ProximityEvent proximityEvent)
                            {
                                if (proximityEvent.hasState(ConnectionState.INITIALIZED))
                                {
                                    // Initialization counts as success, so the pending timeout
                                    // must not fire a late DEVICE_CONNECTION_FAILED.
                                    cancelConnectTimeout();
                                    // Replaces the connect-time callback with one that only
                                    // reports later drops, and only while the screen is active.
                                    pairingDevice.setStateCallback(new ProximityEvents()
                                    {
                                        @Override
                                        public void handle(ProximityEvent proximityEvent)
                                        {
                                            if (proximityEvent.enteredState(ConnectionState.DISCONNECTED) && screenActive)
                                            {
                                                postEnum(DisconnectEvent.RECEIVED_DISCONNECT);
                                            }
                                        }
                                    });
                                    // The pairing id is recorded only when
                                    // compareVersions("1.0.16", value) returns zero or less. This
                                    // happens before the battery check, so a stored id stays even
                                    // if the battery turns out too low.
                                    Attribute attr = pairingDevice.findCharacteristic(pairingDevice.getSequence(), DeltaUuids.DELTA_CHAR_01).findDescriptor(DeltaUuids.DELTA_CHAR_08);
                                    int cmp = AppUtils.compareVersions("1.0.16", attr.getStringValue());
                                    if (cmp <= 0)
                                    {
                                        DeltaManager.getInstance().addPairingId(pairingDevice.getIdentifier());
                                    }

                                    checkBatteryAndRequestCert();
                                }
                            }
                        }, new ConnectAttemptHandler()
                        {
                            @Override
                            public void handle(StateEntry result)
                            {
                                // Once the screen is inactive, failures are ignored entirely,
                                // including the timeout cancel, leaving teardown to onBackPressed.
                                if (screenActive)
                                {
                                    cancelConnectTimeout();
                                    connectStartTime = 0.0;
                                    // Out of range only asks the user to move closer. Unlike the
                                    // other failures, it neither re-enables device selection nor
                                    // stops scanning.
                                    if (pairingDevice != null && result.getResult() == FailReason.PAIRING_OUT_OF_RANGE)
                                    {
                                        postEnum(DeviceSetupEvent.MOVE_CLOSER_TO_DEVICE);
                                    }
                                    else
                                    {
                                        // A PAIRING_UNAVAILABLE status asks for a factory reset.
                                        // Any other status becomes a generic connection failure,
                                        // which this class also handles below by disconnecting.
                                        if (result.getStatus() == Packet.ErrorCode.PAIRING_UNAVAILABLE)
                                        {
                                            postEnum(DeviceSetupEvent.NEED_TO_FACTORY_RESET);
                                        }
                                        else
                                        {
                                            postEnum(DeviceSetupEvent.DEVICE_CONNECTION_FAILED);
                                        }
                                        postEnum(DeviceSetupEvent.ENABLE_DEVICE_SELECTION);
                                        DeltaManager.getInstance().getBleManager().stopScanning();
                                    }
                                }
                            }
                        });
                        // The timeout is armed only on the path that actually starts a connect. On
                        // expiry it posts DEVICE_CONNECTION_FAILED, which leads to a disconnect.
                        scheduleConnectTimeout();
                    }
                    return true;
                case DEVICE_CONNECTION_FAILED:
                    // This is reached from both the failure handler and the timeout, so a connect
                    // still pending after 60 seconds is told to disconnect.
                    if (pairingDevice != null)
                    {
                        pairingDevice.disconnect();
                    }
                    return true;
                case GET_DEVICE_CERT_ARN:
                    // Requests the certificate ARN from the device. The device passed as an
                    // argument with GET_DEVICE_CERT_ARN is not read; the field is used instead.
                    CustomRequest request = new CustomRequest();
                    pairingDevice.sendPacket(request, new ConnectionCallback<StringResponse>()
                    {
                        @Override
                        public void handle(StringResponse response)
                        {
                            // CREATE_DETECTOR is posted whether or not the request succeeded. On
                            // failure the ARN argument stays the empty string.
                            String arn = "";
                            if (response.isSuccess())
                            {
                                arn = response.getPayload();
                            }
                            Attribute account = pairingDevice.findDescriptor(pairingDevice.getSequence(), DeltaUuids.DELTA_CHAR_01, DeltaUuids.DELTA_CHAR_0A);
                            Attribute proof = pairingDevice.findDescriptor(pairingDevice.getSequence(), DeltaUuids.DELTA_CHAR_01, DeltaUuids.DELTA_CHAR_02);
                            String accountCode = account.getStringValue();
                            String proofOfLocation = proof.getStringValue();
                            // Newlines are stripped from the account-code descriptor before it is
                            // passed on as the endpoint. The proof-of-location value is passed
                            // unchanged.
                            String endpoint = accountCode.replace("\n", "");
                            // The arguments are posted in this order: endpoint, proof of location,
                            // Cognito id, ARN.
                            postEnum(DetectorConfigEvent.CREATE_DETECTOR, endpoint, proofOfLocation, DeltaManager.getInstance().getCloudManager().getCognitoId(), arn);
                        }
                    });
                    return true;

            }
        }

        DetectorConfigEvent dce = event.getTypeAs(DetectorConfigEvent.class);
        if (dce != null)
        {
            switch (dce)
            {
                case CREATE_DETECTOR_RESULT:
                    // Arg 0 is the success flag. On success, args 1 and 2 are the account code and
                    // Wi-Fi SSID; on failure, arg 1 is the exception.
                    boolean success = (Boolean) event.getArg(0);
                    if (success)
                    {
                        // A back press may have released the device while the cloud request was in
                        // flight. The result is then consumed without any write.
                        if (pairingDevice == null)
                        {
                            return true;
                        }
                        String accountCode = (String) event.getArg(1);
                        String wifiSsid = (String) event.getArg(2);
                        WriteRequest.Builder builder = new WriteRequest.Builder();
                        // Both writes go in one request: the account code to DELTA_CHAR_0B and the
                        // SSID to DELTA_CHAR_0A.
                        builder.addWrite(pairingDevice.getSequence(), DeltaUuids.DELTA_CHAR_01, DeltaUuids.DELTA_CHAR_0B, accountCode);
                        builder.addWrite(pairingDevice.getSequence(), DeltaUuids.DELTA_CHAR_01, DeltaUuids.DELTA_CHAR_0A, wifiSsid);
                        pairingDevice.sendPacket(builder.build(), new WriteListener()
                        {
                            @Override
                            public void handle(WriteResponse response)
                            {
                                // Only a fully successful write moves on to Wi-Fi search. It
                                // carries the pairing id forward and marks this screen inactive so
                                // the guarded callbacks stay quiet.
                                if (response.allSucceeded())
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("leakDetectorPairingId", pairingDevice.getIdentifier());
                                    startActivityWithExtrasAndFlags(WifiSearchActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                    screenActive = false;
                                }
                                else if (!response.isSuccessFor(DeltaUuids.DELTA_CHAR_0B))
                                {
                                    // If the DELTA_CHAR_0B write failed, this branch reports the
                                    // endpoint failure even when the other write failed too. The
                                    // last branch is reached only when 0B succeeded and 0A did
                                    // not.
                                    postEnum(DeviceSetupEvent.WRITING_DEVICE_ENDPOINT_FAILED);
                                }
                                else
                                {
                                    postEnum(DeviceSetupEvent.WRITING_CERT_ARN_FAILED);
                                }
                            }
                        });
                    }
                    else
                    {
                        // A failure is only logged. No event is posted, so the screen stays where
                        // it is.
                        Exception e = (Exception) event.getArg(1);
                        e.printStackTrace();
                    }
                    return true;
            }

        }

        DisconnectEvent de = event.getTypeAs(DisconnectEvent.class);
        if (de != null)
        {
            switch (de)
            {
                case POP_BACK_TO_DASH:
                    // Uses the same routing as onBackPressed, but neither disconnects the device
                    // nor cancels the timeout.
                    if (screenActive)
                    {
                        DeltaManager manager = DeltaManager.getInstance();
                        if (manager.getDataStore().hasDetectors())
                        {
                            startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        else
                        {
                            startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    }
                    return true;
            }
        }

        return false;
    }

    private void checkBatteryAndRequestCert()
    {
        // The level is truncated to int before comparing, which matters at the edge: 20.9 becomes
        // 20 and fails, while 21.0 passes.
        Attribute batteryChar = pairingDevice.findCharacteristic(pairingDevice.getSequence(), DeltaUuids.OTHER_CHAR_01)
                .findDescriptor(DeltaUuids.OTHER_CHAR_03);
        double battLevel = batteryChar.getDoubleValue();
        if ((int) battLevel > 20)
        {
            // The logged duration is the milliseconds from connectStartTime to now.
            double duration = System.currentTimeMillis() - connectStartTime;
            DeltaManager.getInstance().getCloudRepository().logEvent(new ExecutionEvent(ExecutionEvent.ConnectionType.BLE_CONNECT, duration));
            // Goes back through isIgnored's GET_DEVICE_CERT_ARN case. A low battery stops the flow
            // here and leaves the device connected.
            postEnum(DeviceSetupEvent.GET_DEVICE_CERT_ARN, pairingDevice);
        }
        else
        {
            postEnum(DeviceSetupEvent.NOT_ENOUGH_BATTERY);
        }
    }

    private void scheduleConnectTimeout()
    {
        connectTimeoutTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (screenActive)
                {
                    postEnum(DeviceSetupEvent.DEVICE_CONNECTION_FAILED);
                }
            }
        };
        // Converts 60 seconds to 60000 ms.
        long delay = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
        // The Runnable runs on the main thread. If the screen is inactive by then, it posts
        // nothing.
        TaskExecutor.getMainHandler().postDelayed(connectTimeoutTask, delay);
    }

    private void cancelConnectTimeout()
    {
        // The task is null before the first connect. removeCallbacks on a task that already ran or
        // was removed has no effect, so repeated calls are harmless.
        if (connectTimeoutTask != null)
        {
            TaskExecutor.getMainHandler().removeCallbacks(connectTimeoutTask);
        }
    }

    /**
     * A paired device is sent a request and released only after the acknowledgement arrives. The
     * pairing id is removed only if the acknowledgement succeeds. Scanning is stopped and
     * auto-connect turned back on right away, without waiting.
     */
    private void disconnectDevice()
    {
        if (pairingDevice != null)
        {
            if (pairingDevice.isPaired())
            {
                pairingDevice.sendWithCallback(new ReadListener()
                {
                    @Override
                    public void handle(ReadAckResponse response)
                    {
                        if (response.isSuccess())
                        {
                            DeltaManager.getInstance().removePairingId(pairingDevice.getIdentifier());
                        }
                        releaseDevice();
                    }
                });
            }
            else
            {
                releaseDevice();
            }
        }
        DeltaManager.getInstance().getBleManager().stopScanning();
        DeltaManager.getInstance().getBleManager().setAutoConnect(true);
    }

    private void releaseDevice()
    {
        // Clearing the state callback first keeps the disconnect this method causes from being
        // reported as RECEIVED_DISCONNECT.
        pairingDevice.setStateCallback(null);
        pairingDevice.disconnect();
        // Nulling the field makes the null checks in the event handlers treat the device as gone.
        pairingDevice = null;
    }

    @Override
    public void onBackPressed()
    {
        // This is set first so the timeout, the connect-failure handler and the disconnect
        // callback that fire during teardown all see the screen as inactive.
        screenActive = false;
        cancelConnectTimeout();
        disconnectDevice();

        DeltaManager manager = DeltaManager.getInstance();
        if (manager.getDataStore().hasDetectors())
        {
            startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else
        {
            startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
    }
}
