/*
 * Holds every entry as a single JSON object, encrypted with the native AEAD call and saved as hex
 * under one preference key. The constructor derives the session key first. On the first run,
 * unwrapSessionKey creates a random 32-byte secret and saves it RSA-encrypted with a KeyPairStore
 * pair; on later runs it decrypts that saved secret. The secret then passes through curveDonna and
 * two HKDF rounds. Each write decrypts and parses the whole map, changes it, serialises it and
 * re-encrypts the whole blob. Each read decrypts the whole blob again.
 */
package com.cyritro.enc;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONObject;

import com.cyritro.iot.util.ByteUtils;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/*
 * Preference store that keeps all key/value pairs as one encrypted JSON blob in SharedPreferences.
 * The encryption key is derived from a random 32-byte secret, which is stored RSA-encrypted with a key pair
 * from KeyPairStore. Byte arrays are stored as hex strings, string sets as joined strings.
 */
public final class SecurePrefs {

    // Encryption helper data
    private final static byte[] saltLabel = {'S', 'A', 'L', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    private final static byte[] writeKeyLabel = {'S', 'e', 'c', 'u', 'r', 'e', 'P', '-', 'W', 'r', 'i', 't', 'e', '-', 'E', 'n', 'c', 'r', 'y', 'p', 't', 'i', 'o', 'n', '-', 'K', 'e', 'y'};
    /**
     * This fixed nonce is shared by every write and read of the blob in this class.
     */
    private final static byte[] nonce = ByteUtils.longToBytes(98372487234L);
    private final static Charset utf8 = Charset.forName("UTF-8");
    private final static byte[] emptyBytes = new byte[0];
    /**
     * Guards the blob's read-modify-write in commitEntry and remove, the overwrite in putAll and
     * the raw blob read in readMap.
     */
    private final Object lock = new Object();
    // Internals
    // Backing store for the key/value pairs
    private SharedPreferences prefs;
    // Symmetric key for the encrypted blob
    private byte[] sessionKey;
    // Public/private key pair storage
    private KeyPairStore keyStore;

    // Lifecycle stuff - open the backing prefs and derive the session key
    public SecurePrefs(Context context, String preferenceKey) {
        // preferenceKey selects the backing file, so instances with different keys keep separate
        // blobs and separate wrapped secrets, while all of them share one KeyPairStore pair.
        prefs = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        keyStore = KeyPairStore.getInstance(context);
        // Must complete before any get or put, because readMap and every write encrypt or decrypt
        // with sessionKey.
        initSessionKey();
    }

    public final void putString(String key, String value) {
        commitEntry(key, value);
    }

    public final void putStringSet(String key, Set<String> values) {
        // joinSet puts the separator after every element, so {"a","b"} is stored as
        // "a==&&==b==&&==" in the set's iteration order.
        commitEntry(key, joinSet(values));
    }


    public final void putBytes(String key, byte[] value) {
        commitEntry(key, ByteUtils.toHex(value));
    }

    public final String getString(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public final byte[] getBytes(String key, byte[] defaultValue) {
        // A stored empty string reads the same as an absent key, so this returns defaultValue in
        // both cases.
        String hexString = getOrDefault(key, "");
        if (!hexString.isEmpty()) {
            return ByteUtils.fromHex(hexString);
        }
        return defaultValue;
    }

    public final Set<String> getStringSet(String key, Set<String> defaultValues) {
        // The result is always a new HashSet. When the key is absent, the defaults go through
        // joinSet and split as well, so a default element containing the separator comes back
        // split into parts.
        final Set strings = new HashSet<String>(0);
        String hexString = getOrDefault(key, joinSet(defaultValues));
        if (hexString != null && !hexString.isEmpty()) {
            // String.split drops trailing empty strings, so the separator that joinSet leaves
            // after the last element adds no empty element here.
            String[] split = hexString.split("==&&==");
            strings.addAll(Arrays.asList(split));
        }
        return strings;
    }

    public final void remove(String key) {
        synchronized (lock) {
            // readMap takes lock again, which Java monitors allow because they are reentrant, so
            // the whole read-modify-write stays under one lock.
            Map<String, String> prefsMap = readMap();
            prefsMap.remove(key);
            byte[] aeadBytes = toJson(prefsMap);
            byte[] eb = EncryptUtil.aeadEncrypt(sessionKey, aeadBytes, nonce, emptyBytes);
            prefs.edit().putString("gh9385yhkrgboAFDSGHQ", ByteUtils.toHex(eb)).commit();
        }
    }

    /**
     * Replaces all stored key/value pairs with the given map.
     *
     * @param keys The key/value pairs to store
     */
    public final void putAll(Map<String, String> keys) {
        // Existing entries are not read, so every key missing from the given map is lost.
        synchronized (lock) {
            byte[] aeadBytes = toJson(keys);
            byte[] eb = EncryptUtil.aeadEncrypt(sessionKey, aeadBytes, nonce, emptyBytes);
            prefs.edit().putString("gh9385yhkrgboAFDSGHQ", ByteUtils.toHex(eb)).commit();
        }
    }

    /**
     * Loads the random secret stored RSA-encrypted in the prefs, creating it on first use, and passes it through curveDonna.
     *
     * @return The derived bytes, or null on failure.
     */
    private byte[] unwrapSessionKey() {
        KeyPair keyPair;
        byte[] derived = null;

        try {
            // This pair name must stay fixed; another name would give a pair that cannot decrypt
            // the secret saved under "c*t(g4s".
            keyPair = keyStore.getKeyPair("v3_9cl4M89-45");
            String privKeyStr = prefs.getString("c*t(g4s", "");
            byte[] encPrivKey;

            if (privKeyStr.isEmpty()) {
                encPrivKey = new byte[32];
                SecureRandom rand = new SecureRandom();

                // Generate new
                rand.nextBytes(encPrivKey);
                PublicKey pub = keyPair.getPublic();

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, pub);
                // A 512-bit RSA modulus is 64 bytes and PKCS#1 v1.5 padding takes 11 of them, so
                // at most 53 bytes fit; the 32-byte secret fits.
                byte[] encPrivKeyEnc = cipher.doFinal(encPrivKey);

                String encPrivKeyHex = ByteUtils.toHex(encPrivKeyEnc);
                prefs.edit().putString("c*t(g4s", encPrivKeyHex).commit();

                derived = EncryptUtil.curveDonna(encPrivKey, null);
            } else {
                // Unwrap saved
                PrivateKey priv = keyPair.getPrivate();
                byte[] encPrivKeyEnc = ByteUtils.fromHex(privKeyStr);

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, priv);
                // If the KeyPairStore pair has been replaced since the secret was saved, this step
                // or an earlier one throws, and derived stays null.
                encPrivKey = cipher.doFinal(encPrivKeyEnc);

                derived = EncryptUtil.curveDonna(encPrivKey, null);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return derived;
    }

    private void initSessionKey() {
        byte[] encKeyBytes = unwrapSessionKey();
        // The key has to be set before any entry is read or written.
        sessionKey = hardenKey(encKeyBytes);
    }

    private static String joinSet(Set<String> target) {
        StringBuilder sb = new StringBuilder();

        if (target != null) {
            for (String targetStr : target) {
                sb.append(targetStr).append("==&&==");
            }
        }

        return sb.toString();
    }

    /**
     * Uses the same two-round HKDF-SHA256 scheme as KeyPairStore, but with this class's write-key
     * label, so equal inputs give different keys in the two classes.
     */
    private static byte[] hardenKey(byte[] input) {
        byte[] key = new byte[32];
        byte[] temp = new byte[32];

        HKDFBytesGenerator gen = new HKDFBytesGenerator(new SHA256Digest());
        gen.init(new HKDFParameters(input, saltLabel, writeKeyLabel));
        gen.generateBytes(temp, 0, temp.length);

        gen = new HKDFBytesGenerator(new SHA256Digest());
        gen.init(new HKDFParameters(temp, saltLabel, writeKeyLabel));
        gen.generateBytes(key, 0, key.length);
        return key;
    }

    private void commitEntry(String key, String value) {
        // Loops until sessionKey holds bytes; initSessionKey in the constructor is the only place
        // that sets it.
        while (sessionKey == null || sessionKey.length == 0) {
            try {
                wait();
            } catch (Exception e) {
                // Ignored; the monitor is not held here
            }
        }
        synchronized (lock) {

            // This local map shadows the prefs field, which is why the write below uses
            // this.prefs.
            Map<String, String> prefs = readMap();
            prefs.put(key, value);
            byte[] aeadBytes = toJson(prefs);
            byte[] eb = EncryptUtil.aeadEncrypt(sessionKey, aeadBytes, nonce, emptyBytes);

            // The whole encrypted map is rewritten on every put, so the cost of a write grows with
            // the number of stored entries.
            this.prefs.edit().putString("gh9385yhkrgboAFDSGHQ", ByteUtils.toHex(eb)).commit();
        }
        try {
            notifyAll();
        } catch (Exception e) {
            // Ignored; the monitor is not held here
        }
    }

    /**
     * A key that is present with a null value returns null rather than defaultValue, because
     * containsKey is checked.
     */
    private String getOrDefault(String key, String defaultValue) {
        Map<String, String> inMap = readMap();
        if (inMap.containsKey(key)) {
            return inMap.get(key);
        }
        return defaultValue;
    }

    private Map<String, String> readMap() {

        final String keyInJsonBlob = "gh9385yhkrgboAFDSGHQ";

        String inString;
        // Only the preference read is locked; the decryption and parsing that follow run outside
        // lock.
        synchronized (lock) {
            inString = prefs.getString(keyInJsonBlob, "");
        }

        // An absent blob stays an empty string and parses to an empty map, which is the starting
        // state for the first write.
        if (!inString.isEmpty()) {
            byte[] eb = ByteUtils.fromHex(inString);
            byte[] dec = EncryptUtil.aeadChacha20Poly1305Open(sessionKey, eb, eb.length, nonce, emptyBytes);
            inString = new String(dec, utf8);
        }

        Map<String, String> map = parseJson(inString);

        return map;
    }

    private static Map<String, String> parseJson(String jsonString) {
        Map<String, String> inMap = new HashMap<String, String>(0);
        // If parsing throws, the exception is logged and the entries copied so far are returned,
        // or an empty map if the JSON itself could not be parsed.
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                JSONObject jobj = new JSONObject(jsonString);
                Iterator<String> keys = jobj.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = jobj.getString(key);
                    inMap.put(key, val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return inMap;
    }


    private static byte[] toJson(Map<String, String> inMap) {

        try {
            JSONObject jobj = new JSONObject();

            Set<String> keySet = inMap.keySet();

            for (String s : keySet) {
                String val = inMap.get(s);
                // In org.json, put with a null value removes the name, so a null stored through
                // putString does not appear in the blob.
                jobj.put(s, val);
            }

            String outStringTmp = jobj.toString();
            byte[] outBytes = outStringTmp.getBytes(utf8);
            return outBytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Callers encrypt and store this empty result; readMap later decodes it to an empty
        // string, which parses as an empty map.
        return new byte[0];
    }
}
