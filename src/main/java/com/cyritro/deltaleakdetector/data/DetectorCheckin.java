/*
 * Holds one detector check-in: timestamps, alarm states, battery, temperature, signal strength,
 * minutes and firmware revision, keyed by a combined user and device id. As a Parcelable it packs
 * fields into a string array, an int array and a long array. The Parcel constructor must read
 * those arrays in the same order and sizes that writeToParcel uses. userId and deviceId come only
 * from setUserIdDeviceId and are not parcelled.
 */
package com.cyritro.deltaleakdetector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DetectorCheckin implements Parcelable
{

    public static final Creator CREATOR = new Creator() {
        @Override
        public DetectorCheckin createFromParcel(Parcel in) {
            return new DetectorCheckin(in);
        }

        @Override
        public DetectorCheckin[] newArray(int size) {
            return new DetectorCheckin[size];
        }
    };
	private long checkinTimestamp;
	private int alarm;
	private long alarmTime;
	private int batteryLevel;
	private int temperature;
	private int rssi;
	private String userId = "";
	private String deviceId = "";
	private String userIdDeviceId;
	private int minutes;
	private String firmwareRevision;
    private int previousAlarm;

	public DetectorCheckin() { }

	private DetectorCheckin(Parcel parcel)
    {
        // Each array length here must equal the length writeToParcel writes, or the typed read
        // fails.
        String[] keys = new String[2];
        parcel.readStringArray(keys);
        // Only the combined id is restored, so userId and deviceId keep their empty defaults after
        // unparcelling.
        userIdDeviceId = keys[0];
        firmwareRevision = keys[1];
        int[] vals = new int[6];
        parcel.readIntArray(vals);
        alarm = vals[0];
        batteryLevel = vals[1];
        temperature = vals[2];
        rssi = vals[3];
        minutes = vals[4];
        previousAlarm = vals[5];
        long[] longs = new long[2];
        parcel.readLongArray(longs);
        checkinTimestamp = longs[0];
        alarmTime = longs[1];
	}

	/**
	 * Splits on underscores: "abc_123" gives userId "abc" and deviceId "123". With no underscore
	 * or with more than one, the earlier userId and deviceId stay unchanged.
	 */
	public void setUserIdDeviceId(String userIdDeviceId)
	{
		this.userIdDeviceId = userIdDeviceId;
		String[] split = userIdDeviceId.split("_");
        if (split.length == 2)
        {
            this.userId = split[0];
            this.deviceId = split[1];
        }
	}

	public long getCheckinTimestamp()
	{
		return checkinTimestamp;
	}

	public void setCheckinTimestamp(long seconds)
	{
		this.checkinTimestamp = seconds;
	}

	public int getAlarm()
	{
		return alarm;
	}

	public void setAlarm(int alarm)
	{
		this.alarm = alarm;
	}

	public int getBatteryLevel()
	{
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel)
	{
		this.batteryLevel = batteryLevel;
	}

	public int getTemperature()
	{
		return temperature;
	}

	public void setTemperature(int temperature)
	{
		this.temperature = temperature;
	}

	public int getRssi() { return rssi; }
	public void setRssi(int rssi) { this.rssi = rssi; }

	public void setMinutes(int minutes) { this.minutes = minutes; }

    public void setPreviousAlarm(int previousAlarm) { this.previousAlarm = previousAlarm; }

	public long getAlarmTime() { return alarmTime; }
	public void setAlarmTime(long alarmTimeSeconds) { alarmTime = alarmTimeSeconds; }

	public String getFirmwareRevision() { return firmwareRevision; }
	public void setFirmwareRevision(String fwRevision) { firmwareRevision = fwRevision; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
        String[] keys = new String[2];
        keys[0] = userIdDeviceId;
        keys[1] = firmwareRevision;
        dest.writeStringArray(keys);
        // Int slots keep the order alarm, battery, temperature, rssi, minutes, previousAlarm,
        // matching indices 0 to 5 in the constructor.
        int[] vals = new int[6];
        vals[0] = alarm;
        vals[1] = batteryLevel;
        vals[2] = temperature;
        vals[3] = rssi;
        vals[4] = minutes;
        vals[5] = previousAlarm;
        dest.writeIntArray(vals);
        // Slot 0 is the check-in timestamp and slot 1 the alarm time, as the constructor reads
        // them.
        long[] longs = new long[2];
        longs[0] = checkinTimestamp;
        longs[1] = alarmTime;
        dest.writeLongArray(longs);
	}
}
