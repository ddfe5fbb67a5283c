/*
 * Static helpers for byte-array work: hex encoding and decoding, big-endian conversion between
 * arrays and short, int and long values, and UUID assembly. It also has small null/empty checks,
 * flag formatting and a type-code lookup. The class holds no mutable state, and HEX_DIGITS is the
 * one table both hex writers share. toUuid builds on copyOfRange, reverseBytes and bytesToLong.
 * shortToBytes/bytesToShort and longToBytes/bytesToLong are inverse pairs.
 */
package com.cyritro.transport;

import android.os.Build;

import com.cyritro.units.Bitmask;
import com.cyritro.units.Selectable;

import java.util.Arrays;
import java.util.UUID;

@SuppressWarnings("unused")
public final class ByteUtils
{

    /**
     * Indexed by a 4-bit value from 0 to 15 to give one uppercase hex digit.
     */
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    public static byte[] hexToBytes(String s)
    {
        // Each pair of characters becomes one byte, high nibble first: "1F" gives (1 << 4) + 15 =
        // 31. A string of odd length throws StringIndexOutOfBoundsException when the last pair is
        // read.
        int len = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking turns the signed byte into 0–255. Without it, (byte)0xAB is -85 and v >>> 4
            // would index far past the table. With 171, the high nibble 10 gives 'A' and the low
            // nibble 11 gives 'B'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }


    public static boolean isEmptyBytes(byte[] bytes)
    {
        return bytes == null || bytes.length == 0;
    }


    public static int combineFlags(Selectable[] enums)
    {
        int output = 0;
        // Bitwise OR of each element's size(); an empty array yields 0.
        for (int i = 0; i < enums.length; ++i)
        {
            output |= enums[i].size();
        }
        return output;
    }


    /**
     * Formats {0x01, (byte)0xFF} as "<01, FF>"; an empty array gives "<>".
     */
    public static String toBracketedHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('<');

        for (int j = 0; j < data.length; j++)
        {
            int v = data[j] & 0xFF;
            sb.append(HEX_DIGITS[v >>> 4]).
            		append(HEX_DIGITS[v & 0x0F]);

            // The separator goes only between bytes, so no trailing ", " is left before the
            // closing bracket.
            if (j < data.length - 1) sb.append(", ");
        }
        return sb.append('>').toString();
    }


