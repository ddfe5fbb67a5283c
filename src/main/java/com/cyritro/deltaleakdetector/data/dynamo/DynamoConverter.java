package com.cyritro.deltaleakdetector.data.dynamo;

import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.DetectorCheckin;
import com.cyritro.deltaleakdetector.data.LeakDetector;

import java.lang.ref.WeakReference;

/**
 * This class is responsible for converting (either way) between Objects that contain data, and their DDB
 * version. This so far is: DeltaHome and AwsDeltaHome, LeakDetector and AwsLeakDetector, DetectorCheckin and AwsDetectorCheckin,
 * and finally DeltaUser and AwsDeltaUser
 */

public class DynamoConverter {

    /**
     * Converts an AwsDeltaUser into a DeltaUser object
     */
    public static DeltaUser toDeltaUser(AwsDeltaUser d) {
        // userId is not copied here. userFromDetector sets it afterwards from the detector.
        DeltaUser user = new DeltaUser();
        user.setEmail(d.getEmail());
        user.setFirstName(d.getFirstName());
        user.setLastName(d.getLastName());
        user.setTopicArn(d.getTopicArn());
        user.setIsHomeOwner(d.isHomeOwner());
        return user;
    }

    /**
     * Converts an AwsDeltaHome into a DeltaHome object
     */
    public static WeakReference<DeltaHome> toDeltaHomeReference(AwsDeltaHome h) {
        // ownerId and homeUuid are left unset. The callers in DynamoMapper set them from the
        // detector or item.
        DeltaHome home = new DeltaHome();
        WeakReference<DeltaHome> homeRef = new WeakReference<DeltaHome>(home) {
            // Keeps the home strongly reachable for as long as this reference is held.
            private final DeltaHome strongHome = home;
        };
        homeRef.get().setImagePath(h.getImagePath());
        homeRef.get().setPrimary(h.isPrimary());
        homeRef.get().setName(h.getName());
        homeRef.get().setSortIndex(h.getIndex());
        homeRef.get().setDeleted(h.isDeleted());
        return homeRef;
    }

    /**
     * Converts an AwsLeakDetector into a LeakDetector object
     */
    public static LeakDetector toLeakDetector(AwsLeakDetector d) {
        // Arguments are positional and many share a type, so they must follow the initFromAws
        // parameter order exactly; a swap still compiles.
        return LeakDetector.initFromAws(d.getName(), d.getAdvertisingName(), d.getImagePath(),
                d.getUseCase(), d.getTempUnit(), d.getSortIndex(), d.getAlarmAndAck(),
                d.getHighTempThreshold(), d.getLowTempThreshold(), d.getIsDeleted(), d.getHardwareRevision(),
                d.getSerialNumber(), d.getManufacturer(), d.getModel(), d.getLastCheckinTime(),
                d.getCheckInInterval(), d.getDeviceId(), d.getHomeId(), d.getTimezoneOffset(),
                d.getConvertedAlarmTimestamp(), d.getBatteryLevel(), d.getWifiSSID());
    }

    /**
     * Converts a LeakDetector into a AwsLeakDetector object. You additionally need to pass in a DeltaUser and DeltaHome
     * object, in order to map those as well to the AwsLeakDetector.
     */
    public static AwsLeakDetector toAwsLeakDetector(LeakDetector d, DeltaUser user, WeakReference<DeltaHome> home) {
        // alarmAndAck, lastCheckinTime, checkInInterval, convertedAlarmTimestamp, batteryLevel,
        // wifiSSID and advertisingName are not written, although toLeakDetector reads them. homeId
        // comes from the home, not from the detector.
        AwsLeakDetector aws = new AwsLeakDetector();
        aws.setHardwareRevision(d.getHardwareRevision());
        aws.setTempUnit(d.getTempUnit());
        aws.setSerialNumber(d.getSerialNumber());
        aws.setModel(d.getModel());
        // useCase is stored as its label, which ApplianceType.fromLabel reads back.
        aws.setUseCase(d.getUseCase().getLabel());
        aws.setDeviceId(d.getDeviceId());
        aws.setHighTempThreshold(d.getHighTempThreshold());
        aws.setManufacturer(d.getManufacturer());
        aws.setHomeId(home.get().gethomeUuid());
        aws.setImagePath(d.getImagePath());
        aws.setLowTempThreshold(d.getLowTempThreshold());
        aws.setName(d.getDeviceName());
        aws.setSortIndex(d.getSortIndex());
        aws.setUserId(user.getUserId());
        // The nested user and home maps are copied in, so an item written from this object carries
        // them for buildHomeListFromListMap to read back.
        aws.setUser(DynamoMapper.userToMap(user));
        aws.setHome(DynamoMapper.homeToMap(home));
        aws.setIsDeleted(d.isDeleted());
        aws.setTimezoneOffset(d.getTimezoneOffset());
        return aws;
    }

    /**
     * Converts an AwsDetectorCheckin into a DetectorCheckin object
     */
    public static DetectorCheckin toDetectorCheckin(AwsDetectorCheckin a) {
        DetectorCheckin c = new DetectorCheckin();
        c.setAlarm(a.getAlarm());
        c.setAlarmTime(a.getAlarmTime());
        c.setBatteryLevel(a.getBatteryLevel());
        // The AWS field "timestamp" maps to checkinTimestamp.
        c.setCheckinTimestamp(a.getTimestamp());
        c.setUserIdDeviceId(a.getUserIdDeviceId());
        c.setMinutes(a.getMinutes());
        c.setPreviousAlarm(a.getPreviousAlarm());
        c.setRssi(a.getRssi());
        c.setTemperature(a.getTemperature());
        c.setFirmwareRevision(a.getFirmwareRevision());
        return c;
    }
}
