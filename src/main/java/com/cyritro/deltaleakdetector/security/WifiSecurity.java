/*
 * Maps numeric security codes to constants. Each code ORs a family bit (0x200000 or 0x400000) with
 * cipher bits (0x2, 0x4 or both). fromValue needs an exact match and otherwise returns INVALID.
 */
package com.cyritro.deltaleakdetector.security;

public enum WifiSecurity
{
    INVALID(-1),
    OPEN(0),
    /**
     * Resulting codes: WPA_TKIP 0x200002, WPA_AES 0x200004, WPA2_AES 0x400004, WPA2_TKIP 0x400002
     * and WPA2_MIXED 0x400006.
     */
    WPA_TKIP((0x200000) | (0x0002)),
    WPA_AES((0x200000) | (0x0004)),
    WPA2_AES((0x400000) | (0x0004)),
    WPA2_TKIP((0x400000) | (0x0002)),
    WPA2_MIXED((0x0400000) | (0x0004) | (0x0002));

    private static WifiSecurity[] cachedValues;

    private final int value;

    WifiSecurity(int val)
    {
        value = val;
    }

    public int getValue()
    {
        return value;
    }

    public static WifiSecurity[] getCachedValues()
    {
        // values() returns a new array on every call, so it is fetched once and reused.
        if (cachedValues == null)
            cachedValues = values();

        return cachedValues;
    }

    /**
     * For example, 0x400006 gives WPA2_MIXED, while 0x600004 matches no constant and gives
     * INVALID.
     */
    public static WifiSecurity fromValue(int val)
    {
        WifiSecurity security = INVALID;

        for (WifiSecurity st : getCachedValues())
        {
            if (st.value == val)
            {
                security = st;
                break;
            }
        }

        return security;
    }
}
