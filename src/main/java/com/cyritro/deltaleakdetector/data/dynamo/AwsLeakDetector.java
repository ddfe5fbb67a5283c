/*
 * Holds one leak detector's record in DynamoDB-style form: plain identity, naming, threshold,
 * hardware and check-in fields, plus home, user and alarm timestamp values kept as AttributeValue
 * maps. Fields are public and most have matching getters and setters that assign or return them as
 * is. getConvertedAlarmTimestamp is the only method that transforms data, turning the string-keyed
 * alarm timestamp map into integer keys with long values.
 */
package com.cyritro.deltaleakdetector.data.dynamo;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

public class AwsLeakDetector {

    public String advertisingName;
    /**
     * Kept in DynamoDB's raw attribute-map form, as is user, so their contents stay untyped on
     * this class.
     */
    public Map<String, AttributeValue> home;
    public String homeId;
    public String name;
    public String deviceId;
    public String userId;
    /**
     * The two thresholds and tempUnit are plain ints; this class does no unit conversion or range
     * check between them.
     */
    public int highTempThreshold;
    public int lowTempThreshold;
    public String imagePath;
    public int sortIndex;
    public String manufacturer;
    public String model;
    public int tempUnit;
    public String useCase;
    public String hardwareRevision;
    public String serialNumber;
    public String ssid;

    public long lastCheckInTime;
    public long timezoneOffset;
    /**
     * Starts at -1, the value UNINITIALIZED_BATTERY names, and has no setter, so it changes only
     * through direct writes to the public field.
     */
    public int batteryLevel = -1;
    private static final int UNINITIALIZED_BATTERY = -1;
    public int checkInInterval;
    /**
     * An int flag rather than a boolean; this class reads and writes it without interpreting its
     * values.
     */
    public int isDeleted;
    public Map<String, AttributeValue> user;
    /**
     * Starts as an empty map so getConvertedAlarmTimestamp returns an empty result on a new object
     * without a prior set.
     */
    public Map<String, AttributeValue> alarmTimestamp = new HashMap<>(0);
    public int alarmAndAck;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The matching getter is spelled getLastCheckinTime.
     */
    public void setLastCheckInTime(long lastCheckInTime) {
        this.lastCheckInTime = lastCheckInTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdvertisingName() {
        return advertisingName;
    }

    public void setAdvertisingName(String advertisingName) {
        this.advertisingName = advertisingName;
    }

    public int getHighTempThreshold() {
        return highTempThreshold;
    }

    public void setHighTempThreshold(int highTempThreshold) {
        this.highTempThreshold = highTempThreshold;
    }

    public int getLowTempThreshold() {
        return lowTempThreshold;
    }

    public void setLowTempThreshold(int lowTempThreshold) {
        this.lowTempThreshold = lowTempThreshold;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getTempUnit() {
        return tempUnit;
    }

    public void setTempUnit(int tempUnit) {
        this.tempUnit = tempUnit;
    }

    public String getUseCase() {
        return useCase;
    }

    public void setUseCase(String useCase) {
        this.useCase = useCase;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Map<String, AttributeValue> getHome() {
        return home;
    }

    public void setHome(Map<String, AttributeValue> home) {
        this.home = home;
    }

    public Map<String, AttributeValue> getUser() {
        return user;
    }

    public void setUser(Map<String, AttributeValue> user) {
        this.user = user;
    }

    public int getAlarmAndAck() {
        return alarmAndAck;
    }

    public void setAlarmAndAck(int alarmAndAck) {
        this.alarmAndAck = alarmAndAck;
    }

    public long getLastCheckinTime() {
        return lastCheckInTime;
    }

    public int getCheckInInterval() {
        return checkInInterval;
    }

    public void setCheckInInterval(int checkInInterval) {
        this.checkInInterval = checkInInterval;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public long getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(long timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * The SSID is stored in the ssid field while its accessors use the WifiSSID name.
     */
    public void setWifiSSID(String ssid) {
        this.ssid = ssid;
    }

    public String getWifiSSID() {
        return ssid;
    }

    public Map<String, AttributeValue> getAlarmTimestamp() {
        return alarmTimestamp;
    }

    public void setAlarmTimestamp(Map<String, AttributeValue> alarmTimestamp) {
        this.alarmTimestamp = alarmTimestamp;
    }

    /**
     * Builds a new map on each call, so edits to the result do not touch alarmTimestamp. Each key
     * is parsed as an int and each value's number string from getN() as a long, so an entry "3"
     * holding N "1700" becomes 3 mapped to 1700L; a non-numeric key, or a value with no number
     * string, throws NumberFormatException.
     */
    public HashMap<Integer, Long> getConvertedAlarmTimestamp() {
        HashMap<Integer, Long> hashMap = new HashMap<>();
        for (Map.Entry<String, AttributeValue> entry : alarmTimestamp.entrySet()) {
            String value = entry.getValue().getN();
            hashMap.put(Integer.parseInt(entry.getKey()), Long.parseLong(value));
        }
        return hashMap;
    }
}
