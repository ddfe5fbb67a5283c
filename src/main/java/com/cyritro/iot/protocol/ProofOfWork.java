/*
 * Finds and carries a 13-byte proof of work. mine hashes a 28-byte buffer of chain id, 16 id bytes
 * and a counter with SHA-256, raising the counter until the hash starts with 20 zero bits, then
 * packs a zero byte, the chain id and the winning counter into a ProofOfWork. Both constructors
 * enforce the 13-byte length and publish the array through BinaryData, so getProof, getData and
 * toBytes return the same array, and toString shows it as uppercase hex.
 */
package com.cyritro.iot.protocol;

import android.util.Log;

import com.cyritro.iot.Ccid;
import com.cyritro.iot.util.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ProofOfWork extends BinaryData {

    private final byte[] proof;

    public ProofOfWork(final byte[] proof) {
        if (proof.length != 13) {
            throw new IllegalArgumentException("Proof of work MUST be 13 bytes long!");
        }

        this.proof = proof;
        setData(proof);
    }

    /**
     * Expects 26 hex digits; a null string or any other decoded length throws
     * IllegalArgumentException.
     */
    public ProofOfWork(final String hexRepresentation) {
        this.proof = hexRepresentation != null ? ByteUtils.fromHex(hexRepresentation) : null;
        if (proof == null || proof.length != 13) {
            throw new IllegalArgumentException("Proof of work MUST be 13 bytes long!");
        }
        setData(proof);
    }

    public final byte[] getProof() {
        return proof;
    }

    @Override
    public final byte[] toBytes() {
        return proof;
    }

    public static ProofOfWork mine(int chainId, Ccid data) {
        // Layout: bytes 0 to 3 hold chainId big-endian, 4 to 19 the first 16 bytes of data, 20 to
        // 27 the big-endian counter, which is rewritten after each miss.
        final byte[] packed = new byte[28];
        long counter = 0;
        System.arraycopy(ByteUtils.intToBytes(chainId), 0, packed, 0, 4);
        System.arraycopy(data.getBytes(), 0, packed, 4, 16);

        System.arraycopy(ByteUtils.longToBytes(0L), 0, packed, 20, 8);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        final long startTime = System.currentTimeMillis();

        while (true) {
            // digest also resets the MessageDigest, so each pass hashes only the current buffer.
            final byte[] newHash = md.digest(packed);
            md.reset();

            if (newHash != null && newHash.length == 32) {
                // Bytes 0 and 1 must both be zero, then the top four bits of byte 2; that byte is
                // sign-extended before the shift, so only 0x00 to 0x0F give 0, e.g. 0x0A passes
                // while 0x1A or 0x9A fail. On average about one hash in 2^20 qualifies.
                boolean zeroPrefix = true;
                for (int i = 0; i < 2; ++i) {
                    if (newHash[i] != 0) {
                        zeroPrefix = false;
                        break;
                    }
                }

                // the first 20 bits of the hash must be zero
                if (zeroPrefix && newHash[2] >> 4 == 0) {
                    final long elapsedMillis = System.currentTimeMillis() - startTime;

                    Log.d("POW", "Finished pow calculation in " + counter +
                            " iterations after " + elapsedMillis / 1000L + " seconds at a rate of " +
                            counter * 1000.0 / elapsedMillis + " hashes/second");

                    final byte[] proof = new byte[13];

                    // Result layout: byte 0 is 0, bytes 1 to 4 the chain id, bytes 5 to 12 the
                    // counter whose buffer produced the passing hash.
                    proof[0] = 0;
                    System.arraycopy(ByteUtils.intToBytes(chainId), 0, proof, 1, 4);
                    System.arraycopy(ByteUtils.longToBytes(counter), 0, proof, 5, 8);

                    return new ProofOfWork(proof);
                }
            } else {
                // Reached only when the digest is not 32 bytes, which ends the loop with null.
                break;
            }

            counter++;
            System.arraycopy(ByteUtils.longToBytes(counter), 0, packed, 20, 8);
        }

        return null;
    }

    @Override
    public final String toString() {
        return ByteUtils.toHex(getProof());
    }
}
