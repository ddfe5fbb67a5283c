package com.cyritro.deltaleakdetector;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.a.a.event.Config;
import com.a.a.event.EventBus;
import com.a.a.util.PrefsStore;
import com.a.a.util.TaskExecutor;
import com.a.a.dialog.DialogHelper;
import com.amazonaws.regions.Regions;
import com.cyritro.core.signal.Response;
import com.cyritro.deltaleakdetector.cloud.CloudRepository;
import com.cyritro.deltaleakdetector.cloud.CognitoManager;
import com.cyritro.deltaleakdetector.connection.StringResponse;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.events.DeviceDiscoveryEvent;
import com.cyritro.sweetblue.BleDeviceConfig;
import com.cyritro.sweetblue.utils.Interval;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.DeviceManager;
import com.cyritro.transport.Platform;
import com.cyritro.units.Duration;
import com.cyritro.units.FrameDecoder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide singleton. Fields stay null until init runs, and the static config strings are
 * shared by every caller.
 */
public class DeltaManager
{
	/**
	 * PermissionManager opens a preferences file with this same literal name. Changing one without
	 * the other splits the stored values across two files.
	 */
	private final static String PREFS_NAME = "d3lt4_28f%21";
	private static String cognitoPoolId;
	private static String snsArn;
	private static String userPoolId;
	private static String firmwareFile;
	private static String firmwareFileOtaTest;
	private static final Platform.SdkId sdkIdentifier = new Platform.SdkId( (UUID) null, "Delta" );

	private boolean initialized = false;
	private DeviceManager bleManager;
	private DeviceManager.DiscoveryListener scanCallback;
	private CognitoManager cloudManager;

	private DeltaUser currentUser;
	private DeltaHomeRegistry dataStore;
	private CloudRepository cloudRepository;
	private EventBus eventBus;
	private PrefsStore preferences;
	private TaskExecutor mainHandler;
	private Context context;

	private String homeUuid;
	private WeakReference<DeltaHome> homeRef;

	public static DeltaManager getInstance()
	{
		return DeltaManagerHolder.instance;
	}

	/**
	 * Static so it can run before init. It opens its own store instead of using the instance one.
	 * The value is a set, so an identical message is kept only once.
	 */
	public static void saveGcmMessage(Context context, String message)
	{
		PrefsStore preferences = new PrefsStore( context, PREFS_NAME );
		Set<String> existingMsgs = preferences.getStringSet( "gcm_msgs" );
		if( existingMsgs == null )
		{
			existingMsgs = new HashSet<>( 1 );
		}

		existingMsgs.add( message );
		preferences.putStringSet( "gcm_msgs", existingMsgs );
	}

	/**
	 * Must run before any getter that touches preferences, bleManager or cloudManager, which are
	 * all null until then.
	 */
	public void init(Activity baseActivity)
	{
		this.context = baseActivity;
		firmwareFile = baseActivity.getString( R.string.firmware_file );
		firmwareFileOtaTest = baseActivity.getString( R.string.firmware_file_otatest );
		preferences = new PrefsStore( baseActivity, PREFS_NAME );

		cognitoPoolId = this.context.getString(R.string.cognito_identity_pool_id);
		snsArn = this.context.getString(R.string.application_notification_arn);
		userPoolId = this.context.getString(R.string.user_pool_id);

		DialogHelper.setCustomStyle( true );
		new DialogHelper( baseActivity ).setTheme( R.layout.custom_dialog_layout );

		// Must follow the resource reads above, because initServices passes the pool ids and topic
		// to the cloud manager.
		initServices(baseActivity);
	}

	private void initServices(Activity baseActivity)
	{
		this.eventBus = EventBus.getInstanceWithConfig( new Config() );

		this.cloudManager = CognitoManager.getInstance( baseActivity );
		this.cloudManager.initialize( cognitoPoolId, Regions.US_EAST_1, snsArn, userPoolId );

		this.bleManager = DeviceManager.getInstance( baseActivity, createBleConfig() );
		// Forwards only discovered, rediscovered and undiscovered scans to the bus. Other scan
		// types are dropped.
		this.scanCallback = new DeviceManager.DiscoveryListener() {
			@Override
			public void handle( DiscoveryEvent event )
			{
				if( event.isState( DiscoveryState.DISCOVERED ) )
				{
					eventBus.postWithArgs( DeviceDiscoveryEvent.DEVICE_DISCOVERED, event.getDevice() );
				}
				else if( event.isState( DiscoveryState.REDISCOVERED ) )
				{
					eventBus.postWithArgs( DeviceDiscoveryEvent.DEVICE_REDISCOVERED, event.getDevice() );
				}
				else if( event.isState( DiscoveryState.UNDISCOVERED ) )
				{
					eventBus.postWithArgs( DeviceDiscoveryEvent.DEVICE_UNDISCOVERED, event.getDevice() );
				}
			}
		};
		bleManager.setDiscoveryListener( scanCallback );

		this.mainHandler = TaskExecutor.getInstance( true );
		this.dataStore = DeltaHomeRegistry.getInstance();
		this.cloudRepository = CloudRepository.getInstance(this.context);
	}

