/*
 * Keeps RSA key pairs in a private SharedPreferences file. Each half is encrypted with the native
 * AEAD call and stored as hex under a hashed key name. getKeyPair first tries loadKeyPair, which
 * decrypts both entries and rebuilds the keys. If that fails, it falls back to generateKeyPair,
 * which creates a new 512-bit pair, encrypts it and commits it. Both paths build the same 32-byte
 * storage key from the device's ANDROID_ID and the pair name: SHA-512 applied 2000 times, then two
 * HKDF-SHA256 rounds with a fixed salt and label. Stored entries are therefore tied to both that
 * ANDROID_ID and that name.
 */
package com.cyritro.enc;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import com.cyritro.iot.util.ByteUtils;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * Stores RSA key pairs encrypted in SharedPreferences, under a key derived from the android_id and the pair's name.
 */
public final class KeyPairStore {

    // Internals
    private final static byte[] keySalt = {'S', 'A', 'L', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    private final static byte[] keyLabel = {75, 101, 121, 83, 116, 111, 114, 101, 80, 114, 111, 118, 105, 100, 101, 114, 45, 87, 114, 105, 116, 101, 45, 75, 101, 121};
    private final static byte[] emptyBytes = new byte[0];
    private final static Charset utf8 = Charset.forName("UTF-8");
    /**
     * One fixed value is used as the AEAD nonce for every entry this class encrypts and opens, so
     * the generate and load paths must keep using the same value.
     */
    private final static byte[] nonce = ByteUtils.longToBytes(4256240457230L);
    //
    private static KeyPairStore instance;        // Singleton

    /**
     * Creates the store on the first call only; later calls ignore their context argument and
     * return that same instance with its resolver and prefs.
     */
    public static KeyPairStore getInstance(Context context) {
        if (instance == null) {
            instance = new KeyPairStore(context);
        }
        return instance;
    }

    // Resolver for android_id
    private final ContentResolver resolver;
    // Backing store
    private SharedPreferences prefs;

    // Lifecycle stuff
    // Load shared prefs to access the RSA keys stored as hex strings, and set the content resolver for obtaining the android_id
    private KeyPairStore(Context context) {
        resolver = context.getContentResolver();
        prefs = context.getSharedPreferences("nger92-k3ndf_23", Context.MODE_PRIVATE);
    }

    /**
     * Tries to load the RSA key pair based on name.  If the keys do not exist, new keys are generated. If unable to generate any of the keys, null is returned.
     *
     * @param friendlyName Name the key pair is stored under
     * @return The public/private RSA key pairs, or null if unable to generate the keys
     */
    public KeyPair getKeyPair(String friendlyName) {
        // A null from loadKeyPair covers both absent entries and entries that fail to decode, so
        // an undecodable pair is replaced by a new one that overwrites both stored strings under
        // the same names.
        KeyPair pair = loadKeyPair(friendlyName);
        return pair == null ? generateKeyPair(friendlyName) : pair;
    }

    private KeyPair generateKeyPair(String name) {

        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(512);
            KeyPair pair = gen.generateKeyPair();

            PublicKey pub = pair.getPublic();

            PrivateKey priv = pair.getPrivate();

            byte[] storeKey = deriveKey(name);

            byte[] pubBytes = pub.getEncoded();

            byte[] privBytes = priv.getEncoded();

            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privBytes);
            // Wrapping the private key's encoding in a PKCS8EncodedKeySpec and reading it back
            // gives the PKCS#8 bytes that loadKeyPair later parses with the same spec type.
            byte[] encodedPrivBytes = keySpec.getEncoded();

            // Both halves are sealed with the same derived key, nonce and empty associated data;
            // loadKeyPair must open them with exactly these inputs.
            byte[] encPub = EncryptUtil.aeadEncrypt(storeKey, pubBytes, nonce, emptyBytes);

            byte[] encPriv = EncryptUtil.aeadEncrypt(storeKey, encodedPrivBytes, nonce, emptyBytes);

            String pubName = publicKeyName(name);
            String privName = privateKeyName(name);

            String encPubStr = ByteUtils.toHex(encPub);
            String encPrivStr = ByteUtils.toHex(encPriv);

            // Each commit writes synchronously before the next edit starts; their boolean results
            // are ignored.
            prefs.edit().putString(pubName, encPubStr).commit();
            prefs.edit().putString(privName, encPrivStr).commit();

            return pair;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private KeyPair loadKeyPair(String name) {
        String publicKeyName = publicKeyName(name);
        String privateKeyName = privateKeyName(name);

        // The empty-string default marks an absent entry; the length check below returns null
        // unless both halves decode to non-empty arrays.
        String publicKeyStr = prefs.getString(publicKeyName, "");
        String privateKeyStr = prefs.getString(privateKeyName, "");

        byte[] pubKey = ByteUtils.fromHex(publicKeyStr);
        byte[] privKey = ByteUtils.fromHex(privateKeyStr);

        if (pubKey.length == 0 || privKey.length == 0) {
            return null;
        }

        byte[] storeKey = deriveKey(name);
        // Each blob's full length is passed as the ciphertext length.
        byte[] decryptedPubKey = EncryptUtil.aeadChacha20Poly1305Open(storeKey, pubKey, pubKey.length, nonce, emptyBytes);
        byte[] decryptedPrivKey = EncryptUtil.aeadChacha20Poly1305Open(storeKey, privKey, privKey.length, nonce, emptyBytes);

        // Any failure to parse the decrypted bytes as an X.509 public or PKCS#8 private encoding
        // returns null without logging, which makes getKeyPair generate a new pair.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pkPub = keyFactory.generatePublic(new X509EncodedKeySpec(decryptedPubKey));
            PrivateKey pkPriv = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decryptedPrivKey));

