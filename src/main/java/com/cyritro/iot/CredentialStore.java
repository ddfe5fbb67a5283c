/*
 * Keeps credentials in two SecurePrefs stores: one holds per-tag device IDs and byte values keyed
 * by tag and model ID, the other holds string sets such as the cached proof-of-work list.
 * Construction first checks the legacy plain preferences; if they hold entries, they are copied
 * into the secure stores and the legacy file is cleared, otherwise the stores are simply opened.
 * Keys come from the format helpers at the bottom, so a save, get and clear for the same tag and
 * model hit the same entry.
 */
package com.cyritro.iot;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyritro.enc.SecurePrefs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A proxy into SharedPreferences marked as package local.
 */
final class CredentialStore {

    private SecurePrefs iotStore;
    private SecurePrefs powStore;

    /**
     * Both branches leave both stores assigned, because migrate opens them under the same names
     * used here; a change to either name must be made in both places.
     */
    public CredentialStore(Context context) {
        if (!migrateLegacyPrefs(context)) {
            iotStore = new SecurePrefs(context, "I0T_92ndA_Sk-eM3zU1");
            powStore = new SecurePrefs(context, "cached_pows_4hkjsdf89");
        }
    }

    // Moves any legacy preferences into the secure stores; returns true if it did.
    private boolean migrateLegacyPrefs(Context context) {
        boolean migrated = false;
        SharedPreferences sp = context.getSharedPreferences("I0T_92ndASkeMzU", Context.MODE_PRIVATE);
        // Migration starts only when the main legacy file has entries. That file is cleared with a
        // synchronous commit after the copy, so if migrate throws, the legacy data stays and the
        // next construction tries again.
        if (sp.getAll().size() > 0) {
            SharedPreferences sa = context.getSharedPreferences("cached_pows", Context.MODE_PRIVATE);
            migrate(context, sp, sa);
            sp.edit().clear().commit();
            migrated = true;
        }
        return migrated;
    }

    private void migrate(Context context, SharedPreferences iPreferences, SharedPreferences pPreferences) {
        // Values become text through String.valueOf, so a legacy int 42 is stored as "42".
        Map<String, String> iotMap = readAllValues(iPreferences);
        iotStore = new SecurePrefs(context, "I0T_92ndA_Sk-eM3zU1");
        importMap(iotMap);

        Map<String, String> powMap = readAllEntries(pPreferences);
        powStore = new SecurePrefs(context, "cached_pows_4hkjsdf89");

        // Only the PowManager entry is carried over. It holds the printed form of a set, which is
        // parsed back by dropping brackets and spaces and splitting on commas, e.g. "[a:1, b:2]"
        // becomes {"a:1", "b:2"}.
        if (powMap.size() > 0) {
            String dataString = powMap.get("PowManager");
            String[] temp = dataString.replace("[", "").replace("]", "").replace(" ", "").split(",");
            HashSet<String> setString = new HashSet<>(Arrays.asList(temp));
            powStore.putStringSet("PowManager", setString);
        }
    }

    public final void saveDeviceId(String tag, UUID id) {
        iotStore.putString(deviceIdKey(tag), id.toString());
    }

    public final void clearDeviceId(String tag) {
        iotStore.remove(deviceIdKey(tag));
    }

    /**
     * Returns null when no ID is stored or the value is empty; a non-empty value that is not a
     * UUID makes UUID.fromString throw IllegalArgumentException.
     */
    public final UUID getDeviceId(String tag) {
        UUID uuid = null;
        String s = iotStore.getString(deviceIdKey(tag), "");
        if (!TextUtils.isEmpty(s)) {
            uuid = UUID.fromString(s);
        }
        return uuid;
    }

    public final void saveCcid(String tag, String modelId, byte[] key) {
        iotStore.putBytes(ccidKey(tag, modelId), key);
    }

    public final void clearCcid(String tag, String modelId) {
        iotStore.remove(ccidKey(tag, modelId));
    }

    public final byte[] getCcid(String tag, String modelId) {
        return iotStore.getBytes(ccidKey(tag, modelId), null);
    }

    public final void saveDerivedCoin(String tag, String modelId, byte[] key) {
        iotStore.putBytes(derivedCoinKey(tag, modelId), key);
    }

    public final byte[] getDerivedCoin(String tag, String modelId) {
        return iotStore.getBytes(derivedCoinKey(tag, modelId), null);
    }

    public final void clearAlexaCcid(String tag, String modelId) {
        iotStore.remove(alexaCcidKey(tag, modelId));
    }

    public final void saveProofOfWork(String tag, String modelId, byte[] pow) {
        iotStore.putBytes(proofOfWorkKey(tag, modelId), pow);
    }

    public final void clearProofOfWork(String tag, String modelId) {
        iotStore.remove(proofOfWorkKey(tag, modelId));
    }

    public final byte[] getProofOfWork(String tag, String modelId) {
        return iotStore.getBytes(proofOfWorkKey(tag, modelId), null);
    }

    public final void clearAlexaProofOfWork(String tag, String modelId) {
        iotStore.remove(alexaProofOfWorkKey(tag, modelId));
    }

    public final Set<String> getStringSet(String tag, Set<String> def) {
        return powStore.getStringSet(tag, def);
    }

    public final void saveStringSet(String tag, Set<String> set) {
        powStore.putStringSet(tag, set);
    }


    /**
     * Keys join tag, model ID and a fixed suffix with underscores, e.g. tag "t" and model "m" give
     * "t_m_ccid"; the other helpers differ only in suffix.
     */
    public final String ccidKey(String tag, String modelId) {
        return String.format("%s_%s_ccid", tag, modelId);
    }

    public final String alexaCcidKey(String tag, String modelId) {
        return String.format("%s_%s_alexa_ccid", tag, modelId);
    }

    public final String derivedCoinKey(String tag, String modelId) {
        return String.format("%s_%s_derived_coin", tag, modelId);
    }

    public final String proofOfWorkKey(String tag, String modelId) {
        return String.format("%s_%s_proof_of_work", tag, modelId);
    }

    public final String alexaProofOfWorkKey(String tag, String modelId) {
        return String.format("%s_%s_alexa_proof_of_work", tag, modelId);
    }

    public final String deviceIdKey(String tag) {
        return String.format("%s_iotDeviceId", tag);
    }

    public final void importMap(Map<String,String> credMap) {
        iotStore.putAll(credMap);
    }

    final Map<String, String> readAllValues (SharedPreferences sp) {
        Map<String, ?> s = sp.getAll();
        Map<String, String> map = new HashMap<>();
        for (String key : s.keySet()) {
            map.put(key, String.valueOf(s.get(key)));
        }
        return map;
    }

    final Map<String, String> readAllEntries (SharedPreferences sp) {
        Map<String, ?> s = sp.getAll();
        Map<String, String> map = new HashMap<>();
        for (String key : s.keySet()) {
            map.put(key, String.valueOf(s.get(key)));
        }
        return map;
    }
}
