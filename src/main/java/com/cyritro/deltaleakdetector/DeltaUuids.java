/*
 * Defines two families of BLE characteristic UUID constants. Each constant is built by
 * Uuids.fromInt from a short hex string and a base UUID string that is shared across its family.
 */
package com.cyritro.deltaleakdetector;

import com.cyritro.sweetblue.utils.Uuids;

import java.util.UUID;

public final class DeltaUuids
{

    /**
     * Eleven DELTA_CHAR constants share one base string and differ only in the hex value, running
     * from 3dbaf601 to 3dbaf60B; each constant's name suffix repeats the last two hex digits. The
     * last two entries write those digits in uppercase (0A, 0B), while the rest are plain digits.
     */
    public static final UUID DELTA_CHAR_01 = Uuids.fromInt( "3dbaf601", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_02 = Uuids.fromInt( "3dbaf602", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_03 = Uuids.fromInt( "3dbaf603", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_04 = Uuids.fromInt( "3dbaf604", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_05 = Uuids.fromInt( "3dbaf605", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_06 = Uuids.fromInt( "3dbaf606", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_07 = Uuids.fromInt( "3dbaf607", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_08 = Uuids.fromInt( "3dbaf608", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_09 = Uuids.fromInt( "3dbaf609", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_0A = Uuids.fromInt( "3dbaf60A", "00000000-0405-4595-9a9d-14c6fd8b527b" );
    public static final UUID DELTA_CHAR_0B = Uuids.fromInt( "3dbaf60B", "00000000-0405-4595-9a9d-14c6fd8b527b" );

    /**
     * Eight OTHER_CHAR constants, c05cff01 through c05cff08, share a second base string that
     * differs from the DELTA_CHAR one, so the two families never produce the same UUID from
     * matching suffixes.
     */
    public static final UUID OTHER_CHAR_01 = Uuids.fromInt("c05cff01", "00000000-e9bc-4744-891c-6ffd1c9a3779");
    public static final UUID OTHER_CHAR_02 = Uuids.fromInt("c05cff02", "00000000-e9bc-4744-891c-6ffd1c9a3779");
    public static final UUID OTHER_CHAR_03 = Uuids.fromInt("c05cff03", "00000000-e9bc-4744-891c-6ffd1c9a3779");
    public static final UUID OTHER_CHAR_04 = Uuids.fromInt("c05cff04", "00000000-e9bc-4744-891c-6ffd1c9a3779");
    public static final UUID OTHER_CHAR_05 = Uuids.fromInt("c05cff05", "00000000-e9bc-4744-891c-6ffd1c9a3779");
    public static final UUID OTHER_CHAR_06 = Uuids.fromInt("c05cff06", "00000000-e9bc-4744-891c-6ffd1c9a3779");
    public static final UUID OTHER_CHAR_07 = Uuids.fromInt("c05cff07", "00000000-e9bc-4744-891c-6ffd1c9a3779");
    public static final UUID OTHER_CHAR_08 = Uuids.fromInt("c05cff08", "00000000-e9bc-4744-891c-6ffd1c9a3779");
}
