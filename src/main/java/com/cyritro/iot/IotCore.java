package com.cyritro.iot;

import android.content.Context;

import com.cyritro.iot.protocol.DerivedCoin;
import com.cyritro.iot.protocol.ProofOfWork;
import com.cyritro.iot.util.ByteUtils;
import com.cyritro.iot.util.GrowableBuffer;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class IotCore {

    // Predefined UUIDs.

    public static final UUID CONTROL_UUID = UUID.fromString("B1070E01-E88C-4BD5-BAF1-BB4986EB02EB");
    public static final UUID SERVICE_UUID = UUID.fromString("B1070E02-E88C-4BD5-BAF1-BB4986EB02EB");
    public static final UUID STATUS_UUID  = UUID.fromString("B1070E03-E88C-4BD5-BAF1-BB4986EB02EB");
    public static final UUID DATA_UUID    = UUID.fromString("B1070E04-E88C-4BD5-BAF1-BB4986EB02EB");

    public static final UUID NAMESPACE_UUID = UUID.fromString("A000938E-BF34-4DDF-B773-E1FE74F0B548");

    /*
     * Private members.
     */
    private static IotCore   instance;

    private Config          config;

    private static SecureRandom   secureRandom;

    private ThreadPoolExecutor    executor;

    private Set<LookupTimer>      clients;
    private ArrayList<IotDevice>  outbox;
    private PowManager         bondManager;
    private CredentialStore         store;

    private Thread                workerThread;
    private ArrayList<LookupTimer>   pendingAdds;
    private ArrayList<LookupTimer> pendingRemoves;
    private long                   tickMillis = 16; //62.5FPS
    private boolean                   running = false;
    private ErrorReporter             clock = new ErrorReporter();
    private final Object                lock = new Object();

    public static IotCore initialize(Context context, Config config) {
        if (instance == null) {
            instance = new IotCore(context, config);
        } else {
            instance.config = config;
        }
        return instance;
    }

    static IotCore getInstance() {
        return instance;
    }

    private IotCore(Context context, Config options) {
        this.config = options;
        instance = this;
        setup(context);
    }

    public final Config getConfig() {
        return config;
    }

    /**
     * Sets up the platform's collections, credential store, worker thread and thread pool.
     * Called by the constructor.
     *
     * @param context {@link Context} instance, passed to the credential store.
     */
    public final void setup(Context context) {
        outbox       = new ArrayList<>(0);
        clients      = Collections.synchronizedSet(new HashSet<>());
        if (store == null) {
            store = new CredentialStore(context);
        }

        if (bondManager == null) {
            bondManager = new PowManager(store);
        }

        pendingAdds    = new ArrayList<>(0);
        pendingRemoves = new ArrayList<>(0);

        startWorker();

        // Start thread pool.
        executor = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
    }

    public final ControllerDevice createMessage(byte controlService, DerivedCoin derivedKey) {
        ControllerDevice device = new ControllerDevice(controlService, derivedKey);
        outbox.add(device);
        return device;
    }

    public final void addClient(LookupTimer timer) {
        synchronized (lock) {
            pendingAdds.add(timer);
        }
    }

    // Name-based (version 5) UUID from NAMESPACE_UUID and the concatenated strings.
    public final UUID generateUuid(String make, String model, String id) {
        GrowableBuffer data = new GrowableBuffer();
        final UUID uuid = IotCore.NAMESPACE_UUID;
        long l0 = uuid.getLeastSignificantBits();
        data.write(ByteUtils.longToBytes(uuid.getMostSignificantBits()));
        data.write(ByteUtils.longToBytes(l0));
        StringBuilder builder = new StringBuilder();
        builder.append(make).append(model).append(id);
        data.write(builder.toString().getBytes(Charset.forName("UTF-8")));

        byte[] hash = sha1(data.toByteArray());
        hash[8] &= 0xbf;                    /* clear variant         */
        hash[8] |= 0x80;                        /* set to IETF variant       */
        hash[6] &= 0x5f;
        hash[6] |= 0x50;

        l0 = ByteUtils.bytesToLong(Arrays.copyOfRange(hash, 0, 8));
        long lower = ByteUtils.bytesToLong(Arrays.copyOfRange(hash, 8, 16));
        return new UUID(l0, lower);
    }

    public final void sendControl(byte control, ConduitCallback callback) {
        bondManager.takePowAsync(control, callback);
    }

    public final byte[] buildPacket(byte[] ccidIn, String data) {
        byte[] bytes = data.getBytes(Charset.forName("UTF-8"));
        int payloadLength = ccidIn.length + bytes.length + 1;

        GrowableBuffer output = new GrowableBuffer();
        output.write((byte)0x05);
        output.write((byte)payloadLength);
        output.write(ccidIn);
        output.write(bytes);
        output.write(new byte[]{0});
        return output.toByteArray();
    }

    public final void storeCharacteristics(String mac, UUID uuid, byte[] ccid, byte[] derivedKey, byte[] scanData) {
        store.saveCcid(uuid.toString(), mac, ccid);
        store.saveDerivedCoin(uuid.toString(), mac, derivedKey);
        store.saveProofOfWork(uuid.toString(), mac, scanData);
        saveDevice(mac, uuid);
    }

    public final void removeDevice(String mac) {
        UUID uuid = findUuid(mac);
        if (uuid != null) {
            store.clearCcid(uuid.toString(), mac);
            store.clearProofOfWork(uuid.toString(), mac);
            store.clearAlexaCcid(uuid.toString(), mac);
            store.clearAlexaProofOfWork(uuid.toString(), mac);
            store.clearDeviceId(mac);
        }
    }

    public final DerivedCoin loadKey(UUID uuid, String mac) {
        return new DerivedCoin(store.getDerivedCoin(uuid.toString(), mac));
    }

    public final ConduitCallback.Notification loadDevice(UUID uuid, String mac) {
        ConduitCallback.Notification notification;
        byte[] ccid = store.getCcid(uuid.toString(), mac);
        byte[] status = store.getProofOfWork(uuid.toString(), mac);
        if (ccid != null && ccid.length == 16 && status != null && status.length == 13) {
            notification = new ConduitCallback.Notification();
            notification.ccid = new Ccid(store.getCcid(uuid.toString(), mac));
            notification.status = new ProofOfWork(store.getProofOfWork(uuid.toString(), mac));
        } else {
            notification = ConduitCallback.Notification.NONE;
        }
        return notification;
    }

    public final void saveDevice(String mac, UUID uuid) {
        store.saveDeviceId(mac, uuid);
    }

    public final UUID findUuid(String mac) {
        return store.getDeviceId(mac);
    }

    final Config.Logger getLogLevelSetting() {
        return this.getSharedConfig().logger;
    }

    final void report(String module, IotResult result, String message) {
        clock.report(module, result, message);
    }

    final SecureRandom getSecureRandom() {
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }
        return secureRandom;
    }

    final void execute(Runnable work) {
        executor.execute(work);
    }

    private void tickClients(long millis) {
        if (clients.size() > 0) {
            for (LookupTimer client : clients) {
                if (client != null && client.isEnabled() && client.advance(millis)) {
                    client.notifyCallback(millis);
                }
            }
        }
    }

    private void startWorker() {
        running = true;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runWorkerLoop();
            }
        });
        workerThread.start();
    }

    private void runWorkerLoop() {
        while (running) {
            long start = System.currentTimeMillis();
            tickClients(tickMillis);
            if (pendingAdds.size() > 0 || pendingRemoves.size() > 0) {
                synchronized (lock) {
                    clients.addAll(pendingAdds);
                    pendingAdds.clear();
                    clients.removeAll(pendingRemoves);
                    pendingRemoves.clear();
                }
            }
            long elapsed = System.currentTimeMillis() - start;
            int wait = (int)(tickMillis - elapsed);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }


    public static Config getSharedConfig() {
        return instance != null ? instance.getConfig() : IotCore.getInstance().getConfig();
    }

    static byte[] sha1(byte[]... inputs) {
        byte[] result = new byte[0];
        if (inputs != null && inputs.length > 0) {
            try {
                MessageDigest md  =  MessageDigest.getInstance("SHA-1");
                for (byte[] input : inputs) {
                    md.update(input);
                }
                result = md.digest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
