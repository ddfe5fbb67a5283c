/*
 * Builds java.util.UUID values from short hexadecimal names by splicing them into a 36-character
 * base string, and holds a table of such constants created when the class loads.
 * fromShortNameWithBase fills the first eight characters and fromNameWithBase the four after the
 * first four. Both keep the base from index 8 on and hand the result to parse, which falls through
 * to UUID.fromString. parse in turn routes 4- and 8-digit inputs back to those builders. Invalid
 * short names yield nilUuid rather than an exception.
 */
package com.cyritro.transport;

import java.util.UUID;

public final class BleUuids {

    /**
     * Declared ahead of the short-name constants because the builders return it for invalid names,
     * and a later declaration would still be null while those constants initialize.
     */
    public static final UUID nilUuid = new UUID(0L, 0L);
    /**
     * Generated once when the class initializes, so it stays the same for the life of the process
     * but differs between runs.
     */
    public static final UUID randomUuid = newRandomUuid();
    /**
     * Default base for the builders; only its first four characters and its tail from index 8 on
     * are ever used.
     */
    private static final String LOOKUP_KEY = "00000000-0000-1000-8000-0026BB765291";

    /**
     * Each constant pads its name to eight digits and adds the base tail, so "3E" gives a UUID
     * whose first group is 0000003E; an invalid name here would quietly produce nilUuid instead of
     * failing class loading.
     */
    public static final UUID shortUuid3E = fromShortNameWithBase("3E", LOOKUP_KEY);
    public static final UUID shortUuid40 = fromShortNameWithBase("40", LOOKUP_KEY);
    public static final UUID shortUuid41 = fromShortNameWithBase("41", LOOKUP_KEY);
    public static final UUID shortUuid43 = fromShortNameWithBase("43", LOOKUP_KEY);
    public static final UUID shortUuid44 = fromShortNameWithBase("44", LOOKUP_KEY);
    public static final UUID shortUuid45 = fromShortNameWithBase("45", LOOKUP_KEY);
    public static final UUID shortUuid47 = fromShortNameWithBase("47", LOOKUP_KEY);
    public static final UUID shortUuid49 = fromShortNameWithBase("49", LOOKUP_KEY);
    public static final UUID shortUuid4A = fromShortNameWithBase("4A", LOOKUP_KEY);
    public static final UUID shortUuid8D = fromShortNameWithBase("8D", LOOKUP_KEY);
    public static final UUID shortUuid7E = fromShortNameWithBase("7E", LOOKUP_KEY);
    public static final UUID shortUuid7F = fromShortNameWithBase("7F", LOOKUP_KEY);
    public static final UUID shortUuid80 = fromShortNameWithBase("80", LOOKUP_KEY);
    public static final UUID shortUuid81 = fromShortNameWithBase("81", LOOKUP_KEY);
    public static final UUID shortUuid82 = fromShortNameWithBase("82", LOOKUP_KEY);
    public static final UUID shortUuid83 = fromShortNameWithBase("83", LOOKUP_KEY);
    public static final UUID shortUuid84 = fromShortNameWithBase("84", LOOKUP_KEY);
    public static final UUID shortUuid85 = fromShortNameWithBase("85", LOOKUP_KEY);
    public static final UUID shortUuid86 = fromShortNameWithBase("86", LOOKUP_KEY);
    public static final UUID shortUuid87 = fromShortNameWithBase("87", LOOKUP_KEY);
    public static final UUID shortUuid88 = fromShortNameWithBase("88", LOOKUP_KEY);
    public static final UUID shortUuid89 = fromShortNameWithBase("89", LOOKUP_KEY);
    public static final UUID shortUuid8A = fromShortNameWithBase("8A", LOOKUP_KEY);
    public static final UUID shortUuid8B = fromShortNameWithBase("8B", LOOKUP_KEY);
    public static final UUID shortUuid8C = fromShortNameWithBase("8C", LOOKUP_KEY);
    public static final UUID shortUuid96 = fromShortNameWithBase("96", LOOKUP_KEY);
    public static final UUID shortUuid97 = fromShortNameWithBase("97", LOOKUP_KEY);