    public static boolean isAtLeastNougat()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }


    public static String concatToString(Object... in)
    {
        // Null or empty input returns ""; null elements are appended as "null" by StringBuilder.
        String output = "";
        if (in != null && in.length > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < in.length; i++)
            {
                sb.append(in[i]);
            }
            output = sb.toString();
        }
        return output;
    }


    /**
     * Lists, in flagSet order, each Bitmask whose contains(flags) is true, using its toString;
     * when none match the result is "[]".
     */
    public static String describeFlags(int flags, Bitmask[] flagSet)
    {
        StringBuilder strFlags = new StringBuilder();
        strFlags.append( "[");
        boolean first = true;
        for (int i = 0; i < flagSet.length; i++)
        {
            if (flagSet[i].contains(flags))
            {
                if (!first)
                {
                    strFlags.append( ", ");
                }
                else
                {
                    first = false;
                }
                strFlags.append( flagSet[i]);
            }
        }
        return strFlags.append( "]").toString();
    }


    public static boolean isEmptyString(String instance)
    {
        return instance == null || instance.isEmpty();
    }


    /**
     * Checks run in this order; null and any type not listed fall through to 15.
     */
    public static byte typeCodeOf(Object value)
    {
        if (value instanceof Long)
            return 6;
        else if (value instanceof Integer)
            return 5;
        else if (value instanceof Short)
            return 4;
        else if (value instanceof Byte)
            return 3;
        else if (value instanceof Double)
            return 14;
        else if (value instanceof Float)
            return 13;
        else if (value instanceof Boolean)
            return 1;
        else if (value instanceof byte[])
            return 17;
        else
            return 15;
    }


    @SuppressWarnings("UnnecessaryLocalVariable")
    public static UUID toUuid(byte[] data)
	{
		// Each 8-byte half is reversed and then read big-endian, so each half is decoded as a
		// little-endian long. Passing them as UUID(lsb, msb) puts bytes 8–15 in the most
		// significant half, so all 16 bytes are read as one little-endian 128-bit value.
		byte[] a = Arrays.copyOfRange(data, 0, 8);
		byte[] b = Arrays.copyOfRange(data, 8, 16);
		
		reverseBytes(a);
		reverseBytes(b);
		
		long msb = bytesToLong(a);
		long lsb = bytesToLong(b);
		UUID u = new UUID(lsb, msb);
		return u;
	}


    /**
     * Copies len bytes from src starting at srcOffset into dest starting at destOffset. The left-hand
     * index is evaluated before the right-hand side, so both sides use the same i before it is
     * incremented.
     */
    public static void copyBytesOffset(byte[] dest, byte[] src, int len, int destOffset, int srcOffset)
    {
		// No bounds are checked up front. An out-of-range index throws
		// ArrayIndexOutOfBoundsException after the bytes before it have been copied. A len of 0
		// copies nothing.
		int i = 0;
		while(i < len)
			dest[destOffset + i] = src[srcOffset + i++];
    }


    public static void copyBytes(byte[] dest, byte[] src, int len)
    {
    	copyBytesOffset(dest, src, len, 0, 0);
    }


    @SuppressWarnings("WeakerAccess")
    public static byte[] copyRange(byte[] data, int startInclusive, int endExclusive)
    {
    	// An endExclusive below startInclusive gives a negative length and
    	// NegativeArraySizeException.
    	byte[] output = new byte[endExclusive - startInclusive];
    	
    	System.arraycopy(data, startInclusive, output, 0, endExclusive - startInclusive);
        return output;
    }


    public static void reverseBytes(byte[] data)
    {
        int i = 0;
        int ri = data.length-1;
        // Swaps from both ends toward the middle, length/2 times. For {1, 2, 3} one swap gives {3,
        // 2, 1}, and the middle byte stays in place.
        while(i<data.length/2)
        {
            byte b = data[i];
            data[i++] = data[ri];
            data[ri--] = b;
        }
    }


    public static byte[] intToBytes(final int i)
    {
    	int j = i;
        byte[] result = new byte[4];
        // Fills from the last index backward, low byte first, which gives big-endian order:
        // 0x01020304 becomes {1, 2, 3, 4}.
        for (int z = result.length - 1; z >= 0; z--)
        {
            result[z] = (byte)(j & 0xff);
            j >>= 8;
        }
        return result;
    }


    public static byte[] shortToBytes(final short i)
    {
        // Widening sign-extends a negative short, but only the low 16 bits are written, so
        // (short)-2 gives {0xFF, 0xFE}.
        int j = i;
        byte[] result = new byte[2];
        for (int z = result.length - 1; z >= 0; z--)
        {
            result[z] = (byte)(j & 0xff);
            j >>= 8;
        }
        return result;
    }

    public static short bytesToShort(final byte[] data)
    {
        short result = 0;
        for (int z = 0; z < 2; z++)
        {
            result = (short) (result << 8);
            // The mask keeps the sign bits of data[z] from being ORed into the high byte; {0x12,
            // 0x34} gives 0x1234. Only the first two bytes are read.
            result |= data[z] & 0xff;
        }

        return result;
    }


    public static byte[] longToBytes(final long l)
    {
    	long d = l;
        byte[] result = new byte[8];
        // Uses the same big-endian layout as intToBytes, over 8 bytes.
        for (int z = 7; z >= 0; z--)
        {
            result[z] = (byte)(d & 0xFF);
            d >>= 8;
        }
        return result;
    }

    public static long bytesToLong(final byte[] data)
    {
		long result = 0;
        // Reads exactly the first 8 bytes big-endian. Any bytes past those 8 are ignored, and an
        // array shorter than 8 throws.
        for (int z = 0; z < 8; z++)
        {
            result <<= 8;
            result |= data[z] & 0xff;
        }

        return result;
    }
}
