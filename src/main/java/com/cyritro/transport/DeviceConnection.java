package com.cyritro.transport;

import android.text.TextUtils;

import com.cyritro.core.signal.BoolResultCommand;
import com.cyritro.core.signal.DiscoveryCommand;
import com.cyritro.core.signal.DiscoveryMessage;
import com.cyritro.core.signal.DiscoveryResponse;
import com.cyritro.core.signal.IdCommand;
import com.cyritro.core.signal.MessageFactory;
import com.cyritro.core.signal.Packet;
import com.cyritro.core.signal.PairingMessage;
import com.cyritro.core.signal.ReadAckResponse;
import com.cyritro.core.signal.ReadCommand;
import com.cyritro.core.signal.ReadListener;
import com.cyritro.core.signal.Request;
import com.cyritro.core.signal.Response;
import com.cyritro.core.signal.ResponseCallback;
import com.cyritro.core.signal.ResponseListener;
import com.cyritro.core.signal.ResponseListenerBase;
import com.cyritro.core.signal.ResponseParser;
import com.cyritro.core.signal.ResultListener;
import com.cyritro.core.signal.SimpleResponse;
import com.cyritro.core.signal.StatusCallback;
import com.cyritro.core.signal.StringListCallback;
import com.cyritro.core.signal.WifiGetConfigCommand;
import com.cyritro.core.signal.WriteListener;
import com.cyritro.core.signal.WifiListener;
import com.cyritro.core.signal.WifiSetConfigCommand;
import com.cyritro.core.signal.WifiSetListener;
import com.cyritro.core.signal.WriteRequest;
import com.cyritro.deltaleakdetector.security.NetworkEntry;
import com.cyritro.deltaleakdetector.security.WifiSecurity;
import com.cyritro.iot.protocol.DerivedCoin;
import com.cyritro.sweetblue.BleDevice;
import com.cyritro.units.Bitmask;
import com.cyritro.units.Format;
import com.cyritro.units.PayloadHandler;
import com.cyritro.units.Payload;
import com.cyritro.units.Percent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public class DeviceConnection
{
   /**
    * Upper bound for logLines. A negative value disables trimming.
    */
   private int maxLogLines = 200;

   private final DeviceManager manager;

   /**
    * Services discovered for this device.
    */
   private Set<DeviceRecord> services;

   /**
    * The label for this device object.
    */
   private String label;
   /**
    * The identifier of the device or connection.
    */
   private final AtomicReference<String> identifier;

   /**
    * The sequence number of this connection. Starts at 1.
    */
   private long sequence = 1;


   /**
    * The encryption codec. Encrypts packets sent to the transport and decrypts data coming from it.
    */
   final EncryptionLayer packetCodec;

   /**
    * Resolves attribute handles for this device.
    */
   private HandleResolver handleResolver;

   /**
    * Collection of keys for this devices attributes. Used to get an attribute by it's handle.
    */
   private Set<DeviceKey> handles;

   /**
    * The password to use to pair.
    */
   private String password = "000-99-000";

   /**
    * A queue of requests to send to the device.
    */
   private final LinkedList<PendingRequest> requestQueue;

   /**
    * Holds PairingMessage requests. It is always served, matched and expired ahead of
    * requestQueue.
    */
   private final LinkedList<PendingRequest> priorityQueue;

   /**
    * An object that holds the 'state flags' for this device. This more or less marks a device has having one, or more
    * of certain states. Used with the {@link ProximityEvents} callback to notify when the state changes.
    */
   private final StateFlags states;

   /**
    * A generic callback handler to use for incoming responses. Queued commands will try and call back here if they
    * don't have a dedicated callback when something is received.
    */
   private ResponseCallback commandCallback;

   /**
    * Same as {@link #commandCallback}, only used for CLI style calls.
    */
   private ResponseListener cliCallback;

   /**
    * Same as {@link #commandCallback}, only used for write responses.
    */
   private WriteListener writeCallback;

   /**
    * Same as {@link #commandCallback}, only used for read responses.
    */
   private ResultListener readCallback;

   /**
    * Receives device notifications that are not wifi scan, monitor or log notifications.
    */
   private EventSink notificationListener;

   /**
    * A callback handler that handles temporary things such as verifying the pairing of the device.
    * This is a device specific object.
    */
   volatile PairingSession pairingState;

   /**
    * The callback handler notified when the state of this device changes.
    */
   private ProximityEvents stateCallback;

   /**
    * The callback handler given for all {@link TransportChangeListener.TransportChangedEvent} events that can be
    * fired by this object. {@link TransportChangeListener.TransportChangedEvent}
    */
   private TransportChangeListener transportChangeListener;

   /**
    * Notified when a connection started by {@link #connectWifi(InetAddress, String, String, ConnectCallback)}
    * succeeds or fails.
    */
   private ConnectCallback connectCallback;

   /**
    * The current transport object assigned to this device. To change this, use {@link #changeTransport(BaseChannel, boolean)}.
    */
   BaseChannel transport;

   private BaseChannel transportHint;

   /**
    * Caller callbacks are parked here while onTick's internal reconnect callbacks are installed.
    * retriesLeft counts the remaining automatic retries.
    */
   private ProximityEvents savedStateCallback;
   private ConnectAttemptHandler pendingCallback;
   private boolean connectRequested = false;
   private boolean resetPending = false;
   private int retriesLeft = 3;

   /**
    * Notified last in every onTick, after queue and reconnect handling.
    */
   private TickListener timeListener;


   /**
    * A list of network entries returned from this device. This will be empty if the device has not been wifi-scanned,
    * but should contain all the networks the device has seen after performing a wifi-scan.
    */
   private final ArrayList<NetworkEntry> wifiNetworks;

   /**
    * Notified when a wifi scan fails to start, and of each network found during the scan. Defaults to null.
    */
   private StatusCallback wifiScanCallback;

   /**
    * True from sending a request until its reply, its expiry, onReady or onConnected.
    */
   private boolean awaitingReply = false;
   /**
    * Set by onReady, cleared when PAIR_VERIFY_FINISH is next to send.
    */
   private boolean verifyPending = false;

   private boolean passwordOptional = true;

   private PacketCallback monitorListener;

   private OtaManager otaManager;

   /**
    * Receives the log lines coming from the device. Can be null.
    */
   private StringListCallback logCallback = null;
   private final LinkedList<String> logLines = new LinkedList<>();

   ConnectAttemptHandler currentCallback;
   /**
    * Uses the {@link ConnectionResolver} class to figure out the issues surrounding the inability to connect.
    */
   final private ConnectionResolver failureResolver;


   /**
    * A 'null' device object. This is here so it can be a singleton that can be returned whenever a device isn't found.
    */
   public static final DeviceConnection NULL_DEVICE = new DeviceConnection(DeviceManager.getInstance(), new NoOpSession(), "", "NULL");


   DeviceConnection(final DeviceManager manager, final BaseChannel transport, final String identifier, final String label)
   {
      this.manager = manager != null ? manager : DeviceManager.getInstance();
      this.transport = transport;
      this.label = label;
      this.states = new StateFlags();
      this.requestQueue = new LinkedList<>();
      this.priorityQueue = new LinkedList<>();
      this.pairingState = new PairingSession(this);
      this.identifier = new AtomicReference<>(identifier);
      this.packetCodec = new EncryptionLayer(new TransportCallbacks());
      packetCodec.open(this, transport);
      failureResolver = new ConnectionResolver(this);
      handles = new HashSet<>();
      handleResolver = new HandleResolver();
      wifiNetworks = new ArrayList<>(0);
      otaManager = new OtaManager(this);
      // Overrides the field initializer with the manager's setting.
      passwordOptional = this.manager.getPlatform().passwordOptional;
   }


   /**
    * Assign a callback handler to get notified when device state changes.
    */
   public final void setStateCallback(ProximityEvents callback)
   {
      stateCallback = callback;
   }

   /**
    * The manager that created this device object.
    */
   public final DeviceManager getManager()
   {
      return manager;
   }

   /**
    * The identifier of this device, or an empty string if there is none.
    */
   public final String getIdentifier()
   {
      // Never returns null. An unset or empty identifier gives an empty string.
      return identifier == null || identifier.get() == null || identifier.get().length() == 0 ? "" : identifier.get();
   }

   /**
    * A short label for the device.
    */
   public final String getLabel()
   {
      return label;
   }

   /**
    * The sequence number of this connection. Starts at 1.
    */
   public final long getSequence()
   {
      return sequence;
   }

   /**
    * Get the current transport type. Is NULL if no transport has been assigned to this device.
    */
   public final TransportType getTransportType()
   {
      return transport != null ? transport.getState() : TransportType.NULL;
   }

   /**
    * Whether this device has a state.
    */
   public final boolean hasState(final ConnectionState state)
   {
      return states.has(state);
   }

   /**
    * Has any of the given states.
    */
   public final boolean hasAnyState(final ConnectionState... states)
   {
      return this.states.hasAny(states);
   }

   /**
    * The signal strength of this device, or transport.
    */
   public final int getRssi()
   {
      return transport.getPriority();
   }

   /**
    * Get detailed information about this device's transport.
    */
   public final Percent getTransportInfo()
   {
      return transport.getChannel();
   }

   /**
    * Convenience method for sending the identify command to the device.
    * Callback handler is optional, and will be called on state or error response.
    *
    * @param callback A callback for success or failure of the command.
    */
   public final ConnectResult sendCommand(final ResponseCallback callback)
   {
      if (!hasState(ConnectionState.INITIALIZED))
      {
         notifyResponse(callback, MessageFactory.createSimpleResponse());
         return ConnectResult.NOT_CONNECTED;

      }
      else
      {
         return sendPacket(new IdCommand(7L), callback == null ? commandCallback : callback);
      }
   }

   /**
    * Disconnect from this device.
    */
   public final ConnectResult disconnect()
   {
      // The queue is copied and cleared before the callbacks run, so a callback that queues a new
      // request is not failed in the same pass. priorityQueue is left untouched. Queued requests
      // are failed even when the result is NOT_CONNECTED.
      ArrayList<PendingRequest> cache = new ArrayList<>(requestQueue);
      requestQueue.clear();
      failPendingRequests(cache);
      if (hasAnyState(ConnectionState.CONNECTED, ConnectionState.CONNECTING_OVERALL, ConnectionState.CONNECTING))
      {
         transport.close();
         return ConnectResult.SUCCESS;
      }
      else
      {
         return ConnectResult.NOT_CONNECTED;
      }
   }

   /**
    * Whenever disconnect is called while requests are queued, call them back with an
    * {@link Packet.ErrorCode#EXPLICIT_DISCONNECT} error.
    *
    * @param cache The cache of queued requests.
    */
   private void failPendingRequests(ArrayList<PendingRequest> cache)
   {
      // Each callback runs on the caller's thread with an empty-payload response of the request's
      // type, marked EXPLICIT_DISCONNECT. Requests without a callback are dropped silently.
      for (PendingRequest request : cache)
      {
         if (request.callback != null)
         {
            final Response response = parseResponse(request.request.getType(), new byte[0]);
            response.setErrorCode(Packet.ErrorCode.EXPLICIT_DISCONNECT);
            request.callback.handle(response);
         }
      }
      cache.clear();
   }

   private void resetTransport()
   {
      if (hasState(ConnectionState.CONNECTED) && getTransportType() == TransportType.BLE)
      {
         ((BleTransport) transport).closeGracefully();

      }
      else if (transportHint instanceof BleTransport)
      {
         ((BleTransport) transport).closeGracefully();
      }
   }

   /**
    * Assign the state callback, then connect to this device.
    *
    * @param stateCB           Called back on device state change. May be null.
    * @param connectionCB      Called back on connection failure.
    */
   public final ConnectResult connectWithCallbacks(ProximityEvents stateCB, ConnectAttemptHandler connectionCB)
   {
      stateCallback = stateCB;
      return connect(connectionCB);
   }

   /**
    * Connect to this device.
    */
   public final ConnectResult connect(ConnectAttemptHandler cb)
   {
      currentCallback = cb;

      ConnectResult result;

      if (getTransportType() != TransportType.BLE && !getManager().isNetworkAvailable()) {

         ConnectAttemptHandler.StateEntry entry = resolveFailure(ConnectAttemptHandler.FailReason.NETWORK_UNREACHABLE);
         resolveFailure(currentCallback, entry);

         result = ConnectResult.NETWORK_UNREACHABLE;

       } else if (!passwordOptional && TextUtils.isEmpty(password)) {

         ConnectAttemptHandler.StateEntry entry = resolveFailure(ConnectAttemptHandler.FailReason.NO_PASSWORD);
         resolveFailure(currentCallback, entry);

         result = ConnectResult.EMPTY_PASSWORD;

       } else if (hasAnyState(ConnectionState.CONNECTED, ConnectionState.CONNECTING_OVERALL)) {

         ConnectAttemptHandler.StateEntry entry = resolveFailure(ConnectAttemptHandler.FailReason.ALREADY_CONNECTING_OR_CONNECTED);
         resolveFailure(currentCallback, entry);

         result = ConnectResult.TRANSPORT_FAILURE;
      } else {
         // Connect transport
         result = ConnectResult.fromStatus(failureResolver.createResult(cb));
      }
      return result;
   }


   /**
    * Whether this device is currently paired.
    */
   public final boolean isPaired()
   {
      return pairingState.isPaired(getIdentifier());
   }

   /**
    * Queues an arbitrary request to be sent to the device.
    */
   public final ConnectResult sendPacket(final Request request, final ResponseListenerBase listener)
   {
      if (!hasState(ConnectionState.CONNECTED))
      {
         getLogger().info("GoIPDevice", "Can't send when we're not connected!");
         return ConnectResult.NOT_CONNECTED;
      }

      ConnectResult status = validateRequest(request);
      if (status == ConnectResult.SUCCESS)
      {
         manager.postToWorker(new Runnable()
         {
            @Override
            public void run()
            {
               if (request instanceof PairingMessage)
               {
                  priorityQueue.add(new PendingRequest(request, listener));
               }
               else
               {
                  requestQueue.add(new PendingRequest(request, listener));
               }
            }
         });
         return ConnectResult.SUCCESS;

      }
      else
      {
         return status;
      }
   }

   /**
    * Whether this is the 'null' device that is here as a singleton. Usually just returned whenever a device isn't found.
    */
   public final boolean isNullDevice()
   {
      return this == NULL_DEVICE;
   }

   /**
    * Find a handle for this devices attribute, or -1 if there is none.
    */
   public final long findHandle(UUID uuid)
   {
      long handle = -1;
      for (DeviceKey h : handles)
      {
         if (h.uuid.equals(uuid))
         {
            handle = h.value;
            break;
         }
      }
      return handle;
   }

   /**
    * Find a handle for this devices attribute.
    */
   public final long findHandle(UUID handle, UUID uuid)
   {
      long h = findHandle(handle);
      return handleResolver.resolve(h, uuid);
   }

   /**
    * Find the handle for this devices service.
    */
   public final long findServiceHandle(UUID uuid)
   {
      return findHandle(null, uuid);
   }

   // -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-= Wifi methods -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-


   /**
    * Sends a request to a device to get their current wifi config.
    *
    * @param listener The callback to be notified of success or failure, and for when the device's config has come back.
    */
   public final void sendDeviceRequest(WifiListener listener)
   {
      sendPacket(new WifiGetConfigCommand(), listener);
   }

   /**
    * Sets the wifi config on a device. Calls the given listener callback when complete.
    *
    * @param ssid       Wifi network to connect to.
    * @param security   {@link WifiSecurity} object.
    * @param message    The wifi password.
    * @param listener   The callback to be notified of success or failure.
    */
   public final void sendMessage(String ssid, WifiSecurity security, String message, WifiSetListener listener)
   {
      sendPacket(new WifiSetConfigCommand(ssid, security, message), listener);
   }

   /**
    * Causes the <b>connected</b> device to scan for wifi networks.
    *
    * @param listener The callback for when the scan starts, and notifications of entries found. Will be notified of failure.
    */
   public final void startWifiScan(StatusCallback listener)
   {
      wifiScanCallback = listener;
      // A new scan reports every network it sees, also those of an earlier scan that ended with
      // the link (no stop then cleared them).
      wifiNetworks.clear();
      sendPacket(new IdCommand(5L), new ResponseCallback()
      {
         @Override
         public void handle(SimpleResponse response)
         {
            if (response.isSuccess())
            {
               getStates().add(ConnectionState.SCANNING_WIFI);
            }
            else
            {
               if (wifiScanCallback != null)
               {
                  wifiScanCallback.onError(response.getErrorCode());
               }
            }
         }
      });
   }

   /**
    * Tells the <b>connected</b> device to stop scanning for wifi networks.
    */
   public final void stopWifiScan()
   {
      // The callback is cleared at once, so notifications after this point are no longer parsed.
      // The collected networks are cleared only when the stop succeeds.
      wifiScanCallback = null;
      sendPacket(new IdCommand(6L), new ResponseCallback()
      {
         @Override
         public void handle(SimpleResponse response)
         {
            if (response.isSuccess())
            {
               getStates().removeFlag(ConnectionState.SCANNING_WIFI);
               wifiNetworks.clear();
            }
         }
      });
   }

   /**
    * Connect to a Wifi accessory by {@link java.net.InetAddress}.
    * @param inetAddress The address of the accessory.
    * @param label The label for the accessory.
    * @param identifier The identifier of the accessory.
    * @param callback Handle success/failure.
    */
   public final void connectWifi(InetAddress inetAddress, String label, String identifier, ConnectCallback callback)
   {
      // The order matters. The codec is opened on the new channel before changeTransport publishes
      // it. reset = true skips the DISCONNECTED and DISCOVERED check. connectRequested is set last
      // so the attempt happens on a later onTick, not here.
      resetTransport();
      final WifiDevice device = new WifiDevice(manager.getWifiDeviceManager(), label, identifier, inetAddress, false);
      final BaseChannel channel = manager.getTracker().createTransport(device, TransportType.WIFI);
      packetCodec.open(this, channel);
      changeTransport(channel, true);
      if (transport != channel)
      {
         packetCodec.open(this, transport);
      }
      connectCallback = callback;
      connectRequested = true;
   }

   // -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-= END Wifi methods -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-


   public final ConnectResult sendWithCallback(final ReadListener callback)
   {
      // Once the pairing read is acknowledged the device is disconnected, and only then is the
      // caller's callback run.
      return pairingState.sendPairing(new ReadListener()
      {
         @Override
         public void handle(ReadAckResponse response)
         {
            disconnect();
            if (callback != null)
            {
               callback.handle(response);
            }
         }
      });
   }

   /**
    * Start an OTA update using the provided firmware version and file.
    *
    * @param firmware Firmware file in bytes.
    * @param maj      Major version of the firmware.
    * @param min      Minor version of the firmware.
    * @param patch    Patch version of the firmware.
    */
   public final void startOta(byte[] firmware, byte maj, byte min, byte patch, ResultCallback callback)
   {
      // The flag is set before the OTA starts, so a second start is rejected with
      // ALREADY_PERFORMING_OTA.
      if (hasState(ConnectionState.PERFORMING_OTA))
      {
         if( callback != null)
         {
            callback.onError(Packet.ErrorCode.ALREADY_PERFORMING_OTA);
         }
      }
      else
      {
         getStates().add(ConnectionState.PERFORMING_OTA);
         otaManager.start(firmware, maj, min, patch, callback);
      }
   }

   /**
    * Resumes an OTA update.
    * @param callback Handle the result
    * @param restartIfFinished Whether a finished update should be restarted.
    */
   public final void resumeOta(ResultCallback callback, boolean restartIfFinished)
   {
      if (hasState(ConnectionState.PERFORMING_OTA))
      {
         if (callback != null)
         {
            callback.onError(Packet.ErrorCode.ALREADY_PERFORMING_OTA);
         }
      }
      else
      {
         otaManager.resume(callback, restartIfFinished);
      }
   }

   /**
    * Get a characteristic from this connection. If one doesn't exist, or the device hasn't been discovered, the <pre>EMPTY</pre> characteristic
    * will be returned.
    *
    * @param serviceUUID          The id of the service to look for.
    * @param characteristicUUID   The UUID of the characteristic to find.
    */
   public final Characteristic findCharacteristic(long serviceUUID, UUID characteristicUUID)
   {
      if (services == null)
      {
         return Characteristic.EMPTY;
      }
      for (DeviceRecord entry : services)
      {
         if (entry.getTimestamp() == serviceUUID)
         {
            for (Characteristic characteristic : entry.getServices())
            {
               if (characteristic.getUuid().equals(characteristicUUID))
               {
                  return characteristic;
               }
            }
         }
      }
      return Characteristic.EMPTY;
   }

   /**
    * Get a descriptor from this connection. If one doesn't exist, or the device hasn't been discovered, the <pre>EMPTY</pre> attribute
    * will be returned.
    *
    * @param serviceUUID          The id of the service to look for.
    * @param characteristicUUID   The UUID of the characteristic to find.
    * @param descriptorUUID       The UUID of the descriptor to find
    */
   public final Attribute findDescriptor(long serviceUUID, UUID characteristicUUID, UUID descriptorUUID)
   {
      if (services == null)
      {
         return Attribute.EMPTY;
      }
      for (DeviceRecord entry : services)
      {
         if (entry.getTimestamp() == serviceUUID)
         {
            for (Characteristic characteristic : entry.getServices())
            {
               if (characteristic.getUuid().equals(characteristicUUID))
               {
                  for (Attribute descriptor : characteristic.getDescriptors())
                  {
                     if (descriptor.getUuid().equals(descriptorUUID))
                     {
                        return descriptor;
                     }
                  }
               }
            }
         }
      }
      return Attribute.EMPTY;
   }

   /**
    * Two connections are equal when their identifiers are equal. Any other object falls back to
    * identity.
    */
   @Override public final boolean equals(Object obj)
   {
      if (obj == null)
      {
         return false;
      }
      else if (obj instanceof DeviceConnection)
      {
         final DeviceConnection connection = (DeviceConnection) obj;
         return connection.getIdentifier().equals(identifier.get());
      }
      else
      {
         return super.equals(obj);
      }
   }

   @Override public final String toString()
   {
      return Format.concat(label, " ", states.toString());
   }


   final void setMonitorListener(final PacketCallback listener)
   {
      monitorListener = listener;
   }

   final void clearMonitorListener()
   {
      monitorListener = null;
   }

   /**
    * Whether a password is optional to pair to this device.
    */
   final boolean isPasswordOptional()
   {
      return passwordOptional;
   }

   final StateFlags getStates()
   {
      return states;
   }

   /**
    * When the incoming bytes equal the codec's decrypt of the head request's encoding, the head
    * request is answered with TIMED_OUT and removed.
    */
   final void onResponse(byte[] response)
   {
      final PendingRequest last = requestQueue.peekFirst();
      if (last != null)
      {
         byte[] sent = last.request.encode(this);
         byte[] encSent = packetCodec.decrypt(sent);
         if (Arrays.equals(encSent, response))
         {
            if (last.callback != null)
            {
               last.callback.handle(parseResponse(last.request.getType(), new byte[0]).setErrorCode(Packet.ErrorCode.TIMED_OUT));
            }
            requestQueue.poll();
         }
      }
   }

   /**
    * The device is removed before the identifier changes and added after, so the registry never
    * holds it under an outdated identifier.
    */
   final void setIdentifier(String id)
   {
      getManager().getTracker().remove(this);
      identifier.set(id);
      getManager().getTracker().track(this);
   }


   /**
    * The order is: let the transport time out, expire stale queue heads, then send. This way a
    * request that just expired is not resent in the same tick. A request is only peeked when sent.
    * It leaves its queue on reply, on onReady or on expiry.
    */
   final void onTick(final long time)
   {
      transport.onTimeout(time);
      expireQueuedRequest(time);
      expirePriorityRequest(time);
      if (hasPendingRequests() && hasState(ConnectionState.CONNECTED))
      {
         PendingRequest pending = peekNextRequest();
         if( pending != null)
         {
            awaitingReply = true;
            // timeoutAt holds the send time, not a deadline. Expiry adds settings.timeout to it.
            pending.timeoutAt = time;
            sendRequestPacket(pending.request);
         }
      }

      // This drives connection attempts requested by connectWifi. The caller's callbacks are
      // parked in savedStateCallback and pendingCallback while the internal ones below are
      // installed, and restored on both success and final failure.
      if (connectRequested && (hasState(ConnectionState.DISCONNECTED) || resetPending))
      {
         connectRequested = false;
         if (retriesLeft == 3)
         {
            savedStateCallback = stateCallback;
            pendingCallback = currentCallback;
         }

         connectWithCallbacks(new ProximityEvents()
         {
            @Override
            public void handle(final ProximityEvents.ProximityEvent event)
            {
               if (event.hasState(ConnectionState.INITIALIZED))
               {
                  retriesLeft = 3;
                  if (resetPending)
                  {
                     resetPending = false;
                     resetTransport();
                  }
                  if (connectCallback != null)
                  {
                     connectCallback.onSuccess();
                     connectCallback = null;
                  }
                  stateCallback = savedStateCallback;
                  savedStateCallback = null;
                  currentCallback = pendingCallback;
                  pendingCallback = null;
                  transport.handle(currentCallback);
               }
            }
         }, new ConnectAttemptHandler()
         {
            @Override
            public void handle(final ConnectAttemptHandler.StateEntry event)
            {
               // Post-decrement with retriesLeft at 3 re-arms connectRequested on the first three
               // failures, so the next tick tries again. The fourth failure reaches onFailure.
               // retriesLeft is reset to 3 on success and on final failure.
               if (retriesLeft-- > 0)
               {
                  connectRequested = true;

               }
               else
               {
                  resetPending = false;
                  retriesLeft = 3;
                  if (connectCallback != null)
                  {
                     connectCallback.onFailure(event.getStatus());
                     connectCallback = null;
                  }
                  stateCallback = savedStateCallback;
                  savedStateCallback = null;
                  currentCallback = pendingCallback;
                  pendingCallback = null;
                  transport.handle(currentCallback);
               }
            }
         });
      }

      if( timeListener != null)
      {
         timeListener.onTime(time);
      }
   }


   /**
    * The CONNECTING flags are committed before the transport is asked whether it can handle cb.
    */
   final ConnectResult connectTransport(ConnectAttemptHandler cb)
   {
      states.snapshot();
      states.addAll(ConnectionState.CONNECTING_OVERALL, ConnectionState.CONNECTING);
      states.commit(this);
      if(!transport.canHandle(cb))
      {
         return ConnectResult.TRANSPORT_FAILURE;
      }
      return ConnectResult.SUCCESS;
   }

   /**
    * The secret is set before discovery is queued, so it is already in place when the queued
    * command is sent. Handles are registered before SERVICES_DISCOVERED is committed, so
    * findHandle works once listeners react. A failed discovery leaves the state flags unchanged.
    */
   final void discoverServices(byte[] secretKey)
   {
      states.snapshot();
      states.addAll(ConnectionState.DISCOVERING_SERVICES, ConnectionState.PAIRED).removeFlag(ConnectionState.RECONNECTING);
      packetCodec.setSecret(secretKey);
      states.commit(this);
      sendPacket(new DiscoveryCommand(511L), new DiscoveryMessage()
      {
         @Override
         public void handle(DiscoveryResponse response)
         {
            if (response.isSuccess())
            {
               services = response.getAccessories();
               registerHandles();

               states.snapshot();
               states.addAll(ConnectionState.SERVICES_DISCOVERED);
               states.commit(DeviceConnection.this);
               onInitialized();
            }
         }
      });
   }

   /**
    * Automatic IoT pairing starts only on WIFI, with both autoPair and autoConnect set, and only
    * while unpaired.
    */
   final void onInitialized()
   {
      states.snapshot();
      states.addAll(ConnectionState.INITIALIZED);
      states.commit(this);
      if (getTransportType() == TransportType.WIFI && manager.getPlatform().autoPair)
      {
         if (manager.getPlatform().autoConnect && pairingState.isUnpaired())
         {
            pairingState.startIotPairing();
         }
      }
   }

   /**
    * disconnect runs first, so queued requests see EXPLICIT_DISCONNECT before the failure is
    * reported to currentCallback.
    */
   final void failConnection(Packet.ErrorCode error)
   {
      disconnect();

      ConnectAttemptHandler.StateEntry entry = resolveFailure(ConnectAttemptHandler.FailReason.fromPairingStatus(error), error);
      resolveFailure(currentCallback, entry);
   }

   final void logMessage(byte severity, DerivedCoin coin)
   {
      getManager().startController(severity, coin);
   }

   final void failPairingOutOfRange(Packet.ErrorCode error)
   {
      ConnectAttemptHandler.StateEntry entry = resolveFailure(ConnectAttemptHandler.FailReason.PAIRING_OUT_OF_RANGE, error);
      resolveFailure(currentCallback, entry);
   }

   /**
    * Pending priority requests are dropped without calling their callbacks. RECONNECTING then
    * holds the normal queue until it is cleared.
    */
   final void resetForReconnect()
   {
      priorityQueue.clear();
      states.snapshot();
      states.addAll(ConnectionState.RECONNECTING, ConnectionState.CONNECTING_OVERALL);
      states.commit(this);
   }

   final void onDisconnected()
   {
      pairingState.resetClient();
      updateState(states.getState(), states.reset());
   }

   final String getPassword()
   {
      return password;
   }

   final ConnectAttemptHandler.StateEntry resolveFailure(ConnectAttemptHandler callback, BleDevice.ConnectionFailListener.ConnectionFailEvent event)
   {
      return failureResolver.createResultWithDetail(callback, event);
   }

   final ConnectAttemptHandler.StateEntry resolveFailure(ConnectAttemptHandler callback, ConnectAttemptHandler.FailReason failReason)
   {
      return failureResolver.failWithStatus(callback, failReason);
   }

   final ConnectAttemptHandler.StateEntry resolveFailure(ConnectAttemptHandler callback, ConnectAttemptHandler.StateEntry entry)
   {
      return failureResolver.recordResult(callback, entry);
   }

   final ConnectAttemptHandler.StateEntry resolveFailure(ConnectAttemptHandler.FailReason failReason)
   {
      return failureResolver.createResult(failReason);
   }

   final ConnectAttemptHandler.StateEntry resolveFailure(ConnectAttemptHandler.FailReason failReason, Packet.ErrorCode errorCode)
   {
      return failureResolver.createResult(failReason, errorCode);
   }


   /**
    * This is ignored for NULL_DEVICE. Switching to a transport of the same type is rejected.
    * Without reset, the device must be both DISCONNECTED and DISCOVERED. On success the dedicated
    * listener is dispatched before the manager-wide event.
    */
   final void changeTransport(BaseChannel newTransport, boolean reset)
   {
      if (!isNullDevice())
      {
         final TransportType oldType = transport.getState();
         final TransportType newType = newTransport.getState();
         if (oldType == newType)
         {
            getManager().logError(false, "Tried to onUpdate to new transport of same type.");

         }
         else if ((!hasState(ConnectionState.DISCONNECTED) || !hasState(ConnectionState.DISCOVERED)) && !reset)
         {
            getManager().logError(false, "Tried to change transport but device is not DISCONNECTED && DISCOVERED.");

         }
         else
         {
            transport = newTransport;
            final TransportChangeListener.TransportChangedEvent event = new TransportChangeListener.TransportChangedEvent(this, oldType, newType);
            getManager().notifyListener(transportChangeListener, event);
            getManager().notifyTransport(event);
         }
      }
   }

   final void updateState(int oldFlags, int newFlags)
   {
      updateState(oldFlags, newFlags, Bitmask.Intent.INTENTIONAL);
   }


   /**
    * Equal masks are reported through manager.check and no event is sent. changed is the union of
    * flags set before or after, masked by the intent. For example, old 0b0011 and new 0b0110 give
    * 0b0111, which is then ANDed with intent.toCode().
    */
   final void updateState(int oldFlags, int newFlags, Bitmask.Intent intent)
   {
      String mask = ByteUtils.describeFlags(newFlags, ConnectionState.cachedValues());
      if (oldFlags == newFlags)
      {
         manager.logError(false, "Old state mask is the same as new state mask. " + mask);

      }
      else
      {
         final int changes = oldFlags | newFlags;
         final int changed = changes & intent.toCode();
         ProximityEvents.ProximityEvent event = new ProximityEvents.ProximityEvent(this, oldFlags, newFlags, changed);
         getManager().notifyListener(stateCallback, event);
         getManager().notifyProximity(event);
      }
   }


   /**
    * Only whether each value is empty is logged, never the bytes themselves.
    */
   @SuppressWarnings("unused") public final void onPairVerifyFailed(byte[] data, byte[] signature)
   {
      final StringBuilder builder = new StringBuilder();
      builder.append("Pair Verify Finish Encryption failed! \nPairing identifier: ").
         append(ByteUtils.isEmptyBytes(data) ? "empty" : "not empty").append("\n");
      builder.append("Signature: ").append(ByteUtils.isEmptyBytes(signature) ? "empty" : "not empty").append("\n");
      builder.append("Shared secret: ").append(ByteUtils.isEmptyBytes(pairingState.getVerifyKey()) ? "empty" : "not empty");
      getLogger().info("PairVerify", builder.toString());
   }


   /**
    * Only the head is checked, and only after it has been sent (timeoutAt non-null). It expires
    * once send time plus settings.timeout is at or before the tick time. Requests further back
    * never expire while the head is waiting.
    */
   private void expireQueuedRequest(long time)
   {
      final PendingRequest pending = requestQueue.peekFirst();
      if (pending != null && pending.timeoutAt != null)
      {
         if (pending.timeoutAt + getManager().getPlatform().timeout.getMillis() <= time)
         {
            if (pending.callback != null)
            {
               pending.callback.handle(parseResponse(pending.request.getType(), new byte[0]).setErrorCode(Packet.ErrorCode.TIMED_OUT));
            }
            requestQueue.poll();
            awaitingReply = false;
         }
      }
   }

   private void expirePriorityRequest(long time)
   {
      final PendingRequest pending = priorityQueue.peekFirst();
      if (pending != null && pending.timeoutAt != null)
      {
         if (pending.timeoutAt + getManager().getPlatform().timeout.getMillis() <= time)
         {
            if (pending.callback != null)
            {
               pending.callback.handle(parseResponse(pending.request.getType(), new byte[0]).setErrorCode(Packet.ErrorCode.TIMED_OUT));
            }
            priorityQueue.poll();
            awaitingReply = false;
         }
      }
   }


   /**
    * Each string is split on newlines before storing. The store keeps at most maxLogLines lines,
    * oldest first out. For example, 195 stored lines plus 10 new ones drop the 5 oldest. A
    * negative limit keeps everything. Only the new lines go to logCallback, on the main thread.
    */
   private void appendLog(final ArrayList<String> names)
   {
      final ArrayList<String> lines = new ArrayList<>();
      for (String strings : names)
      {
         String split[] = strings.split("\n");
         for (String str : split)
         {
            lines.add(str);
         }
      }
      logLines.addAll(lines);
      if (maxLogLines >= 0)
      {
         while (logLines.size() > maxLogLines)
         {
            logLines.removeFirst();
         }
      }
      getManager().postToMain(new Runnable()
      {
         @Override
         public void run()
         {
            if (logCallback != null)
            {
               logCallback.onNames(lines);
            }
         }
      });
   }

   private ConnectResult validateRequest(Request request)
   {
      if (request instanceof ReadCommand)
      {
         if (!((ReadCommand) request).execute(this))
         {
            return ConnectResult.NO_MATCHING_TARGET;
         }
      }
      else if (request instanceof WriteRequest)
      {
         if (!((WriteRequest) request).execute(this))
         {
            return ConnectResult.NO_MATCHING_TARGET;
         }
      }
      return ConnectResult.SUCCESS;
   }

   /**
    * False while a reply is awaited, even with requests queued. This is what keeps a single
    * request in flight.
    */
   private boolean hasPendingRequests()
   {
      return !awaitingReply && (requestQueue.size() > 0 || priorityQueue.size() > 0);
   }

   /**
    * The priority queue always wins. The normal queue is held back while PAIRING or RECONNECTING,
    * and then null is returned and nothing is sent this tick. Peeking PAIR_VERIFY_FINISH clears
    * verifyPending.
    */
   private PendingRequest peekNextRequest()
   {
      PendingRequest pending = null;
      if (priorityQueue.size() > 0)
      {
         pending = priorityQueue.peekFirst();
         if (pending.request.getType() == Request.MessageType.PAIR_VERIFY_FINISH)
         {
            verifyPending = false;
         }
      }
      else if (!hasState(ConnectionState.PAIRING))
      {
         if (!hasState(ConnectionState.RECONNECTING))
         {
            pending = requestQueue.peekFirst();
         }
      }
      return pending;
   }

   private void notifyResponse(final ResponseListenerBase listener, final Response response)
   {
      if (listener != null)
      {
         manager.postToMain(new Runnable()
         {
            @Override
            public void run()
            {
               if (listener != null)
               {
                  listener.handle(response);
               }
            }
         });
      }
   }

   /**
    * A BoolResultCommand whose execute returns false is never encoded or sent. An empty encoding
    * of a PairingMessage aborts pairing: priority requests are dropped, the device disconnects and
    * EMPTY_PACKET is reported.
    */
   private ConnectResult sendRequestPacket(Request request)
   {
      if (request instanceof BoolResultCommand && !((BoolResultCommand) request).execute(this))
      {
         return ConnectResult.NO_MATCHING_TARGET;

      }
      else
      {
         final byte[] packet = request.encode(this);
         if (packet.length > 0)
         {
            packetCodec.encryptAndSend(request.encode(this));
            return ConnectResult.SUCCESS;

         }
         else
         {
            if (request instanceof PairingMessage)
            {
               getLogger().info("GoIPDevice", "Something went wrong with pairing! Disconnecting.");
               priorityQueue.clear();
               disconnect();
               ConnectAttemptHandler.StateEntry entry = resolveFailure(ConnectAttemptHandler.FailReason.EMPTY_PACKET);
               resolveFailure(currentCallback, entry);
            }
            return ConnectResult.INTERNAL_FAILURE;
         }
      }
   }

   private Logger getLogger()
   {
      return manager.getLogger();
   }

   /**
    * Returns null for UNKNOWN, for CUSTOM when no customHandler is set, and for any type not
    * listed. The cast is unchecked, so the caller's expected type must match what the factory
    * returns for that message type.
    */
   @SuppressWarnings("unchecked") <T extends Response> T parseResponse(Request.MessageType type, byte[] response)
   {
      T r = null;
      switch (type)
      {
         case UNKNOWN:
            break;
         case PAIR_SETUP_START:
            r = (T) MessageFactory.createPairSetupStartResponse(response);
            break;
         case PAIR_SETUP_EXCHANGE:
            r = (T) MessageFactory.createPairSetupExchangeResponse(pairingState, response);
            break;
         case PAIR_SETUP_VERIFY:
            r = (T) MessageFactory.createPairSetupVerifyResponse(pairingState, response);
            break;
         case PAIR_VERIFY_START:
            r = (T) MessageFactory.createPairVerifyStartResponse(pairingState, response);
            break;
         case PAIR_VERIFY_FINISH:
            r = (T) MessageFactory.createPairVerifyFinishResponse(response);
            break;
         case ADD_PAIRING:
            r = (T) MessageFactory.createAckResponse(response);
            break;
         case LIST_PAIRINGS:
            r = (T) MessageFactory.createListPairingsResponse(response);
            break;
         case REMOVE_PAIRING:
            r = (T) MessageFactory.createReadAckResponse(response);
            break;
         case NET_COMMAND:
            r = (T) MessageFactory.createGenericResponse(response);
            break;
         case NET_GET_CONFIG:
            r = (T) MessageFactory.createNetConfigResponse(response);
            break;
         case IDENTIFY:
            r = (T) MessageFactory.createAccessoryInfoResponse(response);
            break;
         case CLI:
            r = (T) MessageFactory.createStringResponse(response);
            break;
         case COMMAND:
            r = (T) MessageFactory.createDefaultResponse(response);
            break;
         case OTA_COMMIT:
            r = (T) MessageFactory.createOtaProgressResponse(response);
            break;
         case OTA_DOWNLOAD_DATA:
            r = (T) MessageFactory.createOtaDataResponse(response);
            break;
         case OTA_DOWNLOAD_END:
            r = (T) MessageFactory.createOtaEndResponse(response);
            break;
         case OTA_DOWNLOAD_START:
            r = (T) MessageFactory.createOtaResponse(response);
            break;
         case OTA_GET_STATUS:
            r = (T) MessageFactory.createOtaStatusResponse(response);
            break;
         case LOG_GET_CONFIG:
            r = (T) MessageFactory.createIntResponse(response);
            break;
         case LOG_SET_CONFIG:
            r = (T) MessageFactory.createLogResponse(response);
            break;
         case LOG_START_MONITOR:
            r = (T) MessageFactory.createLogResponse(response);
            break;
         case LOG_STOP_MONITOR:
            r = (T) MessageFactory.createLogResponse(response);
            break;
         case DISCOVERY:
            r = (T) MessageFactory.createDiscoveryResponse(this, response);
            break;
         case READ:
            r = (T) MessageFactory.createReadResponse(this, response);
            break;
         case WRTIE:
            r = (T) MessageFactory.createWriteResponse(this, response);
            break;
         case CUSTOM:
            if (getManager().getPlatform().frameDecoder != null)
            {
               r = (T) getManager().getPlatform().frameDecoder.decode(this, response);
            }
            break;
         case CMD_WIFI_GET_CONFIG:
            r = (T) MessageFactory.createWifiConfigResponse(response);
            break;
         case CMD_WIFI_SET_CONFIG:
            r = (T) MessageFactory.createWifiSetResponse(response);
            break;
         case CMD_GET_ID:
            r = (T) MessageFactory.createGetIdResponse(response);
            break;
      }
      return r;
   }

   // Hands the response to the request's callback, or to the generic callback for its type.
   private void dispatchResponse(PendingRequest request, byte[] responseData)
   {
      // A null request means a reply arrived with nothing queued. It is routed as UNKNOWN, which
      // has no fallback callback.
      if (request == null)
      {
         dispatchUnmatched(Request.MessageType.UNKNOWN, responseData);
      }
      else
      {
         if (request.callback != null)
         {
            getManager().notifyListener(request.callback, parseResponse(request.request.getType(), responseData));
         }
         else
         {
            dispatchUnmatched(request.request.getType(), responseData);
         }
      }
   }

   /**
    * Only CLI, COMMAND, READ and WRTIE have fallback callbacks. Every other type is dropped. The
    * payload is parsed only when a callback will receive it.
    */
   private void dispatchUnmatched(Request.MessageType type, byte[] response)
   {
      PayloadHandler callback = null;
      final Response r;
      switch (type)
      {
         case UNKNOWN:
         case PAIR_SETUP_START:
         case PAIR_SETUP_EXCHANGE:
         case PAIR_SETUP_VERIFY:
         case PAIR_VERIFY_START:
         case PAIR_VERIFY_FINISH:
         case ADD_PAIRING:
         case LIST_PAIRINGS:
         case REMOVE_PAIRING:
         case NET_COMMAND:
         case NET_GET_CONFIG:
         case IDENTIFY:
            break;
         case CLI:
            if (cliCallback != null)
            {
               callback = cliCallback;
            }
            break;
         case COMMAND:
            if (commandCallback != null)
            {
               callback = commandCallback;
            }
            break;
         case OTA_COMMIT:
         case OTA_DOWNLOAD_DATA:
         case OTA_DOWNLOAD_END:
         case OTA_DOWNLOAD_START:
         case OTA_GET_STATUS:
         case LOG_GET_CONFIG:
         case LOG_SET_CONFIG:
         case LOG_START_MONITOR:
         case LOG_STOP_MONITOR:
         case CUSTOM:
            break;
         case READ:
            if (readCallback != null)
            {
               callback = readCallback;
            }
            break;
         case WRTIE:
            if (writeCallback != null)
            {
               callback = writeCallback;
            }
            break;
         case DISCOVERY:
         default:
            break;
      }
      if (callback != null)
      {
         r = parseResponse(type, response);
         getManager().notifyListener(callback, r);
      }
   }

   /**
    * Entries already known, by equals, are skipped. Each new entry is posted to the main thread
    * separately, and wifiScanCallback is read when the post runs.
    */
   private void addWifiNetworks(ArrayList<NetworkEntry> entries)
   {
      if (entries != null)
      {
         int count = entries.size();
         for (int i = 0; i < count; i++)
         {
            if (!wifiNetworks.contains(entries.get(i)))
            {
               wifiNetworks.add(entries.get(i));
               final NetworkEntry entry = entries.get(i);
               getManager().postToMain(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     if (wifiScanCallback != null)
                     {
                        wifiScanCallback.onNetworkFound(entry);
                     }
                  }
               });
            }
         }
      }
   }


   /**
    * Appends a chunk to the message being assembled. A null or already complete assembler means
    * this chunk starts a new message, so it is parsed as a header instead. When the running total
    * reaches expectedLength the message is marked complete. If the total overshoots, only the
    * bytes up to expectedLength are appended. An exact hit appends the whole chunk at the end.
    */
   MessageAssembler accumulate(MessageAssembler assembler, byte[] data)
   {
      if (assembler != null && !assembler.complete)
      {
         assembler.bytesReceived += data.length;
         if (assembler.bytesReceived >= assembler.expectedLength)
         {
            assembler.complete = true;
            if (assembler.bytesReceived > assembler.expectedLength)
            {
               deliverPayload(assembler, data);
               return assembler;
            }
         }
         else
         {
            assembler.complete = false;
         }
         assembler.buffer.append(data);

      }
      else
      {
         assembler = parseHeader(data);
      }
      return assembler;
   }


   /**
    * One DeviceKey per characteristic. Every attribute of that characteristic is registered under
    * the key's value.
    */
   private void registerHandles()
   {
      Iterator<DeviceRecord> it = services.iterator();
      while (it.hasNext())
      {
         DeviceRecord serv = it.next();
         for (Characteristic characteristic : serv.getServices())
         {
            DeviceKey k = new DeviceKey(characteristic);
            handles.add(k);
            for (Attribute attribute : characteristic.getDescriptors())
            {
               handleResolver.register(k.value, attribute);
            }
         }
      }
   }

   /**
    * The header is MessagePack: an int that is skipped, the expected length, and a marker byte. A
    * notification then adds a skipped long, a skipped boolean and the message type. expectedLength
    * counts the whole payload, header included, because bytesReceived starts at payload.length.
    */
   private static MessageAssembler parseHeader(byte[] payload)
   {
      long messageType = 0;
      boolean notification = false;
      int expectedLength = 0;
      try
      {
         MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(payload);
         unpacker.unpackInt();
         expectedLength = unpacker.unpackInt();
         // A marker byte of 9 flags a notification, which carries its message type.
         notification = unpacker.unpackByte() == 9;
         if (notification)
         {
            unpacker.unpackLong();
            unpacker.unpackBoolean();
            messageType = unpacker.unpackLong();
         }

      }
      catch (Exception e)
      {
         // On a parse failure messageType is 0, but expectedLength keeps whatever was read before
         // the failure. If the length was never read it stays 0, so any non-empty payload is
         // complete at once. deliverPayload then copies 0 bytes, because excess equals
         // payload.length.
         messageType = 0;
      }

      // The message is complete from the start when the first chunk already holds at least
      // expectedLength bytes.
      MessageAssembler message = new MessageAssembler(expectedLength, notification, expectedLength > payload.length ? false : true);
      message.bytesReceived = payload.length;
      if (notification)
      {
         message.messageType = messageType;
      }
      if (message.bytesReceived > message.expectedLength)
      {
         deliverPayload(message, payload);
      }
      else
      {
         message.buffer.append(payload);
      }
      return message;
   }

   private static void deliverPayload(MessageAssembler assembler, byte[] payload)
   {
      // The excess is computed in long so a large bytesReceived cannot overflow int. For example,
      // with expectedLength 100 and a 50-byte chunk that brings bytesReceived to 120, excess is 20
      // and length is 30. Only the first 30 bytes are kept and the trailing 20 are dropped. If the
      // excess is larger than the chunk, length clamps to 0 and nothing is appended.
      long excess = (long) assembler.bytesReceived - assembler.expectedLength;
      int length = (int) Math.max(0L, Math.min((long) payload.length, payload.length - excess));
      byte[] buf = new byte[length];
      System.arraycopy(payload, 0, buf, 0, length);
      assembler.buffer.append(buf);
   }


   private static final class PendingRequest
   {
      private final Request request;
      private final ResponseListenerBase callback;
      /**
       * Null until the request is first sent. The expiry checks skip it until then.
       */
      private Long timeoutAt;

      PendingRequest(Request request, ResponseListenerBase callback)
      {
         this.callback = callback;
         this.request = request;
      }
   }


   private class TransportCallbacks implements BaseChannel.Listener
   {
      private MessageAssembler assembler = null;

      private PendingRequest pendingRequest;

      @Override
      public void onConnected()
      {
         // Clears awaitingReply so onTick can send again after a new link. A request that was in
         // flight stays at its queue's head.
         awaitingReply = false;
         pairingState.resetClient();
         // If we've already initialized, this was a disconnect and reconnect. Otherwise, it's the first time
         // we've connected to this device.
         if (!hasState(ConnectionState.INITIALIZED))
         {
            states.snapshot();
            // First connection only: BLE with an optional password and no pairing waits for
            // proximity. Every other case goes straight to PAIRING. startPairing runs on both
            // first connects and reconnects.
            ConnectionState nextState = passwordOptional && getTransportType() == TransportType.BLE && !isPaired() ? ConnectionState.AWAITING_PROXIMITY : ConnectionState.PAIRING;
            states.addAll(ConnectionState.CONNECTED, nextState);
            states.commit(DeviceConnection.this);
         }
         else
         {
            states.snapshot();
            states.addAll(ConnectionState.RECONNECTING, ConnectionState.CONNECTING_OVERALL);
            states.commit(DeviceConnection.this);
         }
         pairingState.startPairing();
      }

      @Override
      public void onDisconnected()
      {
         DeviceConnection.this.onDisconnected();
      }

      @Override
      public void onReady()
      {
         // Readiness is treated as the reply to the head request with an empty payload, using the
         // same queue order as onData.
         if (priorityQueue.size() > 0)
         {
            pendingRequest = priorityQueue.poll();
         }
         else
         {
            pendingRequest = requestQueue.poll();
         }
         dispatchResponse(pendingRequest, new byte[0]);
         awaitingReply = false;
         verifyPending = true;
      }

      /**
       * Synchronized so chunks from the transport are assembled one at a time. Returns false once
       * a message is complete and handled, and true while more bytes are awaited.
       */
      @Override
      public synchronized boolean onData(final byte[] data)
      {
         assembler = accumulate(assembler, data);
         if (assembler.complete)
         {
            if (assembler.notification)
            {
               final byte[] message = assembler.buffer.drain();
               // Notification types: 2 is wifi scan entries, 4 is monitor data, 3 is log lines,
               // and anything else goes to notificationListener.
               if (assembler.messageType == 2)
               {
                  if (wifiScanCallback != null)
                  {
                     ArrayList<NetworkEntry> entries = ResponseParser.parseEntries(message);
                     addWifiNetworks(entries);
                  }

               }
               else if (assembler.messageType == 4)
               {
                  getManager().postToMain(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        if (monitorListener != null)
                        {
                           monitorListener.onMessage(ResponseParser.parseAccessoryInfo(message));
                        }
                     }
                  });

               }
               else if (assembler.messageType == 3)
               {
                  ArrayList<String> names = ResponseParser.parseStrings(message);
                  DeviceConnection.this.appendLog(names);

               }
               else
               {
                  if (notificationListener != null)
                  {
                     getManager().postToMain(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           notificationListener.onEvents(ResponseParser.parseServices(message));
                        }
                     });
                  }
               }

            }
            else
            {
               // Replies are matched in the same order peekNextRequest sends: the priority queue
               // head first, then the normal queue. With no request waiting, null goes to
               // dispatchResponse, which routes it as UNKNOWN and drops it.
               if (priorityQueue.size() > 0)
               {
                  pendingRequest = priorityQueue.poll();
               }
               else
               {
                  pendingRequest = requestQueue.poll();
               }
               dispatchResponse(pendingRequest, assembler.buffer.drain());
               // Clearing awaitingReply lets the next onTick send the following request. Only one
               // request is ever in flight.
               awaitingReply = false;
            }
            return false;
         }

         return true;
      }
   }

   /**
    * bytesReceived counts every byte of the message, header included, and is compared against
    * expectedLength.
    */
   static final class MessageAssembler
   {
      ResponseBuffer buffer;
      final int expectedLength;
      int bytesReceived;
      boolean complete;
      long messageType;
      final boolean notification;

      public MessageAssembler(int expectedLength, boolean notification, boolean complete)
      {
         this.complete = complete;
         this.notification = notification;
         this.expectedLength = expectedLength;
         buffer = new ResponseBuffer();
      }
   }

   /**
    * Listener used for receiving notifications of when the transport changes.
    */
   public interface TransportChangeListener extends PayloadHandler<TransportChangeListener.TransportChangedEvent>
   {
      class TransportChangedEvent extends Payload
      {
         private final DeviceConnection device;
         private final TransportType oldTransport;
         private final TransportType newTransport;

         public TransportType getOldTransport()
         {
            return oldTransport;
         }

         public TransportType getNewTransport()
         {
            return newTransport;
         }

         public DeviceConnection getDevice()
         {
            return device;
         }

         TransportChangedEvent(DeviceConnection device, TransportType oldTransport, TransportType newTransport)
         {
            this.device = device;
            this.oldTransport = oldTransport;
            this.newTransport = newTransport;
         }


         @Override
         public String toString()
         {
            return Format.dump(getClass(), "device", getDevice(), "transport_old", getOldTransport(), "transport_new", getNewTransport());
         }

      }

   }

   public interface ConnectCallback
   {
      void onSuccess();

      void onFailure(Packet.ErrorCode error);
   }

   public interface TickListener
   {
      void onTime(long time);
   }
}