    /**
     * Single-digit names such as "1" are padded the same way, to 00000001; the two-digit field
     * names only mirror that padding, and these constants are not in numeric order.
     */
    public static final UUID shortUuid01    = fromShortNameWithBase("1", LOOKUP_KEY);
    public static final UUID shortUuid05    = fromShortNameWithBase("5", LOOKUP_KEY);
    public static final UUID shortUuid08    = fromShortNameWithBase("8", LOOKUP_KEY);
    public static final UUID shortUuid0D    = fromShortNameWithBase("D", LOOKUP_KEY);
    public static final UUID shortUuid0E    = fromShortNameWithBase("E", LOOKUP_KEY);
    public static final UUID shortUuid0F    = fromShortNameWithBase("F", LOOKUP_KEY);
    public static final UUID shortUuid10    = fromShortNameWithBase("10", LOOKUP_KEY);
    public static final UUID shortUuid11    = fromShortNameWithBase("11", LOOKUP_KEY);
    public static final UUID shortUuid52    = fromShortNameWithBase("52", LOOKUP_KEY);
    public static final UUID shortUuid53    = fromShortNameWithBase("53", LOOKUP_KEY);
    public static final UUID shortUuid12    = fromShortNameWithBase("12", LOOKUP_KEY);
    public static final UUID shortUuid13    = fromShortNameWithBase("13", LOOKUP_KEY);
    public static final UUID shortUuid14    = fromShortNameWithBase("14", LOOKUP_KEY);
    public static final UUID shortUuid19    = fromShortNameWithBase("19", LOOKUP_KEY);
    public static final UUID shortUuid1D    = fromShortNameWithBase("1D", LOOKUP_KEY);
    public static final UUID shortUuid1C    = fromShortNameWithBase("1C", LOOKUP_KEY);
    public static final UUID shortUuid1A    = fromShortNameWithBase("1A", LOOKUP_KEY);
    public static final UUID shortUuid1E    = fromShortNameWithBase("1E", LOOKUP_KEY);
    public static final UUID shortUuid1F    = fromShortNameWithBase("1F", LOOKUP_KEY);
    public static final UUID shortUuid20    = fromShortNameWithBase("20", LOOKUP_KEY);
    public static final UUID shortUuid21    = fromShortNameWithBase("21", LOOKUP_KEY);
    public static final UUID shortUuid22    = fromShortNameWithBase("22", LOOKUP_KEY);
    public static final UUID shortUuid23    = fromShortNameWithBase("23", LOOKUP_KEY);
    public static final UUID shortUuid24    = fromShortNameWithBase("24", LOOKUP_KEY);
    public static final UUID shortUuid25    = fromShortNameWithBase("25", LOOKUP_KEY);
    public static final UUID shortUuid26    = fromShortNameWithBase("26", LOOKUP_KEY);
    public static final UUID shortUuid28    = fromShortNameWithBase("28", LOOKUP_KEY);
    public static final UUID shortUuid29    = fromShortNameWithBase("29", LOOKUP_KEY);
    public static final UUID shortUuid2F    = fromShortNameWithBase("2F", LOOKUP_KEY);
    public static final UUID shortUuid30    = fromShortNameWithBase("30", LOOKUP_KEY);
    public static final UUID shortUuid54    = fromShortNameWithBase("54", LOOKUP_KEY);
    public static final UUID shortUuid32    = fromShortNameWithBase("32", LOOKUP_KEY);
    public static final UUID shortUuid33    = fromShortNameWithBase("33", LOOKUP_KEY);
    public static final UUID shortUuid34    = fromShortNameWithBase("34", LOOKUP_KEY);
    public static final UUID shortUuid35    = fromShortNameWithBase("35", LOOKUP_KEY);
    public static final UUID shortUuid36    = fromShortNameWithBase("36", LOOKUP_KEY);
    public static final UUID shortUuid37    = fromShortNameWithBase("37", LOOKUP_KEY);
    public static final UUID shortUuid64    = fromShortNameWithBase("64", LOOKUP_KEY);
    public static final UUID shortUuid65    = fromShortNameWithBase("65", LOOKUP_KEY);
    public static final UUID shortUuid66    = fromShortNameWithBase("66", LOOKUP_KEY);
    public static final UUID shortUuid67    = fromShortNameWithBase("67", LOOKUP_KEY);
    public static final UUID shortUuid68    = fromShortNameWithBase("68", LOOKUP_KEY);
    public static final UUID shortUuid69    = fromShortNameWithBase("69", LOOKUP_KEY);
    public static final UUID shortUuid6A    = fromShortNameWithBase("6A", LOOKUP_KEY);
    public static final UUID shortUuid6B    = fromShortNameWithBase("6B", LOOKUP_KEY);
    public static final UUID shortUuid6C    = fromShortNameWithBase("6C", LOOKUP_KEY);
    public static final UUID shortUuid6D    = fromShortNameWithBase("6D", LOOKUP_KEY);
    public static final UUID shortUuid6E    = fromShortNameWithBase("6E", LOOKUP_KEY);
    public static final UUID shortUuid6F    = fromShortNameWithBase("6F", LOOKUP_KEY);
    public static final UUID shortUuid70    = fromShortNameWithBase("70", LOOKUP_KEY);
    public static final UUID shortUuid71    = fromShortNameWithBase("71", LOOKUP_KEY);
    public static final UUID shortUuid72    = fromShortNameWithBase("72", LOOKUP_KEY);
    public static final UUID shortUuid73    = fromShortNameWithBase("73", LOOKUP_KEY);
    public static final UUID shortUuid74    = fromShortNameWithBase("74", LOOKUP_KEY);
    public static final UUID shortUuid75    = fromShortNameWithBase("75", LOOKUP_KEY);
    public static final UUID shortUuid76    = fromShortNameWithBase("76", LOOKUP_KEY);
    public static final UUID shortUuid77    = fromShortNameWithBase("77", LOOKUP_KEY);
    public static final UUID shortUuid78    = fromShortNameWithBase("78", LOOKUP_KEY);
    public static final UUID shortUuid79    = fromShortNameWithBase("79", LOOKUP_KEY);
    public static final UUID shortUuid7A    = fromShortNameWithBase("7A", LOOKUP_KEY);
    public static final UUID shortUuid7B    = fromShortNameWithBase("7B", LOOKUP_KEY);
    public static final UUID shortUuid7C    = fromShortNameWithBase("7C", LOOKUP_KEY);
    public static final UUID shortUuid7D    = fromShortNameWithBase("7D", LOOKUP_KEY);
    public static final UUID shortUuid8E    = fromShortNameWithBase("8E", LOOKUP_KEY);
    public static final UUID shortUuid8F    = fromShortNameWithBase("8F", LOOKUP_KEY);
    public static final UUID shortUuid90    = fromShortNameWithBase("90", LOOKUP_KEY);
    public static final UUID shortUuid91    = fromShortNameWithBase("91", LOOKUP_KEY);
    public static final UUID shortUuid92    = fromShortNameWithBase("92", LOOKUP_KEY);
    public static final UUID shortUuid93    = fromShortNameWithBase("93", LOOKUP_KEY);
    public static final UUID shortUuid94    = fromShortNameWithBase("94", LOOKUP_KEY);
    public static final UUID shortUuid95    = fromShortNameWithBase("95", LOOKUP_KEY);


