/*
 * Holds the transport's settings as public mutable fields read by the manager and its parts, plus
 * the types those settings use: a name-based peripheral filter, a log sink writing to the Android
 * log, and config objects for the IoT and BLE libraries. The two config classes are inner classes,
 * built during each Platform's field initialisation, and BleConfig copies some of that Platform's
 * fields when it is built. DeviceManager reads some fields only at construction and others each
 * time applyPlatform or a logger call runs.
 */
package com.cyritro.transport;

import android.util.Log;

import com.cyritro.iot.Config;
import com.cyritro.sweetblue.BleManagerConfig;
import com.cyritro.sweetblue.BleNodeConfig;
import com.cyritro.sweetblue.utils.Interval;
import com.cyritro.platform.LogAdapter;
import com.cyritro.platform.MainThreadRunner;
import com.cyritro.units.Duration;
import com.cyritro.units.FrameDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Platform {

    /**
     * Decides whether a discovery, described by a LookupTimer, passes a scan.
     */
    public interface PeripheralFilter {

        boolean matches(LookupTimer scan);

    }

    public enum NameMatch {

        CONTAINS_IGNORE_CASE,
        CONTAINS,
        STARTS_WITH_IGNORE_CASE,
        STARTS_WITH,
        ENDS_WITH_IGNORE_CASE,
        ENDS_WITH,
        EQUALS_IGNORE_CASE,
        EQUALS;

        /**
         * The four IGNORE_CASE values report true; NameFilter then lowercases its keyword once and
         * the scanned name on each check.
         */
        boolean ignoresCase() {
            switch (this)
            {
                default:
                case CONTAINS:
                case STARTS_WITH:
                case ENDS_WITH:
                case EQUALS:
                    return false;
                case CONTAINS_IGNORE_CASE:
                case STARTS_WITH_IGNORE_CASE:
                case ENDS_WITH_IGNORE_CASE:
                case EQUALS_IGNORE_CASE:
                    return true;
            }
        }
    }

    /**
     * Who is using the transport: an id and a name.
     */
    public static final class SdkId {

        private final UUID uuid;
        private final String name;

        public SdkId(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    /**
     * Forwards each level to the matching android.util.Log call: e, w, d and i.
     */
    public final static class AndroidLogSink implements Logger.LogSink {
        @Override
        public void error(String tag, String message) {
            Log.e( tag, message );
        }

        @Override
        public void warn(String tag, String message) {
            Log.w( tag, message );
        }

        @Override
        public void debug(String tag, String message) {
            Log.d( tag, message );
        }

        @Override
        public void info(String tag, String message) {
            Log.i( tag, message );
        }
    }

    /**
     * Matches BLE scans by advertised service UUID when a UUID was given, and matches by name
     * otherwise. A filter with neither a UUID nor a name matches everything.
     */
    public static class NameFilter implements PeripheralFilter {

        private final List<UUID> uuids;
        private final List<String> names;
        private final List<String> extraNames;
        private final NameMatch match;

        public NameFilter( UUID uuid, String name ) {
            this( uuid, name, NameMatch.CONTAINS_IGNORE_CASE );
        }

        public NameFilter(UUID uuid, String name, NameMatch match ) {
            this.match = match;
            this.uuids = uuid != null ? Collections.singletonList( uuid ) : null;
            // For case-ignoring modes the keyword is lowercased here, since matchesName lowercases
            // only the scanned name. Example: CONTAINS_IGNORE_CASE with "Lamp" stores "lamp", and
            // "Desk LAMP" becomes "desk lamp", which contains it.
            this.names = name != null ? Collections.singletonList( match.ignoresCase() ? name.toLowerCase() : name) : null;
            this.extraNames = null;
        }

        @Override
        public boolean matches(LookupTimer scan) {

            boolean match = true;

            // A BLE scan checked against UUIDs ignores names: it matches only if some advertised
            // service is in uuids, and a scan that advertises no services fails.
            if( scan.getTransport() == TransportType.BLE && uuids != null )
            {
                match = false;
                UUID[] serviceUuids = scan.getServiceUuids();
                if( serviceUuids.length >= 1 )
                {
                    List<UUID> advertisedServices = new ArrayList<UUID>( serviceUuids.length );
                    for( int i = 0; i < serviceUuids.length; i++ )
                    {
                        advertisedServices.add( serviceUuids[i] );
                    }
                    // retainAll keeps only the advertised services the filter lists, so any
                    // overlap counts as a match.
                    advertisedServices.retainAll( uuids );

                    if( advertisedServices.size() > 0 )
                    {
                        match = true;
                    }
                    else
                    {
                        if( matchesExtra( scan.getName(), this.match ) )
                        {
                            match = true;
                        }
                    }
                }
            }
            else
            {
                // Non-BLE scans, and BLE scans when no UUID was given, are judged by name, and any
                // keyword that matches is enough. With names null the result stays true.
                if( names != null )
                {
                    match = false;
                    String name = scan.getName();
                    for( String keyword : names )
                    {
                        if( matchesName( name, keyword, this.match ) )
                        {
                            match = true;
                        }
                        else if( matchesExtra( name, this.match ) )
                        {
                            match = true;
                        }
                    }
                }
            }

            return match;
        }

        private boolean matchesExtra( String name, NameMatch match ) {
            boolean result = false;
            if( extraNames != null )
            {
                Iterator<String> iterator = extraNames.iterator();
                if( iterator.hasNext() )
                {
                    String extra = iterator.next();
                    result = matchesName( name, extra, match );
                }
            }

            return result;
        }

        private static boolean matchesName( String name, String match, NameMatch type ) {
            boolean result = false;
            switch (type)
            {
                default:
                case CONTAINS:
                    result = name.contains( match );
                    break;
                case CONTAINS_IGNORE_CASE:
                    result = name.toLowerCase().contains( match );
                    break;
                case STARTS_WITH:
                    result = name.startsWith( match );
                    break;
                case STARTS_WITH_IGNORE_CASE:
                    result = name.toLowerCase().startsWith( match );
                    break;
                case ENDS_WITH:
                    result = name.endsWith( match );
                    break;
                case ENDS_WITH_IGNORE_CASE:
                    result = name.toLowerCase().endsWith( match );
                    break;
                case EQUALS:
                    result = name.equals( match );
                    break;
                case EQUALS_IGNORE_CASE:
                    result = name.toLowerCase().equals( match );
                    break;
            }

            return result;
        }
    }

    public final class IotConfig extends Config {
        public IotConfig() {
            encoder = new MainThreadRunner();
            logger = new LogAdapter();
        }
    }

    public final class BleConfig extends BleManagerConfig {
        public BleConfig() {
            // deviceConfig is built during field initialisation, so it captures loggingEnabled and
            // mtuSize as declared above it. Moving it above them would capture false and 0, and
            // later changes to either field do not reach it.
            loggingEnabled = Platform.this.loggingEnabled;
            defaultScanFilter = ScanDefaults.DEFAULT_SCAN_FILTER;
            runOnMainThread = false;
            autoStripeWrites = false;
            // The reconnect filter gets intervals of 3 s, disabled, 5 s and disabled, built by
            // toInterval.
            reconnectFilter = new BleNodeConfig.DefaultReconnectFilter(toInterval(3.0d, null ), toInterval( null, null ), toInterval( 5.0d, null ), toInterval( null, null ) );
            minTimeToIdle = toInterval( null, 500L );
            autoEnableNotifiesOnReconnect = false;
            autoNegotiateMtuOnReconnect = false;
            // The MTU transaction receives mtuSize as it stands when this config is built.
            defaultInitTransaction = new BleTransport.MtuInitTransaction( Platform.this.mtuSize );
        }
    }

    /**
     * Gates every Logger call, and is the fallback for encryptionLogging and, while iotOverride is
     * null, for IoT tracing.
     */
    public boolean loggingEnabled = true;

    public Boolean encryptionLogging = null;

    /**
     * When set, decides IoT tracing instead of loggingEnabled; tracing stays off while iotEnabled
     * is false.
     */
    public Boolean iotOverride = null;

    /**
     * Receives every message that Logger passes on, by level.
     */
    public Logger.LogSink logSink = new AndroidLogSink();

    public Duration scanDuration = Duration.ofSeconds( 12.0d );

    /**
     * applyPlatform turns null into 25 ms, and the value sets both the socket ticker and the
     * manager's tick period.
     */
    public Duration tickInterval = Duration.ofMillis( 25L );

    /**
     * The scan filter used when startBleScan was given none.
     */
    public PeripheralFilter peripheralFilter = null;

    public FrameDecoder frameDecoder = null;

    public boolean wifiEnabled = true;

    public boolean bleEnabled = true;

    /**
     * False makes applyPlatform raise IOT_NOT_AVAILABLE and turns IoT tracing off.
     */
    public boolean iotEnabled = true;

    public long wifiScanTimeout = 3000L;

    public int bufferSize = 1024;

    public long lookupTimeoutMs = 30000L;

    public long lookupIntervalMs = 2000L;

    public long idleTimeMs = 500L;

    public byte majorVersion = 2;

    public boolean debugEnabled = false;

    public boolean traceEnabled = false;

    /**
     * Handed to the Wi-Fi device manager on each applyPlatform.
     */
    public DnsSdBackend backend = DnsSdBackend.JMDNS;

    public int mtuSize = 512;

    public Duration invalidDuration = Duration.INVALID;

    public int connectTimeout = 30000;

    /**
     * How long pair-setup keeps retrying while the device answers PAIRING_NOT_IN_PROXIMITY, every
     * retryDelayMillis, telling the app "move closer" at most every logIntervalMillis.
     */
    public int pairingTimeoutMillis = 30000;

    public long retryDelayMillis = 1000L;

    public long logIntervalMillis = 3000L;

    public int reconnectTimeout = 60000;

    public boolean secureEnabled = false;

    public boolean otaEnabled = false;

    /**
     * Read only when DeviceManager is built, to set up its main-thread poster; a later setPlatform
     * does not change it.
     */
    public boolean useMainThread = false;

    /**
     * The BLE library's config, handed to its manager; it is also the default config of every
     * device the library finds.
     */
    public BleManagerConfig deviceConfig = new BleConfig();

    /**
     * Its retryCount bounds scan restarts in onScanTimeout; setScanSettings replaces it and copies
     * its filter to peripheralFilter.
     */
    public ScanSettings scanConfig = new ScanSettings();

    /**
     * A request without a reply expires this long after it was sent.
     */
    public Duration timeout = Duration.TEN_SECONDS;

    /**
     * The IoT transport's reply timeout, in milliseconds.
     */
    public long responseTimeout = 10000L;

    /**
     * A Wi-Fi write without a reply is sent again after writeTimeout, at most maxRetries times.
     */
    public Duration writeTimeout = Duration.FIVE_SECONDS;

    public int maxRetries = 3;

    /**
     * A pause before the BLE MTU probe; an invalid duration means none.
     */
    public Duration mtuTestDelay = Duration.INVALID;

    public Duration pollInterval = Duration.ONE_SECOND;

    public boolean passwordOptional = true;

    public boolean autoConnect = false;

    /**
     * With autoConnect, pairs an unpaired Wi-Fi device with the IoT relay once it is initialized.
     */
    public boolean autoPair = false;

    public boolean reconnectEnabled = true;

    public boolean backgroundScan = false;

    public boolean keepAlive = false;

    public boolean debugMode = false;

    public SdkId sdkIdentifier = null;

    /**
     * Lets pair-setup go on when the id the device gives differs from the one it was found under.
     */
    public boolean allowIdentifierChange = false;

    /**
     * Passed to IotCore.initialize only when DeviceManager is built; after that, applyPlatform
     * edits the core's own config instead.
     */
    public Config iotConfig = new IotConfig();

    /**
     * Seconds take precedence over milliseconds, and two nulls give Interval.DISABLED. Example:
     * toInterval(null, 500L) gives a 500 ms interval, and toInterval(3.0, null) gives three
     * seconds.
     */
    private static Interval toInterval(Double seconds, Long millis) {
        return seconds != null ? Interval.secs(seconds) : millis != null ? Interval.millis(millis) : Interval.DISABLED;
    }
}
