/*
 * Persists this side's pairing id and key pairs for each pairing in SecurePrefs, with keys stored
 * as hex strings under the pairing id plus a _public or _private suffix. Missing or blank entries
 * read back as the shared EMPTY array, and getOrCreateKeyPair generates and saves a fresh pair
 * when either half is empty. generateKeyPair produces Ed25519 or Curve25519 pairs from
 * SecureRandom bytes.
 */
package com.cyritro.transport;

import android.content.Context;

import com.cyritro.enc.SecurePrefs;

import java.security.SecureRandom;
import java.util.UUID;

final class PairingKeyStore {
    public static final byte[] EMPTY = new byte[0];
    private final SecurePrefs store;

    PairingKeyStore(Context context) {
        store = new SecurePrefs(context, "");
    }

    /**
     * Looks for a pairing id.  If it's not found, it will create one.
     */
    public final String getLocalPairingId() {
        String pairingId = store.getString("pairing_id_local", "");
        if (pairingId.isEmpty()) {
            UUID newId = BleUuids.newRandomUuid();
            String newIdStr = newId.toString();
            // A standard 36-character UUID string minus its first 8 characters leaves 28
            // characters starting with a hyphen; the value is saved so that later calls return the
            // same id.
            pairingId = newIdStr.substring(8, newIdStr.length());
            store.putString("pairing_id_local", pairingId);
        }
        return pairingId;
    }

    public final byte[] getPrivateKey(String pairingId) { return readKey(keyName(pairingId, false)); }
    public final byte[] getPublicKey(String pairingId) {return readKey(keyName(pairingId, true));}
    public final void setPrivateKey(String pairingId, byte[] bytes) { writeKey(keyName(pairingId, false), bytes); }
    public final void setPublicKey(String pairingId, byte[] bytes) { writeKey(keyName(pairingId, true), bytes); }

    public final KeyPair loadKeyPair(String pairingId) {
        byte[] privateKey = getPrivateKey(pairingId);
        byte[] publicKey = getPublicKey(pairingId);
        return new KeyPair(privateKey, publicKey);
    }

    public final KeyPair getOrCreateKeyPair(KeyAlgorithm algorithm, String pairingId) {
        KeyPair fullPair = loadKeyPair(pairingId);
        // If either half is missing, both are replaced and saved together, so a stored pair is
        // never half old and half new.
        if (fullPair.hasEmptyKey()) {
            fullPair = generateKeyPair(algorithm);
            saveKeyPair(pairingId, fullPair);
        }
        return fullPair;
    }

    public final KeyPair generateKeyPair(KeyAlgorithm algorithm) {
        SecureRandom r = new SecureRandom();
        switch (algorithm) {
            case ED25519:
                byte[] privateKey = new byte[32];
                r.nextBytes(privateKey);
                // The 32 random bytes serve as the private key, and the public key is derived from
                // them.
                byte[] publicKey = CryptoUtils.toEd25519PublicKey(privateKey);
                return new KeyPair(privateKey, publicKey);

            case CURVE25519_DONNA:
                byte[] curvePriv = new byte[32];
                r.nextBytes(curvePriv);
                // Curve25519 clamping: clear the low three bits of the first byte, clear the top
                // bit of the last byte and set the bit below it.
                curvePriv[0] &= (byte)0xf8;
                curvePriv[31] &= (byte)0x7f;
                curvePriv[31] |= (byte) 0x40;
                byte[] curvePub = CryptoUtils.scalarMult(curvePriv, null);
                return new KeyPair(curvePriv, curvePub);
        }

        // Reached only for a constant that the switch does not handle.
        throw new RuntimeException("No algorithm for " + algorithm);
    }

    final void clearKeyPair(String pairingId) {
        // Both halves are removed, so a later getOrCreateKeyPair generates a new pair.
        removeString(keyName(pairingId, true));
        removeString(keyName(pairingId, false));
    }

    private String keyName(String pairingId, boolean isPublic) { return isPublic ? pairingId +"_public" : pairingId +"_private"; }

    private byte[] readKey(String key) {
        String found = readString(key);
        // An absent or blank entry comes back as EMPTY, which hasEmptyKey treats as missing.
        if (found == null || found.isEmpty())
            return EMPTY;

        return ByteUtils.hexToBytes(found);
    }
    private String readString(String key) { return store.getString(key, ""); }
    private KeyPair saveKeyPair(String pairingId, KeyPair fullPair) {
        setPrivateKey(pairingId, fullPair.privateKey);
        setPublicKey(pairingId, fullPair.publicKey);
        return fullPair;
    }

    private void writeKey(String key, byte[] bytes) { writeString(key, ByteUtils.bytesToHex(bytes)); }
    private void writeString(String key, String value) { store.putString(key, value); }
    private void removeString(String key) { store.remove(key); }

    public enum KeyAlgorithm {
        ED25519,
        CURVE25519_DONNA,
    }

    public static final class KeyPair {
        public final byte[] privateKey;
        public final byte[] publicKey;

        /**
         * Private, so pairs come only from this class: through generation, loading or EMPTY_PAIR.
         */
        private KeyPair(byte[] privateKey, byte[] publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        public final boolean hasEmptyKey() { return isEmpty(privateKey) || isEmpty(publicKey); }

        /**
         * Uses the EMPTY array for both halves, so hasEmptyKey returns true for it.
         */
        public static final KeyPair EMPTY_PAIR = new KeyPair(PairingKeyStore.EMPTY, PairingKeyStore.EMPTY);
    }

    /**
     * Treats null and zero-length arrays alike.
     */
    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }
}
