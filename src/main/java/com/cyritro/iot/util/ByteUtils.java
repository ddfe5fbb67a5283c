/*
 * Stateless byte helpers that the protocol classes share for encoding numbers, keys and
 * identifiers. Multi-byte numbers are packed and read big-endian, most significant byte at index
 * 0, and reverse flips such arrays in place when little-endian order is needed.
 */
package com.cyritro.iot.util;

import com.cyritro.iot.IotCore;
import com.cyritro.iot.protocol.PrivateKey2;

import java.security.SecureRandom;

public final class ByteUtils {

    /**
     * Returns null for null input; each byte becomes two uppercase digits, so {1, -1} gives 01FF.
     */
    public static String toHex(final byte[] bytes) {
        String hex = null;
        if (bytes != null) {
            final StringBuilder sb = new StringBuilder(2 * bytes.length);
            final String alphabet = "0123456789ABCDEF";
            for (byte b : bytes) {
                sb.append(alphabet.charAt((b & 0xF0) >> 4)).append(alphabet.charAt(b & 0x0F));
            }

            hex = sb.toString();
        }
        return hex;
    }

    /**
     * Expects an even-length string: each digit pair becomes one byte, and an odd length makes the
     * final charAt throw.
     */
    public static byte[] fromHex(String hex) {
        final int len = hex.length();
        final byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Null or empty varargs count as 0; a null element inside them throws.
     */
    private static int totalLength(final byte[]... arraysToConcatenate) {
        int totalLength = 0;

        if (arraysToConcatenate != null && arraysToConcatenate.length > 0) {
            for(byte[] array : arraysToConcatenate) {
                totalLength += array.length;
            }
        }

        return totalLength;
    }

    /**
     * Copies the arrays in argument order at a running offset; a total of 0 yields a new empty
     * array.
     */
    public static byte[] concat(final byte[]... arraysToConcatenate) {
        final int totalLength = totalLength(arraysToConcatenate);

        byte[] result;
        if (totalLength > 0) {
            result = new byte[totalLength];
            int offset = 0;
            for(int i = 0; i < arraysToConcatenate.length; i++) {
                System.arraycopy(arraysToConcatenate[i], 0, result, offset, arraysToConcatenate[i].length);
                offset += arraysToConcatenate[i].length;
            }
        }
        else {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Compares the first length bytes as unsigned values and returns 0 if they all match.
     * Same-sign bytes subtract directly, which keeps unsigned order; otherwise the negative byte
     * is the larger, so 0x80 against 0x7F returns 1.
     */
    public static int compareUnsigned(byte[] A, byte[] B, int length) {
        int result = 0;

        for(int i = 0; i < length; i++) {
            if(A[i] != B[i]) {
                if((A[i] >= 0 && B[i] >= 0) || (A[i] < 0 && B[i] < 0)) {
                    return A[i] - B[i];
                }
                else if(A[i] < 0 && B[i] >= 0) {
                    return 1;
                }
                else if(B[i] < 0 && A[i] >= 0) {
                    return -1;
                }
            }
        }

        return result;
    }

    public static byte[] randomBytes(int size) {
        final SecureRandom random = new SecureRandom();
        final byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    /* Generates a random scalar valid for Curve25519 operations
     */
    public static byte[] generateScalar() {
        final byte[] secretKey = randomBytes(PrivateKey2.size());

        // Clearing the low three bits of byte 0 makes the scalar a multiple of 8; byte 31 then
        // loses its top bit and gains bit 6.
        secretKey[0] &= 248;
        secretKey[31] &= 127;
        secretKey[31] |= 64;

        return secretKey;
    }

    /**
     * Both bounds are inclusive and read from IotCore's shared config on each call.
     */
    public static boolean isValidLength(int length) {
        return length >= IotCore.getSharedConfig().minLength && length <= IotCore.getSharedConfig().maxLength;
    }

    /**
     * Reverses in place and returns the same array, so {1, 2, 3} becomes {3, 2, 1} with the middle
     * byte untouched.
     */
    public static byte[] reverse(byte[] bytes) {
        if(bytes.length > 1) {
            for(int i = 0; i < bytes.length / 2; i++) {
                byte temp = bytes[i];
                bytes[i] = bytes[bytes.length - 1 - i];
                bytes[bytes.length - 1 - i] = temp;
            }
        }

        return bytes;
    }

    /**
     * Big-endian: 0x1234 gives {0x12, 0x34}; bytesToShort reads the first two bytes back the same
     * way.
     */
    public static byte[] shortToBytes(short value) {
        byte[] data = new byte[2];
        for (short i = 1; i >= 0; --i) {
            data[i] = (byte) (value & 0xFF);
            value >>= 8;
        }

        return data;
    }

    public static short bytesToShort(byte[] data) {
        short value = 0;
        for(short i = 0; i < 2; ++i) {
            value = (short) (value << 8 | data[i] & 0xFF);
        }

        return value;
    }

    /**
     * Low byte is written last, so 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int value) {
        byte[] data = new byte[4];
        for (int i = 3; i >= 0; --i) {
            data[i] = (byte) (value & 0xFF);
            value >>= 8;
        }

        return data;
    }


    /**
     * The arithmetic shift is harmless because each step keeps only the low 8 bits; bytesToLong
     * reads the first eight bytes back.
     */
    public static byte[] longToBytes(long value) {
        byte[] data = new byte[8];
        for (int i = 7; i >= 0; --i) {
            data[i] = (byte) (0xFFL & value);
            value >>= 8;
        }

        return data;
    }

    public static long bytesToLong(byte[] data) {
        long value = 0;
        for(int i = 0; i < 8; ++i) {
            value = value << 8 | data[i] & 0xFF;
        }

        return value;
    }

    /**
     * Each object is appended with a trailing space, so arguments 1 and null give <( 1 null  )>.
     */
    public static String toDebugString(Object... objects) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<( ");
        if (objects != null) {
            for (Object object : objects) {
                sb.append(object).append(" ");
            }
        }
        sb.append(" )>");

        return sb.toString();
    }
}