	private void resumeScanning()
	{
		bleManager.setDiscoveryListener( scanCallback );
	}

	/**
	 * A fresh config is built on every call so restartScanning picks up the device-dependent
	 * timings again.
	 */
	private Platform createBleConfig()
	{
		Platform config = new Platform();
		config.scanConfig.retryCount = 0;
		config.deviceConfig.bondFilter = new BleDeviceConfig.DefaultBondFilter()
		{
			@Override
			public boolean phoneHasBondingIssues()
			{
				// Adds two HTC models to the library's default list of phones with bonding issues.
				return super.phoneHasBondingIssues() || ( Build.MANUFACTURER.equals("htc") && ( Build.MODEL.equals("htc one") || Build.MODEL.equals("nexus 9") ) );
			}
		};
		config.deviceConfig.useGattRefresh = false;
		config.deviceConfig.undiscoveryKeepAlive = getUndiscoveryKeepAlive();
		config.deviceConfig.minScanTimeNeededForUndiscovery = getMinScanTimeNeeded();
		config.deviceConfig.autoUpdateRate = Interval.millis(10L);
		config.deviceConfig.loggingEnabled = true;

		config.pollInterval = Duration.ONE_SECOND;
		config.timeout = Duration.TEN_SECONDS;
		config.autoConnect = true;
		config.reconnectEnabled = true;
		config.backgroundScan = false;
		config.keepAlive = false;
		config.debugMode = false;
		config.passwordOptional = true;

		config.frameDecoder = new FrameDecoder()
		{
			@Override
			public Response decode(DeviceConnection connection, byte[] data)
			{
				return new StringResponse(data);
			}
		};
		config.sdkIdentifier = sdkIdentifier;
		return config;
	}

	private Interval getUndiscoveryKeepAlive()
	{
		// The OnePlus 2 gets a longer keep alive (7 seconds) and min scan time (15 seconds).
		return isOnePlusTwo() ? Interval.secs( 7 ) : Interval.FIVE_SECS;
	}

	private Interval getMinScanTimeNeeded()
	{
		return isOnePlusTwo() ? Interval.secs( 15 ) : Interval.TEN_SECS;
	}

	/**
	 * Both the manufacturer and the product must match, ignoring case.
	 */
	private boolean isOnePlusTwo()
	{
		return Build.MANUFACTURER.equalsIgnoreCase( "oneplus" ) && Build.PRODUCT.equalsIgnoreCase( "oneplus2" );
	}

	/**
	 * Reapplies a newly built config, then registers the scan listener again.
	 */
	public void restartScanning()
	{
		bleManager.setPlatform( createBleConfig() );
		resumeScanning();
	}

	public DeltaUser getCurrentUser()
	{
		return currentUser;
	}

	public void setCurrentUser( DeltaUser user )
	{
		this.currentUser = user;
	}

	public DeltaHomeRegistry getDataStore()
	{
		return dataStore;
	}

	public String getHomeUuid()
	{
		return homeUuid;
	}

	public WeakReference<DeltaHome> getHomeRef()
	{
		return homeRef;
	}

