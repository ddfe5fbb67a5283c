/*
 * Holds one leak detector's identity, settings, packed alarm word and cached cloud shadow
 * documents, and moves them between a device connection, the cloud and Android parcels. Most
 * setters change a field and also record the value in mUpdates under a storage key, which callers
 * read through getUpdates. Some assignments skip that record: those in the factories, in the
 * Parcel constructor and in parts of updateDeviceInfo. Shadow fetches run through DeltaManager's
 * handler, cache the parsed documents in fields, and report through a ShadowDocCallback posted to
 * TaskExecutor's main handler.
 */
package com.cyritro.deltaleakdetector.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.a.a.event.EventBus;
import com.a.a.util.TaskExecutor;
import com.cyritro.core.signal.WriteResponse;
import com.cyritro.core.signal.WriteListener;
import com.cyritro.core.signal.WriteRequest;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.DeltaUuids;
import com.cyritro.deltaleakdetector.events.ShadowDocEvent;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.transport.Attribute;
import com.cyritro.transport.Characteristic;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.TransportType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeakDetector implements Parcelable {

	/**
	 * Used to signal the result of an update to the delta device
	 */
	public interface UpdateCallback {

		/** Fired with true for success and false for failure. */
		void onResult(boolean ok);
	}

	/**
	 * Used to signal the result of an asynchronous shadowDoc operation
	 */
	public interface ShadowDocCallback {

		/**
		 * @param ok If the document retrieval succeeded.
		 * @param args Empty for single-document requests; for the alert docs request, the control doc
		 *             as the first element and the ack doc as the second element.
		 */
		void onShadowDocs(boolean[] ok, JSONObject[] args);
	}

	/**
	 * The low five bits of alarmAndAck are alarm flags and the next five are their acks; hasAlarm
	 * and hasUnAcknowledgedAlarms build their masks from this count.
	 */
	private static final int NUM_ALARMS = 5;
	private static final int LOW_BATTERY_LEVEL = 30;
	private static final int CRITICAL_BATTERY_LEVEL = 10;
	/**
	 * Sentinel meaning no battery reading yet; both battery checks exclude it first, because -1
	 * would otherwise pass the <= 30 and <= 10 tests.
	 */
	private static final int UNINITIALIZED_BATTERY = -1;

	/**
	 * The goip device. This is created when the delta is connected to via WiFi.
	 */
	private DeviceConnection mGoipDevice;

	/**
	 * Map to handle all device updates
	 */
	private HashMap<String,Object> mUpdates;

	/**
	 * Device shadow documents
	 */
	private JSONObject mShadowDoc;
	private JSONObject mCfgShadowDoc;
	private JSONObject mAckShadowDoc;

	private String homeId;
	private String deviceId;
	private String advertisingName;
	private ApplianceType useCase;
	private int lowTempThreshold;
	private int highTempThreshold;
	private int checkInInterval;
	private String wifiSSID;
	private String firmwareRevision;

	private String manufacturer;   //CHAR01
	private String model;          //CHAR01
	private String serialNumber;   //CHAR01
	private String hardwareRevision; //CHAR01

	private int sortIndex;
	private String deviceName;         //CHAR01
	private int tempUnit;
	private String imagePath;
	/**
	 * Packed alarm word in which bit i (0 to 4) is alarm i raised and bit i+5 is its
	 * acknowledgement; in this class it is set only by initFromAws and the Parcel constructor.
	 */
	private int alarmAndAck;
	private int isDeleted;
	/**
	 * Alarm times keyed by AlarmType code (0x1 to 0x10); AlarmEvent.listAlarms looks up the code
	 * of each alarm it adds.
	 */
	private HashMap<Integer, Long> alarmTimeStampMap;
	private long batteryLevel;
	private long lastCheckInTime;
	private long timezoneOffset;



	/**
	 * Every instance built through this constructor starts with an empty change map; the Parcel
	 * constructor instead restores the parcelled map.
	 */
	private LeakDetector()
	{
		mUpdates = new HashMap<>(0);
	}

	/**
	 * Sets the battery to the sentinel, so both battery checks return false, and seeds the change
	 * map with a zero alarm word and an empty timestamp map. The alarmAndAck field itself stays 0,
	 * so listAlarms adds nothing and never reads alarmTimeStampMap, which is left null.
	 */
	public static LeakDetector createInitialDynamoLeakDetector()
	{
		LeakDetector detector = new LeakDetector();
		detector.batteryLevel = UNINITIALIZED_BATTERY;
		detector.mUpdates.put("alarmAndAck",    0);
		detector.mUpdates.put("alarmTimestamp",       new HashMap<Integer,Long>());
		return detector;
	}

	/**
	 * Copies each argument straight into its field without the setters, so the change map stays
	 * empty. further_data becomes the Wi-Fi SSID, useCase_in goes through ApplianceType.fromLabel,
	 * and the timestamp map is kept by reference.
	 */
	public static LeakDetector initFromAws
	(

		String           deviceName_in,
		String           advertisingName_in,
		String           imagePath_in,
		String           useCase_in,
		int                tempUnit_in,
		int                sortIndex_in,
		int                alarmAndAck,
		int                highTempThreshold_in,
		int                lowTempThreshold_in,
		int                isDeleted_in,
		String           hwRev_in,
		String           serialNum_in,
		String           manufacturer_in,
		String           model_in,
		long               lastCheckInTime_in,
		int                checkInInterval_in,
		String           deviceId_in,
		String           homeId_in,
		long               timezoneOffset_in,
		HashMap<Integer, Long> alarmTimeStampMap_in,
		long               batteryLevel_in,
		String           further_data)
	{
		LeakDetector detector = new LeakDetector();
		detector.deviceName                 = deviceName_in;
		detector.advertisingName            = advertisingName_in;
		detector.imagePath                  = imagePath_in;
		detector.useCase                    = ApplianceType.fromLabel(useCase_in);
		detector.sortIndex                  = sortIndex_in;
		detector.alarmAndAck                = alarmAndAck;
		detector.tempUnit                   = tempUnit_in;
		detector.highTempThreshold          = highTempThreshold_in;
		detector.lowTempThreshold           = lowTempThreshold_in;
		detector.isDeleted                  = isDeleted_in;
		detector.hardwareRevision           = hwRev_in;
		detector.serialNumber               = serialNum_in;
		detector.manufacturer               = manufacturer_in;
		detector.model                      = model_in;
		detector.lastCheckInTime            = lastCheckInTime_in;
		detector.checkInInterval            = checkInInterval_in;
		detector.deviceId                   = deviceId_in;
		detector.homeId                     = homeId_in;
		detector.timezoneOffset             = timezoneOffset_in;
		detector.alarmTimeStampMap          = alarmTimeStampMap_in;
		detector.batteryLevel               = batteryLevel_in;
		detector.wifiSSID                   = further_data;
		return detector;
	}

	public String getHomeId() {
		return homeId;
	}

	public void setHomeId(String homeId) {
		mUpdates.put("homeId",homeId);
		this.homeId = homeId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		mUpdates.put("deviceId",deviceId);
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		// The change-map key here is name, not deviceName; other setters also use their own keys,
		// such as index for sortIndex and ssid for wifiSSID.
		mUpdates.put("name",deviceName);
		this.deviceName = deviceName;
	}

	public int getTempUnit() {
		return tempUnit;
	}

	public void setTempUnit(int unit_int) {
		mUpdates.put("tempUnit",unit_int);
		this.tempUnit = unit_int;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		mUpdates.put("imagePath",imagePath);
		this.imagePath = imagePath;
	}

	public ApplianceType getUseCase() { return useCase; }

	public void setUseCase(ApplianceType useCase) {
		// The label is stored rather than the enum; a null useCase throws on getLabel before
		// either the map or the field changes.
		mUpdates.put("useCase", useCase.getLabel());
		this.useCase = useCase;
	}

	public int getLowTempThreshold() {
		return lowTempThreshold;
	}

	public void setLowTempThreshold(int lowTempThreshold) {
		mUpdates.put("lowTempThreshold", lowTempThreshold);
		this.lowTempThreshold = lowTempThreshold;
	}

	public int getHighTempThreshold() {
		return highTempThreshold;
	}

	public void setHighTempThreshold(int highTempThreshold) {
		mUpdates.put("highTempThreshold", highTempThreshold);
		this.highTempThreshold = highTempThreshold;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public void setManufacturer(String manufacturer)
	{
		mUpdates.put("manufacturer", manufacturer);
		this.manufacturer = manufacturer;
	}

	public String getModel()
	{
		return model;
	}

	public void setModel(String model)
	{
		mUpdates.put("model", model);
		this.model = model;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		mUpdates.put("serialNumber", serialNumber);
		this.serialNumber = serialNumber;
	}

	public String getHardwareRevision()
	{
		return hardwareRevision;
	}

	public void setHardwareRevision(String hardwareRevision)
	{
		mUpdates.put("hardwareRevision", hardwareRevision);
		this.hardwareRevision = hardwareRevision;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		mUpdates.put("index", sortIndex);
		this.sortIndex = sortIndex;
	}

	public int getAlarmAndAck() {
		return alarmAndAck;
	}

	public long getLastCheckInTime() {
		return lastCheckInTime;
	}

	/**
	 * This setter and setAlarmTimeStampMap change only the field and leave the change map
	 * untouched.
	 */
	public void setLastCheckInTime(long lastCheckInTime) {
		this.lastCheckInTime = lastCheckInTime;
	}

	public int getCheckInInterval() {
		return checkInInterval;
	}

	public void setCheckInInterval(int checkInInterval) {
		mUpdates.put("checkInInterval", checkInInterval);
		this.checkInInterval = checkInInterval;
	}

	public boolean isBatteryLow() {
		// Example: 25 is low but not critical, 8 is both, and -1 is neither.
		return (batteryLevel != UNINITIALIZED_BATTERY) && (batteryLevel <= LOW_BATTERY_LEVEL);
	}

	public boolean isBatteryCritical() {
		return (batteryLevel != UNINITIALIZED_BATTERY) && (batteryLevel <= CRITICAL_BATTERY_LEVEL);
	}

	public void setDeleted(int isDeleted) {
		mUpdates.put("isDeleted", isDeleted);
		this.isDeleted = isDeleted;
	}

	/**
	 * Deletion is kept as an int flag; isDeleted_bool counts only the value 1 as deleted.
	 */
	public int isDeleted() {
		return isDeleted;
	}

	public boolean isDeleted_bool() {
		return isDeleted() == 1;
	}

	public long getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setTimezoneOffset(long timezoneOffset) {
		// The value enters the map as a boxed Long, while the int setters store Integer values.
		mUpdates.put("timezoneOffset", timezoneOffset);
		this.timezoneOffset = timezoneOffset;
	}

	public HashMap<Integer, Long> getAlarmTimeStampMap() {
		return alarmTimeStampMap;
	}

	public void setAlarmTimeStampMap(HashMap<Integer, Long> alarmTimeStampMap) {
		this.alarmTimeStampMap = alarmTimeStampMap;
	}

	public String getAdvertisingName() {
		return advertisingName;
	}

	/**
	 * Being private, within this class it is set only by updateDeviceInfo, from the connection's
	 * label.
	 */
	private void setAdvertisingName(String advertisingName) {
		mUpdates.put("advertisingName",advertisingName);
		this.advertisingName = advertisingName;
	}

	public void setWifiSSID(String deviceWifiSSID) {
		mUpdates.put("ssid",deviceWifiSSID);
		this.wifiSSID = deviceWifiSSID;
	}

	public String getWifiSSID() {
		return wifiSSID;
	}

	public Map<String,Object> getUpdates() {
		// Returns the live map, so callers see later setter calls, and any change they make to the
		// map reaches this object.
		return mUpdates;
	}

	public void setGoIPDevice(String ipAddress) {
		// Discovers the device through the manager's BLE manager with the Wi-Fi transport and the
		// current deviceName, so the name should be set before this call; the DeviceConnection
		// overload simply replaces the stored connection.
		mGoipDevice = DeltaManager.getInstance().getBleManager().discoverDevice(ipAddress, TransportType.WIFI, deviceName);
	}

	public JSONObject getShadowDoc() {
		return mShadowDoc;
	}

	public void setShadowDoc(JSONObject mShadowDoc) {
		this.mShadowDoc = mShadowDoc;
	}

	public JSONObject getAckShadowDoc() {
		return mAckShadowDoc;
	}

	public void setAckShadowDoc(JSONObject mAckShadowDoc) {
		this.mAckShadowDoc = mAckShadowDoc;
	}

	public JSONObject getCfgShadowDoc() {
		return mCfgShadowDoc;
	}

	public void setCfgShadowDoc(JSONObject mCfgShadowDoc) {
		this.mCfgShadowDoc = mCfgShadowDoc;
		// Unlike the other shadow setters, this one posts UPDATE_CONFIG_SHADOW_DOC with the device
		// id and the new document.
		EventBus.getInstance().postWithArgs(ShadowDocEvent.UPDATE_CONFIG_SHADOW_DOC, deviceId, this.mCfgShadowDoc);
	}

	/**
	 * Copies identity and threshold values from the connection's descriptors into this object,
	 * then calls the callback once. That call comes after the write of defaults completes, or
	 * immediately with true when no write is needed. With a null callback the fields are still set
	 * and any write is still sent.
	 */
	public void updateDeviceInfo(DeviceConnection conn, final UpdateCallback callback)
	{
		Characteristic devInfoChar = conn.findCharacteristic(conn.getSequence(), DeltaUuids.DELTA_CHAR_01);
		Attribute manufacturer = devInfoChar.findDescriptor(DeltaUuids.DELTA_CHAR_05);
		Attribute model = devInfoChar.findDescriptor(DeltaUuids.DELTA_CHAR_06);
		Attribute serial = devInfoChar.findDescriptor(DeltaUuids.DELTA_CHAR_07);
		devInfoChar.findDescriptor(DeltaUuids.DELTA_CHAR_08);
		Attribute hardwareRevision = devInfoChar.findDescriptor(DeltaUuids.DELTA_CHAR_09);
		Attribute deviceId = devInfoChar.findDescriptor(DeltaUuids.DELTA_CHAR_02);
		Attribute deviceName = devInfoChar.findDescriptor(DeltaUuids.DELTA_CHAR_03);

		Characteristic otherInfoChar = conn.findCharacteristic(conn.getSequence(), DeltaUuids.OTHER_CHAR_01);
		Attribute lowTemp = otherInfoChar.findDescriptor(DeltaUuids.OTHER_CHAR_05);
		Attribute highTemp = otherInfoChar.findDescriptor(DeltaUuids.OTHER_CHAR_06);
		otherInfoChar.findDescriptor(DeltaUuids.OTHER_CHAR_07);

		setManufacturer(manufacturer.getStringValue());
		setModel(model.getStringValue());
		setSerialNumber(serial.getStringValue());
		setHardwareRevision(hardwareRevision.getStringValue());
		// deviceId and deviceName are assigned directly, so unlike the values set around them they
		// are not added to the change map.
		this.deviceId       = deviceId.getStringValue();
		this.deviceName     = deviceName.getStringValue();
		setLowTempThreshold(lowTemp.getIntValue());
		setHighTempThreshold(highTemp.getIntValue());
		setAdvertisingName(conn.getLabel());

		// The check-in interval is reset to 8 and recorded as a change, whatever the device
		// reports.
		setCheckInInterval(8);

		// Write default thresholds back to the device when either one is unset
		if (lowTempThreshold == 0 || highTempThreshold == 0)
		{
			WriteRequest.Builder builder = new WriteRequest.Builder();

			if (lowTempThreshold == 0)
			{
				// Each write sends the field after its setter has run, so the device receives the
				// default. Example: low 0 with high 75 gives one write of 40; low and high both 0
				// give one request carrying 40 and 120.
				setLowTempThreshold(40);
				builder.addWrite(conn.getSequence(), DeltaUuids.OTHER_CHAR_01, DeltaUuids.OTHER_CHAR_05, lowTempThreshold);
			}

			if (highTempThreshold == 0)
			{
				setHighTempThreshold(120);
				builder.addWrite(conn.getSequence(), DeltaUuids.OTHER_CHAR_01, DeltaUuids.OTHER_CHAR_06, highTempThreshold);
			}

			conn.sendPacket(builder.build(), new WriteListener() {
				@Override
				public void handle(WriteResponse response)
				{
					if (callback != null)
					{
						// Success here requires every write in the request to succeed.
						callback.onResult(response.allSucceeded());
					}
				}
			});
		}
		else if (callback != null)
		{
			// No write was needed, so success is reported directly on the calling thread.
			callback.onResult(true);
		}

	}


	public DeviceConnection getGoIPDevice() {
		return mGoipDevice;
	}

	public void setGoIPDevice(DeviceConnection mGoipDevice) {
		this.mGoipDevice = mGoipDevice;
	}

	/**
	 * Fetches the control document and then the ack document through DeltaManager's handler. A
	 * failed fetch or parse nulls that field and leaves its flag false, without stopping the other
	 * fetch. The callback receives ok[0] and docs[0] for the control document and ok[1] and
	 * docs[1] for the ack document, posted through TaskExecutor's main handler.
	 */
	public void getAlertShadowDocs(final ShadowDocCallback callback)
	{
		DeltaManager.getInstance().getMainHandler().execute(new Runnable()
		{
			@Override public void run()
			{
				final JSONObject[]  docs = new JSONObject[2];
				final boolean[]     ok   = new boolean[2];

				try
				{
					String controlStr = DeltaManager.getInstance().getCloudManager().getShadowManager().getShadow(deviceId);
					mShadowDoc = new JSONObject(controlStr);
					ok[0] = true;
				}
				catch (Exception e)
				{
					mShadowDoc = null;
				}
				try
				{
					String ackStr = DeltaManager.getInstance().getCloudManager().getShadowManager().getAckShadow(deviceId);
					mAckShadowDoc = new JSONObject(ackStr);
					ok[1] = true;
				}
				catch (Exception e)
				{
					mAckShadowDoc = null;
				}
				if (callback != null)
				{
					// The arrays are filled only after both fetches finish, so the posted callback
					// sees the final values.
					docs[0] = mShadowDoc;
					docs[1] = mAckShadowDoc;
					TaskExecutor.getMainHandler().post(new Runnable()
					{
						@Override public void run()
						{
							callback.onShadowDocs(ok, docs);
						}
					});
				}
			}
		});
	}

	/**
	 * Only posts UPDATE_ACK_SHADOW_DOC with this device id and the given object; mAckShadowDoc is
	 * not changed here.
	 */
	public void updateAlertShadowDocs(JSONObject object)
	{
		EventBus.getInstance().postWithArgs(ShadowDocEvent.UPDATE_ACK_SHADOW_DOC, deviceId, object);
	}

	/**
	 * Fetches only the control document; just the JSON parse sits inside the try, and on failure
	 * the field is nulled and done[0] stays false. The callback gets that one flag and an empty
	 * document array, so the document itself is read through getShadowDoc.
	 */
	public void retrieveShadowDoc(final ShadowDocCallback callback)
	{
		DeltaManager.getInstance().getMainHandler().execute(new Runnable()
		{
			@Override public void run()
			{
				final boolean[] done = new boolean[1];
				final String shadow = DeltaManager.getInstance().getCloudManager().getShadowManager().getShadow(deviceId);
				try
				{
					mShadowDoc = new JSONObject(shadow);
					done[0] = true;
				}
				catch (Exception e)
				{
					mShadowDoc = null;
				}
				if (callback != null)
				{
					TaskExecutor.getMainHandler().post(new Runnable()
					{
						@Override public void run()
						{
							callback.onShadowDocs(done, new JSONObject[]{});
						}
					});
				}
			}
		});
	}

	/**
	 * Follows the same flow as retrieveShadowDoc, for the ack document cached in mAckShadowDoc.
	 */
	public void retrieveAckShadowDoc(final ShadowDocCallback callback)
	{
		DeltaManager.getInstance().getMainHandler().execute(new Runnable()
		{
			@Override public void run()
			{
				final boolean[] done = new boolean[1];
				final String ackShadow = DeltaManager.getInstance().getCloudManager().getShadowManager().getAckShadow(deviceId);
				try
				{
					mAckShadowDoc = new JSONObject(ackShadow);
					done[0] = true;
				}
				catch (Exception e)
				{
					mAckShadowDoc = null;
				}
				if (callback != null)
				{
					TaskExecutor.getMainHandler().post(new Runnable()
					{
						@Override public void run()
						{
							callback.onShadowDocs(done, new JSONObject[]{});
						}
					});
				}
			}
		});
	}

	/**
	 * Follows the same flow for the config document, but it assigns mCfgShadowDoc directly, so
	 * setCfgShadowDoc's event is not posted.
	 */
	public void retrieveCfgShadowDoc(final ShadowDocCallback callback)
	{
		DeltaManager.getInstance().getMainHandler().execute(new Runnable()
		{
			@Override public void run()
			{
				final boolean[] done = new boolean[1];
				final String cfgShadow = DeltaManager.getInstance().getCloudManager().getShadowManager().getConfigShadow(deviceId);
				try
				{
					mCfgShadowDoc = new JSONObject(cfgShadow);
					done[0] = true;
				}
				catch (Exception e)
				{
					mCfgShadowDoc = null;
				}
				if (callback != null)
				{
					TaskExecutor.getMainHandler().post(new Runnable()
					{
						@Override public void run()
						{
							callback.onShadowDocs(done, new JSONObject[]{});
						}
					});
				}
			}
		});
	}

	/**
	 * True once both documents fetched by getAlertShadowDocs are cached; the config document is
	 * not checked.
	 */
	public boolean hasAlertDocs()
	{
		return mShadowDoc != null && mAckShadowDoc != null;
	}

	public boolean hasAlarm()
	{
		// The mask (1<<5)-1 = 0x1F tests only the alarm bits, so acknowledged alarms count too:
		// 0x21 gives true.
		return (alarmAndAck & (1<<NUM_ALARMS)-1) > 0;
	}

	/**
	 * Uses the same test as AlarmEvent.listAlarms: alarm bit i set and ack bit i+5 clear. Example:
	 * 0x21 returns false because alarm 0 is acknowledged, while 0x23 returns true at i=1.
	 */
	public boolean hasUnAcknowledgedAlarms()
	{
		for(int i = 0; i<NUM_ALARMS; i++) {
			if((alarmAndAck & (1<<i))>0 && (alarmAndAck & (1<<(i+NUM_ALARMS)))==0) {
				return true;
			}
		}
		return false;
	}

	public String getFirmwareFile()
	{
		return DeltaManager.getInstance().getFirmwareFile();
	}

	public String getFirmwareFileOtatest()
	{
		return DeltaManager.getInstance().getFirmwareFileOtaTest();
	}

	//////////////  parcelable implementation //////////////////////

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Values are read back by position, so the field order here must match the Parcel constructor
	 * exactly. useCase travels as its ordinal, or -1 for null, so reordering ApplianceType
	 * constants changes what existing parcels decode to. The connection is not written, so a copy
	 * rebuilt from a parcel has none until one is set.
	 */
	@Override
	@Keep
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(this.homeId);
		parcel.writeString(this.deviceId);
		parcel.writeString(this.deviceName);
		parcel.writeInt(this.tempUnit);
		parcel.writeString(this.imagePath);
		parcel.writeInt(this.useCase==null ? -1 : this.useCase.ordinal());
		parcel.writeInt(this.lowTempThreshold);
		parcel.writeInt(this.highTempThreshold);
		parcel.writeString(this.manufacturer);
		parcel.writeString(this.model);
		parcel.writeString(this.serialNumber);
		parcel.writeString(this.hardwareRevision);
		parcel.writeInt(this.sortIndex);
		parcel.writeInt(this.alarmAndAck);
		parcel.writeLong(this.lastCheckInTime);
		// This map uses Java serialization, so each value put into it must be Serializable; the
		// setters here put only strings, boxed numbers and a HashMap.
		parcel.writeSerializable(mUpdates);
		parcel.writeSerializable(alarmTimeStampMap);
		parcel.writeString(advertisingName);
		parcel.writeInt(this.checkInInterval);
        parcel.writeInt(this.isDeleted);
        parcel.writeLong(this.timezoneOffset);
		parcel.writeLong(this.batteryLevel);
		parcel.writeString(this.wifiSSID);
		// A null document travels as an empty string, which is not valid JSON text, so the reader
		// can map it back to null without ambiguity.
		parcel.writeString(mShadowDoc == null ? "" : mShadowDoc.toString());
		parcel.writeString(mAckShadowDoc == null ? "" : mAckShadowDoc.toString());
		parcel.writeString(mCfgShadowDoc == null ? "" : mCfgShadowDoc.toString());
	}

	@Keep
	public LeakDetector(Parcel parcel) {
		this.homeId             = parcel.readString();
		this.deviceId           = parcel.readString();
		this.deviceName         = parcel.readString();
		this.tempUnit           = parcel.readInt();
		this.imagePath          = parcel.readString();
		int typeIdx = parcel.readInt();
		// -1 marks a null useCase and leaves the field null; any other value indexes
		// ApplianceType.values() by ordinal.
		if(typeIdx>-1) {
			this.useCase = ApplianceType.values()[typeIdx];
		}
		this.lowTempThreshold   = parcel.readInt();
		this.highTempThreshold  = parcel.readInt();
		this.manufacturer       = parcel.readString();
		this.model              = parcel.readString();
		this.serialNumber       = parcel.readString();
		this.hardwareRevision   = parcel.readString();
		this.sortIndex          = parcel.readInt();
		this.alarmAndAck        = parcel.readInt();
		this.lastCheckInTime    = parcel.readLong();
		// Unchecked casts back to the map types that writeToParcel serialized in this same
		// position.
		this.mUpdates = (HashMap<String, Object>) parcel.readSerializable();
		this.alarmTimeStampMap = (HashMap<Integer, Long>) parcel.readSerializable();
		this.advertisingName = parcel.readString();
		this.checkInInterval  = parcel.readInt();
        this.isDeleted = parcel.readInt();
        this.timezoneOffset = parcel.readLong();
		this.batteryLevel = parcel.readLong();
		this.wifiSSID = parcel.readString();

		try
		{
			String controlStr = parcel.readString();
			// An empty string restores null; a parse failure is logged and also yields null, so
			// one bad document does not stop the remaining reads.
			mShadowDoc = controlStr.equals("") ? null : new JSONObject(controlStr);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			mShadowDoc = null;
		}
		try
		{
			String ackStr = parcel.readString();
			mAckShadowDoc = ackStr.equals("") ? null : new JSONObject(ackStr);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			mAckShadowDoc = null;
		}
		try
		{
			String cfgStr = parcel.readString();
			mCfgShadowDoc = cfgStr.equals("") ? null : new JSONObject(cfgStr);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			mCfgShadowDoc = null;
		}
	}

	@Keep
	public static final Creator<LeakDetector> CREATOR = new Creator<LeakDetector>() {

		@Override
		public LeakDetector createFromParcel(Parcel parcel) {
			return createLeakDetector(parcel);
		}

		@Override
		public LeakDetector[] newArray(int i) {
			return createArray(i);
		}

		public LeakDetector createLeakDetector(Parcel parcel) {
			return new LeakDetector(parcel);
		}

		public LeakDetector[] createArray(int size) {
			return new LeakDetector[size];
		}
	};
}
