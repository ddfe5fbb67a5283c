/*
 * Carries one detector check-in record: timestamp, alarm and previous alarm values, alarm time,
 * battery level, temperature, signal strength, minutes, firmware revision and a combined user and
 * device id string. Fields are public and also have plain getter and setter pairs that assign or
 * return them with no checks or conversions.
 */
package com.cyritro.deltaleakdetector.data.dynamo;

public class AwsDetectorCheckin {
    /**
     * Both time values, timestamp and alarmTime, are longs; every other numeric reading is an int.
     */
    public long timestamp;
    public int alarm;
    public int batteryLevel;
    public int temperature;
    public int rssi;
    public int minutes;
    /**
     * Its getter and setter read and write the whole string as is; the class does not split it
     * into separate user and device parts.
     */
    public String userIdDeviceId;
    public int previousAlarm;
    public long alarmTime;
    public String firmwareRevision;

    public String getUserIdDeviceId() {
        return userIdDeviceId;
    }

    public void setUserIdDeviceId(String userIdDeviceId) {
        this.userIdDeviceId = userIdDeviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getPreviousAlarm() {
        return previousAlarm;
    }

    public void setPreviousAlarm(int previousAlarm) {
        this.previousAlarm = previousAlarm;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }
}