	/**
	 * A null reference and a cleared referent both set homeUuid to "" rather than null. Before the
	 * first call it is null.
	 */
	public void setHome( WeakReference<DeltaHome> home )
	{
		this.homeRef = home;

		if (home == null || home.get() == null)
		{
			this.homeUuid = "";
			return;
		}

		this.homeUuid = this.homeRef.get().gethomeUuid();
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void setInitialized( boolean initialized )
	{
		this.initialized = initialized;
	}

	public CognitoManager getCloudManager()
	{
		return cloudManager;
	}

	public DeviceManager getBleManager()
	{
		return bleManager;
	}

	public CloudRepository getCloudRepository()
	{
		return cloudRepository;
	}

	public TaskExecutor getMainHandler()
	{
		return mainHandler;
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance, and class initialization
	 * makes that thread-safe.
	 */
	private static final class DeltaManagerHolder
	{
		private static final DeltaManager instance = new DeltaManager();
	}

	public String getSavedEmail()
	{
		return preferences.getStringOr( "saved_email_key", "" );
	}

	public void saveEmail( String email )
	{
		preferences.putString( "saved_email_key", email );
	}

	public String getFirmwareFile()
	{
		return firmwareFile;
	}

	/**
	 * An empty resource string is reported as null, so callers only need to test for null.
	 */
	public String getFirmwareFileOtaTest()
	{
		return firmwareFileOtaTest != null && firmwareFileOtaTest.length() > 0 ? firmwareFileOtaTest : null;
	}

	public void setLocationPermissionRequested()
	{
		preferences.putBoolean( "location_permission_request", true );
	}

	public boolean isLocationPermissionRequested()
	{
		return preferences.getBooleanOr( "location_permission_request", false );
	}

	public void clearLocationPermissionRequested()
	{
		preferences.putBoolean( "location_permission_request", false );
	}

	/**
	 * Returns true only until the first call on this install, because the flag is written false
	 * right after it is read.
	 */
	public boolean consumeFirstAppLaunch()
	{
		boolean firstLaunch = preferences.getBooleanOr( "first_app_launch", true );
		preferences.putBoolean( "first_app_launch", false);
		return firstLaunch;
	}

	public AppUtils.TemperatureUnit getTemperatureUnit()
	{
		String unit = preferences.getStringOr( "temperature_unit", "F" );
		return temperatureUnitFromString( unit );
	}

	public void setTemperatureUnit( AppUtils.TemperatureUnit unit )
	{
		preferences.putString( "temperature_unit", temperatureUnitToString( unit ) );
	}

	/**
	 * Stored codes are "C", "F" and "K". A null unit falls back to "F".
	 */
	String temperatureUnitToString( AppUtils.TemperatureUnit unit )
	{
		String unitString = "F";
		if( unit != null )
		{
			switch( unit )
			{
				case Celsius:
					unitString = "C";
					break;
				case Fahrenheit:
					unitString = "F";
					break;
				case Kelvin:
					unitString = "K";
					break;
			}
		}
		return unitString;
	}

	/**
	 * Inverse of temperatureUnitToString. Null or unknown strings fall back to Fahrenheit,
	 * matching the "F" default in getTemperatureUnit.
	 */
	AppUtils.TemperatureUnit temperatureUnitFromString( String unit )
	{
		AppUtils.TemperatureUnit temperatureUnit = AppUtils.TemperatureUnit.Fahrenheit;
		if( unit != null )
		{
			switch( unit )
			{
				case "C":
					return AppUtils.TemperatureUnit.Celsius;
				case "F":
					return AppUtils.TemperatureUnit.Fahrenheit;
				case "K":
					return AppUtils.TemperatureUnit.Kelvin;
			}
		}
		return temperatureUnit;
	}

	public boolean isPushNotificationEnabled()
	{
		return preferences.getBooleanOr( "push_notification_state", false );
	}

	public void setPushNotificationEnabled(boolean enabled)
	{
		preferences.putBoolean( "push_notification_state", enabled);
	}

	/**
	 * Creates the set on first use, so adding never needs a prior stored value.
	 */
	public void addPairingId(String pairingId)
	{
		Set<String> pairingIds;
		if (preferences.getStringSet("pairing_id") == null) {
			pairingIds = new HashSet<>();
		} else {
			pairingIds = preferences.getStringSet("pairing_id");
		}
		pairingIds.add(pairingId);
		preferences.putStringSet("pairing_id", pairingIds);
	}

	/**
	 * Does nothing when no pairing ids have been stored yet.
	 */
	public void removePairingId(String pairingId)
	{
		Set<String> pairingIds = preferences.getStringSet("pairing_id");
		if (pairingIds != null) {
			pairingIds.remove(pairingId);
			preferences.putStringSet("pairing_id", pairingIds);
		}
	}

	public boolean hasPairingId(String pairingId)
	{
		return preferences.getStringSet("pairing_id") != null && preferences.getStringSet("pairing_id").contains(pairingId);
	}
}