            return new KeyPair(pkPub, pkPriv);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Preference keys are the SHA-256 hex of "name:public" or "name:private", so the two halves
     * get distinct keys and the friendly name itself is not stored.
     */
    private static String publicKeyName(String friendlyName) {
        return sha256Hex(join(friendlyName, "public"));
    }

    private static String privateKeyName(String friendlyName) {
        return sha256Hex(join(friendlyName, "private"));
    }

    private static String join(String first, String second) {
        return first + ":" + second;
    }

    private byte[] deriveKey(String friendlyName) {
        // For example, ANDROID_ID "abc" and name "v3" give "abc:v3" as the stretch input; a null
        // ANDROID_ID becomes the text "null" through string concatenation.
        String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        String shaHex = join(androidId, friendlyName);
        byte[] stretchedHash = stretchHash(shaHex);
        return hardenKey(stretchedHash);
    }

    /**
     * HKDF-SHA256 runs twice with the same salt and info. The 32 bytes from the first round are
     * the input keying material for the second, whose 32 bytes become the storage key.
     */
    private static byte[] hardenKey(byte[] input) {
        byte[] key = new byte[32];
        byte[] temp = new byte[32];

        HKDFBytesGenerator gen = new HKDFBytesGenerator(new SHA256Digest());
        gen.init(new HKDFParameters(input, keySalt, keyLabel));
        gen.generateBytes(temp, 0, temp.length);

        gen = new HKDFBytesGenerator(new SHA256Digest());
        gen.init(new HKDFParameters(temp, keySalt, keyLabel));
        gen.generateBytes(key, 0, key.length);
        return key;
    }


    private static String sha256Hex(String input) {
        String outStr;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes(utf8));
            byte[] outBytes = digest.digest();

            outStr = ByteUtils.toHex(outBytes);
            return outStr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * There are 2000 rounds. The first hashes the UTF-8 input, and each later round hashes the
     * previous 64-byte output, because digest() resets the digester. Returns null if SHA-512 is
     * unavailable.
     */
    private static byte[] stretchHash(String input) {
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-512");

            byte[] buf = input.getBytes(utf8);


            for (int i = 0; i < 2000; ++i) {
                digester.update(buf);
                buf = digester.digest();
            }

            return buf;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
