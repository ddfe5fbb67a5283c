package com.cyritro.enc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * libidev_enc's primitives as the callers use them, checked against Bouncy Castle (the detector
 * stand-in's side). Runs under Robolectric like every test touching EncryptUtil: one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SRP6GroupParameters GROUP = SRP6StandardGroups.rfc5054_3072;

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    @Test
    public void aeadSignaturesAndAgreementWorkAsTheCallersUseThem() throws Exception {
        byte[] key = random(32), plain = "{\"pairing_id_local\":\"x\"}".getBytes(StandardCharsets.UTF_8);
        byte[] counter = {5, 0, 0, 0, 0, 0, 0, 0}, lengthAd = {(byte) plain.length, 0};

        // IETF: an 8-byte nonce is 00 00 00 00 || nonce; ciphertext || 16-byte tag (EncryptionLayer's frame).
        byte[] sealed = EncryptUtil.aeadEncrypt(key, plain, counter, lengthAd);
        assertEquals(plain.length + 16, sealed.length);
        byte[] nonce12 = new byte[12];
        System.arraycopy(counter, 0, nonce12, 4, 8);
        ChaCha20Poly1305 bc = new ChaCha20Poly1305();
        bc.init(false, new AEADParameters(new KeyParameter(key), 128, nonce12, lengthAd));
        byte[] bcPlain = new byte[bc.getOutputSize(sealed.length)];
        bc.doFinal(bcPlain, bc.processBytes(sealed, 0, sealed.length, bcPlain, 0));
        assertArrayEquals(plain, bcPlain);
        // Opened from a larger buffer by encLen, as EncryptionLayer and Crypto pass it.
        byte[] scratch = new byte[2048];
        System.arraycopy(sealed, 0, scratch, 0, sealed.length);
        assertArrayEquals(plain, EncryptUtil.aeadChacha20Poly1305Open(key, scratch, sealed.length, counter, lengthAd));
        assertNull(EncryptUtil.aeadChacha20Poly1305Open(key, sealed, sealed.length, counter, new byte[2]));
        sealed[3] ^= 1;
        assertNull(EncryptUtil.aeadChacha20Poly1305Open(key, sealed, sealed.length, counter, lengthAd));
        // seal with the empty nonce of the pairing messages opens with an empty nonce and no ad.
        byte[] pairing = EncryptUtil.seal(key, plain, new byte[0]);
        assertArrayEquals(plain, EncryptUtil.aeadChacha20Poly1305Open(key, pairing, pairing.length, new byte[0], new byte[0]));

        // Original construction, 8-byte nonce (iot.protocol.Crypto).
        byte[] personal = "LongWawe".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed8 = EncryptUtil.seal_nonce8(key, plain, personal);
        assertEquals(plain.length + 16, sealed8.length);
        assertArrayEquals(plain, EncryptUtil.aeadChacha20Poly1305Open_nonce8(key, sealed8, sealed8.length, personal, new byte[0]));
        assertNull(EncryptUtil.aeadChacha20Poly1305Open(key, sealed8, sealed8.length, personal, new byte[0]));
        sealed8[sealed8.length - 1] ^= 1;
        assertNull(EncryptUtil.aeadChacha20Poly1305Open_nonce8(key, sealed8, sealed8.length, personal, new byte[0]));

        // Ed25519: 32-byte seed, detached 64-byte signature, 0 = valid.
        byte[] seed = random(32), message = random(100);
        byte[] pub = EncryptUtil.ed25519PublicKey(seed);
        byte[] bcPub = new byte[32];
        Ed25519.generatePublicKey(seed, 0, bcPub, 0);
        assertArrayEquals(bcPub, pub);
        byte[] sig = EncryptUtil.ed25519Sign(message, seed, pub);
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(pub, 0));
        verifier.update(message, 0, message.length);
        assertTrue(verifier.verifySignature(sig));
        assertEquals(0, EncryptUtil.ed25519SignOpen(message, pub, sig));
        message[7] ^= 1;
        assertNotEquals(0, EncryptUtil.ed25519SignOpen(message, pub, sig));
        assertNotEquals(0, EncryptUtil.ed25519SignOpen(message, EncryptUtil.ed25519PublicKey(random(32)), sig));

        // X25519: curveDonna(private, null) is the public key; both sides agree, as Bouncy Castle does.
        byte[] mine = random(32), theirs = random(32);
        byte[] minePub = EncryptUtil.curveDonna(mine, null), theirsPub = EncryptUtil.curveDonna(theirs, null);
        byte[] shared = EncryptUtil.curveDonna(mine, theirsPub);
        assertArrayEquals(shared, EncryptUtil.curveDonna(theirs, minePub));
        byte[] bcShared = new byte[32];
        X25519.scalarMult(theirs, 0, minePub, 0, bcShared, 0);
        assertArrayEquals(bcShared, shared);
    }

    /** One pair-setup run in SrpClient's order against Bouncy Castle's server; returns {same K, M1 accepted by the server, M2 accepted by the client}. */
    private static boolean[] pairSetup(String devicePassword, String appPassword) throws Exception {
        byte[] salt = random(16), user = "Pair-Setup".getBytes(StandardCharsets.UTF_8);
        SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
        generator.init(GROUP, new SHA512Digest());
        BigInteger v = generator.generateVerifier(salt, user, devicePassword.getBytes(StandardCharsets.UTF_8));
        SRP6Server server = new SRP6Server();
        server.init(GROUP, v, new SHA512Digest(), RANDOM);
        BigInteger b = server.generateServerCredentials();

        long client = EncryptUtil.newClient();
        EncryptUtil.setUsername(client, "Pair-Setup");
        int params = EncryptUtil.setParams(client, 9, salt);
        byte[] a = EncryptUtil.genPub(client, params);
        assertEquals(384, a.length);
        EncryptUtil.setAuthPassword(client, appPassword);
        byte[] key = EncryptUtil.computeKey(client, BigIntegers.asUnsignedByteArray(b), params);
        byte[] m1 = EncryptUtil.respond(client, params);
        assertEquals(64, m1.length);

        BigInteger s = server.calculateSecret(new BigInteger(1, a));
        boolean m1Accepted = server.verifyClientEvidenceMessage(new BigInteger(1, m1));
        // Bouncy Castle gives M2 and K only after accepting M1; for a refused M1 the server's M2 is made by hand.
        BigInteger m2 = m1Accepted ? server.calculateServerEvidenceMessage()
                : SRP6Util.calculateM2(new SHA512Digest(), GROUP.getN(), new BigInteger(1, a), new BigInteger(1, m1), s);
        boolean keysEqual = m1Accepted
                && java.util.Arrays.equals(BigIntegers.asUnsignedByteArray(64, server.calculateSessionKey()), key);
        byte[] m2Bytes = BigIntegers.asUnsignedByteArray(64, m2);
        m2Bytes[5] ^= 1;
        assertFalse(EncryptUtil.verify(client, m2Bytes));
        m2Bytes[5] ^= 1;
        return new boolean[] {keysEqual, m1Accepted, EncryptUtil.verify(client, m2Bytes)};
    }

    @Test
    public void srpPairSetupMatchesBouncyCastlesServer() throws Exception {
        assertArrayEquals(new boolean[] {true, true, true}, pairSetup("000-99-000", "000-99-000"));
        assertArrayEquals(new boolean[] {false, false, false}, pairSetup("000-99-000", "000-99-001"));

        long client = EncryptUtil.newClient();
        assertEquals(0, EncryptUtil.setParams(client, 3, random(16)));
        assertNull(EncryptUtil.genPub(client, 0));
    }
}
