/*
 * Builds event objects for a detector's raised but unacknowledged alarms. It reads the detector's
 * packed alarm word and takes each event's time from the detector's timestamp map. AlarmType links
 * each alarm bit to its ack bit and a display string resource. Each event keeps its detector so
 * the device name can be read.
 */
package com.cyritro.deltaleakdetector.data;

import com.cyritro.deltaleakdetector.R;

import java.util.ArrayList;

public class AlarmEvent {

	private final long timestamp;

	private final AlarmType alarmType;

	private LeakDetector detector;

	private AlarmEvent(AlarmType alarmType, long timestamp, LeakDetector detector)
	{
		this.alarmType = alarmType;
		this.timestamp = timestamp;
		this.detector = detector;
	}

	/**
	 * Bits 0 to 4 are alarms and bits 5 to 9 their acks, so the XOR test passes only for alarm 1
	 * with ack 0. Example: 0x23 skips bit 0 (ack bit 5 set) and adds HIGH_TEMP_ALARM for 1<<1 =
	 * 0x2. The map must hold a time for each added code, since the Long is unboxed.
	 */
	public static ArrayList<AlarmEvent> listAlarms(LeakDetector deltaDevice)
	{
		ArrayList<AlarmEvent> alarms = new ArrayList<>(0);
		int alarmAndAck = deltaDevice.getAlarmAndAck();

		//Check each of the 5 alarm bits
		for(int i=0; i<5; i++) {
			//See if alarm is set
			int alarm = (alarmAndAck >>>i) & 0x1;
			//See if alarm is acknowledged
			int ack = (alarmAndAck >>>i+5) & 0x1;
			//Add alarm if it is set, but not acknowledged
			if((alarm ^ ack) == 1 && ack==0) {
				AlarmType alarmType = AlarmType.fromCode(alarm<<i);
				Long timestamp = deltaDevice.getAlarmTimeStampMap().get(alarmType.getCode());
				alarms.add(new AlarmEvent(alarmType, timestamp, deltaDevice));
			}
		}
		return alarms;
	}

	public String getDeviceName() {
		return detector.getDeviceName();
	}

    public long getTimestamp() {
        return timestamp;
    }

	public AlarmType getAlarmType() {
		return alarmType;
	}

	public int getAlarmValue() {
		return alarmType.code;
	}

	public LeakDetector getDetector() {
		return detector;
	}

	public enum AlarmType
	{
		/**
		 * Each mask equals its code shifted left by five, which is the position of that alarm's
		 * ack bit in the alarm word.
		 */
		NO_ALARM            (0x0, 0x00, "",                    R.string.no_alarm),
		LEAK_ALARM          (0x1, 0x20, "alarm_ack_leak",              R.string.leak_alarm),
		HIGH_TEMP_ALARM     (0x2, 0x40, "alarm_ack_temp_high",         R.string.high_temp_alarm),
		LOW_TEMP_ALARM      (0x4, 0x80, "alarm_ack_temp_low",          R.string.low_temp_alarm),
		LOW_BATTERY_ALARM   (0x8, 0x100, "alarm_ack_battery",           R.string.low_battery_alarm),
		MISSED_CHECKIN_ALARM (0x10, 0x200, "alarm_ack_missed_checkin",  R.string.missed_checkin_alarm);

		private int code;
		private int mask;
		private String ackKey;
		private int stringResId;

		AlarmType(int alarmType, int alarmMask, String ackSubMapKey, int stringResID)
		{
			code = alarmType;
			mask = alarmMask;
			ackKey = ackSubMapKey;
			stringResId = stringResID;
		}

		/**
		 * A linear search over the constants; a code with no match, such as zero or a value with
		 * several bits set, yields NO_ALARM.
		 */
		static AlarmType fromCode(int code) {
			for (int i=0; i<values().length; i++) {
				AlarmType type = values()[i];
				if(type.code==code) {
					return type;
				}
			}
			return NO_ALARM;
		}

		public int getStringResId()
		{
			return stringResId;
		}

		public int getCode() {
			return code;
		}
	}
}
