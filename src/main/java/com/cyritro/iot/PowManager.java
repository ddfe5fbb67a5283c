/*
 * Keeps a pool of precomputed proof-of-work values, each keyed by a fresh Ccid with a one-byte
 * prefix. requestPows puts placeholder keys into the map and onto a deque. A low-priority worker
 * thread mines each queued key and stores the result, and takePow hands out a finished entry and
 * tops the pool up. Finished entries are saved through the CredentialStore as "ccid:pow" strings
 * and loaded back on construction. Map access is guarded by locking on powMap.
 */
package com.cyritro.iot;

import com.cyritro.iot.protocol.ProofOfWork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

final class PowManager {
    private final String separator = ":";
    private PowWorker worker = null;
    private byte difficulty;
    private final CredentialStore store;

    /**
     * A null value marks a key that is queued but not yet mined; takePow skips these and persist
     * leaves them out.
     */
    private HashMap<Ccid, ProofOfWork> powMap = new HashMap<>();

    private LinkedBlockingDeque<Ccid> pending = new LinkedBlockingDeque<>();

    public PowManager(CredentialStore store) {
        this.store = store;
        difficulty = 100;
        worker = new PowWorker();
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();

        // Saved entries are loaded before the pool for prefix 100 is topped up, so they count
        // toward the target size and are not mined again.
        load();
        requestPows((byte) 100);
    }

    private final class PowWorker extends Thread {

        @Override
        public void run() {
            while (true) {
                IotCore.getInstance().getLogLevelSetting().debug("POWTHREAD", "Starting blocking queue poll");
                Ccid parts = null;
                try {
                    // Blocks for up to an hour; on timeout, poll returns null and the loop waits
                    // again, so the thread never ends on its own.
                    parts = pending.poll(1, TimeUnit.HOURS);
                    IotCore.getInstance().getLogLevelSetting().debug("POWTHREAD", "Got key " + parts + " from queue.  There are " + pending.size() + " queued requests remaining.");
                } catch (InterruptedException e) {
                    IotCore.getInstance().getLogLevelSetting().debug("POWTHREAD", "Queue block timed out!");
                }

                if (parts != null) {
                    IotCore.getInstance().getLogLevelSetting().debug("POWTHREAD", "Starting generation of pow for key " + parts);
                    long now = System.currentTimeMillis() / 1000L;
                    // Mined with the current time in seconds since the epoch, narrowed to int.
                    ProofOfWork p = ProofOfWork.mine((int) now, parts);
                    IotCore.getInstance().getLogLevelSetting().debug("POWTHREAD", "Finished generation of pow for key " + parts);
                    synchronized (powMap) {
                        powMap.put(parts, p);
                        persist();
                    }
                }
            }
        }
    }

    public final void requestPows(byte prefix) {
        requestPows(prefix, IotCore.getSharedConfig().bufferSize);
    }

    /**
     * Placeholders count too, so the shortfall is measured against everything already requested.
     * With a target of 5 and two keys held for the prefix, three new keys are made; a target below
     * 1 does nothing.
     */
    public final void requestPows(byte prefix, int size) {
        int amount = size;
        if (amount < 1) return;
        synchronized(powMap) {
            for (Ccid key : powMap.keySet()) {
                if (key.getPrefix() == prefix) --amount;
            }
            for (int i = 0; i < amount; ++i) {
                final Ccid key = new Ccid(prefix);
                powMap.put(key, null);
                // Queued at the head, so the most recent requests are mined first.
                pending.offerFirst(key);
            }
        }
    }

    public final ConduitCallback.Notification takePow(byte prefix) {
        ConduitCallback.Notification notification = null;
        synchronized (powMap) {
            for (Ccid key : powMap.keySet()) {
                if (key.getPrefix() == prefix) {
                    if (powMap.get(key) != null) {
                        notification = new ConduitCallback.Notification();
                        notification.ccid = key;
                        notification.status = powMap.get(key);
                        break;
                    }
                }
            }
            if (notification != null) {
                powMap.remove(notification.ccid);
                persist();
            }
        }


        // Runs after the lock is released with a target of at least one, so a shared buffer size
        // of zero still refills an emptied pool for this prefix.
        requestPows(prefix, Math.max(IotCore.getSharedConfig().bufferSize, 1));

        return notification;
    }

    public final void takePowAsync(final byte prefix, final ConduitCallback callback) {
        IotCore.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                ConduitCallback.Notification notification;

                // Retries every 10 ms on an executor thread until a finished entry exists, each
                // attempt also topping up the pool. An interrupt ends the wait without calling the
                // callback.
                while (true) {
                    notification = takePow(prefix);
                    if (notification != null) break;

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                }

                callback.onNotification(notification);
            }
        });
    }

    private void persist() {
        String modelIdString;
        final Set<String> legacy = new HashSet<>();
        synchronized (powMap) {
            for (Ccid modelId : powMap.keySet()) {
                final ProofOfWork proofOfWork = powMap.get(modelId);
                if (proofOfWork == null) continue;
                modelIdString = modelId.toString();
                StringBuilder builder = new StringBuilder();
                builder.append(modelIdString);
                builder.append(separator);
                String proofOfWorkString = proofOfWork.toString();
                builder.append(proofOfWorkString);
                legacy.add(builder.toString());
                IotCore.getInstance().getLogLevelSetting().debug("POW", "Persisting pow - " + builder.toString());
            }
        }
        store.saveStringSet("PowManager", legacy);
    }


    /**
     * Each entry is split on the colon, so the round trip holds only while neither the Ccid nor
     * the proof-of-work string contains one.
     */
    private void load() {
        final Set<String> entitySet = store.getStringSet("PowManager", null);
        synchronized (powMap) {
            powMap.clear();
            if (entitySet != null) {
                for (String e : entitySet) {
                    IotCore.getInstance().getLogLevelSetting().debug("POW", "Loading pow - " + e);
                    String[] parts = e.split(separator);
                    Ccid modelId = new Ccid(parts[0]);
                    ProofOfWork pow = new ProofOfWork(parts[1]);
                    powMap.put(modelId, pow);
                }
            }
        }
    }
}