    public static UUID fromName(String name16) {
        return fromNameWithBase(name16, LOOKUP_KEY);
    }

    /**
     * Keeps the base's first four characters, then the name padded to four digits, then the base
     * from index 8 on, so with the default base "1A" becomes 0000001A plus the tail, the same UUID
     * fromShortName("1A") gives; a base shorter than eight characters throws
     * StringIndexOutOfBoundsException.
     */
    public static UUID fromNameWithBase(String name16, String base) {
        name16 = stripHexPrefix(name16);
        // Null, empty, or more than four digits after stripping "0x" all give nilUuid; hex
        // validity is not checked here, so a non-hex name instead throws IllegalArgumentException
        // from UUID.fromString.
        if (exceedsLength(name16, 4)) {
            return nilUuid;
        }
        return parse(base.substring(0, 4) + padLeft(name16, 4) + base.substring(8, base.length()));
    }

    /**
     * Integer.toHexString gives lowercase digits without leading zeros, so 62 becomes "3e" and,
     * with the default base, a UUID equal to shortUuid3E because UUID.fromString ignores case; a
     * negative int becomes eight digits, for example -1 gives ffffffff.
     */
    public static UUID fromInt(int uuidInt, String baseLookup) {
        return fromShortNameWithBase(Integer.toHexString(uuidInt), baseLookup);
    }

    public static UUID fromShortName(String name) {
        return fromShortNameWithBase(name, LOOKUP_KEY);
    }

    /**
     * Pads the name to eight digits and appends the base from index 8 on, discarding the base's
     * first eight characters; null, empty, or more than eight digits after stripping "0x" gives
     * nilUuid.
     */
    public static UUID fromShortNameWithBase(String name, String base) {
        name = stripHexPrefix(name);
        if (exceedsLength(name, 8)) {
            return nilUuid;
        }
        return parse(padLeft(name, 8) + base.substring(8, base.length()));
    }

    // 4 or 8 hex digits (optionally "0x"-prefixed) are short forms, anything else a full UUID
    public static UUID parse(String uuid) {
        // && binds tighter than ||, so a 6- or 10-character input takes a short-form branch only
        // with a "0x" prefix and otherwise goes to UUID.fromString, which throws for it. With the
        // default base the builders return 36-character strings that reach the last branch, so the
        // mutual calls end after one round; a null input throws NullPointerException here.
        if (uuid.length() == 4  || uuid.length() == 6 && isHexPrefixed(uuid)) {
            return fromName(uuid);
        } else if (uuid.length() == 8 || uuid.length() == 10 && isHexPrefixed(uuid)) {
            return fromShortName(uuid);
        } else {
            return UUID.fromString(uuid);
        }
    }

    public static UUID newRandomUuid() {
        return UUID.randomUUID();
    }

    /**
     * Recognises only a lowercase "0x" followed by at least one more character, so "0X3E" and a
     * bare "0x" are left unstripped.
     */
    private static boolean isHexPrefixed(String hexString) {
        return hexString != null && hexString.length() > 2 && hexString.charAt(0) == '0' && hexString.charAt(1) == 'x';
    }

    private static String stripHexPrefix(String hexString) {
        return isHexPrefixed(hexString) ? hexString.substring(2) : hexString;
    }

    /**
     * Besides checking length, also rejects null and empty strings, which lets the builders accept
     * null names without a NullPointerException.
     */
    private static boolean exceedsLength(String hexString, int expectedLength) {
        return hexString == null || hexString.isEmpty() || hexString.length() > expectedLength;
    }

    /**
     * Prepends zeros one at a time and never truncates; callers check the length first, so the
     * result is exactly finalLen characters.
     */
    private static String padLeft(String name, int finalLen) {
        while (name.length() < finalLen) {
            name = "0" + name;
        }
        return name;
    }
}
