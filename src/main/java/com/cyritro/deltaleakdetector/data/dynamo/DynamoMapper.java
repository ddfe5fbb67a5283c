/*
 * Converts between DynamoDB AttributeValue maps and the app's data objects, mostly by reflection
 * over the public fields of the Aws* classes, picking a branch from the simple name of each
 * field's type. On the read path, each item map fills an Aws* object through assignField, and
 * DynamoConverter then turns it into a LeakDetector, DetectorCheckin, DeltaUser or DeltaHome.
 * buildHomeListFromListMap also groups detectors under homes and sets DeltaManager's current user
 * as a side effect. On the write path, detectors, users, homes, plain value maps and timestamps
 * become attribute maps, and attValue/upValue wrap single values. Homes travel as WeakReferences
 * from DynamoConverter.toDeltaHomeReference, which hold a strong field, so get() stays non-null
 * while the reference is held.
 */
package com.cyritro.deltaleakdetector.data.dynamo;

import android.util.Log;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.DetectorCheckin;
import com.cyritro.deltaleakdetector.data.LeakDetector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DynamoMapper {

    /**
     * These names are compared with Class.getSimpleName() of a field's type, so a boxed type and
     * its primitive share a branch. A field declared as Map or List matches, but one declared as
     * HashMap or ArrayList does not.
     */
    private static final String STRING = "String";
    private static final String INTEGER = "Integer";
    private static final String INT = "int";
    private static final String LONG = "long";
    private static final String LONG_BOX = "Long";
    private static final String FLOAT = "float";
    private static final String FLOAT_BOX = "Float";
    private static final String DOUBLE_BOX = "Double";
    private static final String DOUBLE = "double";
    private static final String MAP = "Map";
    private static final String LIST = "List";
    private static final String BOOL = "boolean";
    private static final String BOOLEAN = "Boolean";

    /**
     * Builds one home per item, in item order, with no detectors attached. Each item must contain
     * a "home" map plus "userId" and "homeId" strings, or buildEmptyHome throws.
     */
    public static ArrayList<WeakReference<DeltaHome>> buildEmptyHomeListFromListMap(List<Map<String, AttributeValue>> listMap) throws IllegalAccessException {
        ArrayList<WeakReference<DeltaHome>> list = new ArrayList<>();

        for (int i = 0; i < listMap.size(); i++) {
            WeakReference<DeltaHome> ref = buildEmptyHome(listMap.get(i));
            list.add(ref);
        }

        return list;
    }

    /**
     * Groups the detector items under the homes they name. A home is created the first time its
     * homeId appears. For example, items A and C in home H1 and B in H2 give [H1 holding A and C,
     * H2 holding B]. Items without an embedded user map are skipped entirely.
     */
    public static ArrayList<WeakReference<DeltaHome>> buildHomeListFromListMap(List<Map<String, AttributeValue>> listMap) throws IllegalAccessException {
        ArrayList<WeakReference<DeltaHome>> list = new ArrayList<>();

        boolean primarySet = false;
        int size = listMap.size();
        for (int i = 0; i < size; i++) {
            Map<String, AttributeValue> result = listMap.get(i);
            AwsLeakDetector detector = newAwsDetectorFromMap(result);
            if (detector.getUser() != null) {
                    // Item 0 always replaces the current user. Later items only set it while it is
                    // still null.
                    if (i == 0 || DeltaManager.getInstance().getCurrentUser() == null) {
                        DeltaUser u = userFromDetector(detector);
                        DeltaManager.getInstance().setCurrentUser(u);
                    }

                    // A deleted flag of 1 drops the detector, but its user may still have been
                    // applied above.
                    if (detector.getIsDeleted() != 1) {
                        LeakDetector d = DynamoConverter.toLeakDetector(detector);
                        // Both keys must be present at the top level of the item. A detector
                        // without a home map or a name is converted but never attached to any
                        // home.
                        if (result.containsKey("home") && result.containsKey("name")) {
                            WeakReference<DeltaHome> h = getHome(list, detector);
                            if (!primarySet && h.get().isPrimary() == true) {
                                primarySet = true;
                            }
                            h.get().addDetector(d);
                        }
                    }

            }
        }
        return list;
    }

    /**
     * Produces one checkin per item, in the same order. An empty input gives an empty list.
     */
    public static List<DetectorCheckin> buildCheckinListFromListMap(List<Map<String, AttributeValue>> listMap) throws IllegalAccessException {
        List<DetectorCheckin> checkinList = new ArrayList<>();
        int size = listMap.size();
        for (int i = 0; i < size; i++)
            checkinList.add(DynamoConverter.toDetectorCheckin(newDDBCheckinFromMap(listMap.get(i))));
        return checkinList;
    }

    /**
     * Linear search by homeUuid. Each listed home needs a non-null uuid for the equals call. On a
     * miss, the home is built from the detector's embedded home map and appended, so later
     * detectors with the same homeId find it.
     */
    private static WeakReference<DeltaHome> getHome(ArrayList<WeakReference<DeltaHome>> homeList, AwsLeakDetector detector) throws IllegalAccessException {
        String deviceHomeId = detector.getHomeId();

        WeakReference<DeltaHome> result = null;
        for (WeakReference<DeltaHome> h : homeList) {
            if (h.get().gethomeUuid().equals(deviceHomeId)) {
                result = h;
                break;
            }
        }
        if (result == null || result.get() == null) {
            result = homeFromDetector(detector);
            homeList.add(result);
        }
        return result;
    }

    /**
     * Only attributes whose names match AwsDeltaHome's public fields are copied, and the rest keep
     * their defaults. Owner and uuid come from the item's top-level "userId" and "homeId", not
     * from the nested home map.
     */
    private static WeakReference<DeltaHome> buildEmptyHome(Map<String, AttributeValue> result) throws IllegalAccessException {
        AwsDeltaHome h = new AwsDeltaHome();
        Map<String, AttributeValue> empty = result.get("home").getM();
        Field[] fields = h.getClass().getFields();

        for (Field f : fields) {
            AttributeValue a = empty.get(f.getName());
            if (a != null) {
                assignField(h, f, a);
            }
        }
        String userId = result.get("userId").getS();
        String homeId = result.get("homeId").getS();
        WeakReference<DeltaHome> emptyHome = DynamoConverter.toDeltaHomeReference(h);
        emptyHome.get().setOwnerId(userId);
        emptyHome.get().sethomeUuid(homeId);
        return emptyHome;
    }

    /**
     * Converts an already-filled AwsDeltaHome without setting owner or uuid, unlike
     * buildEmptyHome.
     */
    public static WeakReference<DeltaHome> getEmptyHome(AwsDeltaHome awsHome) {
        return DynamoConverter.toDeltaHomeReference(awsHome);
    }

    public static LeakDetector newDetectorFromMap(Map<String, AttributeValue> result) throws IllegalAccessException {
        AwsLeakDetector d = newAwsDetectorFromMap(result);
        LeakDetector detector = DynamoConverter.toLeakDetector(d);
        return detector;
    }

    /**
     * Attribute names must equal public field names exactly. Unmatched attributes are ignored, and
     * fields without an attribute keep their defaults. getFields also includes inherited public
     * fields.
     */
    public static AwsLeakDetector newAwsDetectorFromMap(Map<String, AttributeValue> result) throws IllegalAccessException {
        AwsLeakDetector d = new AwsLeakDetector();
        Field[] fields = d.getClass().getFields();

        for (Field f : fields) {
            AttributeValue a = result.get(f.getName());
            if (a != null) {
                assignField(d, f, a);
            }
        }

        return d;
    }

    /**
     * Dispatches on the runtime type of each value. Null values and any other type, such as nested
     * maps or lists, are logged and left out, so the result can hold fewer entries than the input.
     */
    public static Map<String, AttributeValue> toAwsUpdateMap(Map<String, Object> objMap) {
        Map<String, AttributeValue> attmap = new HashMap<>(objMap.size());
        Set<String> keySet = objMap.keySet();
        for (String key : keySet) {
            Object obj = objMap.get(key);
            if (obj instanceof String) {
                String val = (String) obj;
                attmap.put(key, attValue(val));
            } else if (obj instanceof Integer) {
                int val = (Integer) obj;
                attmap.put(key, attValue(val));
            } else if (obj instanceof Long) {
                long val = (Long) obj;
                attmap.put(key, attValue(val));
            } else if (obj instanceof Double) {
                double val = (Double) obj;
                attmap.put(key, attValue(val));
            } else if (obj instanceof Float) {
                float val = (Float) obj;
                attmap.put(key, attValue(val));
            } else if (obj instanceof Boolean) {
                boolean val = (Boolean) obj;
                attmap.put(key, attValue(val));
            } else {
                Log.e("toAwsUpdateMap", "Unknown type found! Val: " + obj);
            }
        }
        return attmap;
    }

    /**
     * Every public field becomes an entry keyed by its name. A field whose type getAttValFromField
     * does not handle is stored with a null value rather than skipped.
     */
    public static Map<String, AttributeValue> awsDetectorToPutMap(AwsLeakDetector d) throws IllegalAccessException {
        Map<String, AttributeValue> maps = new HashMap<>();

        Field[] fields = d.getClass().getFields();

        for (Field f : fields) {

            maps.put(f.getName(), getAttValFromField(d, f));
        }
        return maps;
    }

    /**
     * Same reflective fill as newAwsDetectorFromMap, applied to a checkin item.
     */
    public static AwsDetectorCheckin newDDBCheckinFromMap(Map<String, AttributeValue> result) throws IllegalAccessException {
        AwsDetectorCheckin d = new AwsDetectorCheckin();
        Field[] fields = d.getClass().getFields();

        for (Field f : fields) {
            AttributeValue a = result.get(f.getName());
            if (a != null) {
                assignField(d, f, a);
            }
        }

        return d;
    }

    /**
     * Reads the field through the primitive getter matching its type name. String, List and Map
     * fields are read as objects and cast.
     */
    private static AttributeValue getAttValFromField(AwsLeakDetector d, Field f) throws IllegalAccessException {
        AttributeValue a = null;
        Class<?> type = f.getType();
        switch (type.getSimpleName()) {
            case BOOLEAN:
            case BOOL:
                a = attValue(f.getBoolean(d));
                break;
            case INTEGER:
            case INT:
                a = attValue(f.getInt(d));
                break;
            case FLOAT_BOX:
            case FLOAT:
                a = attValue(f.getFloat(d));
                break;
            case DOUBLE_BOX:
            case DOUBLE:
                a = attValue(f.getDouble(d));
                break;
            case STRING:
                a = attValue((String) f.get(d));
                break;
            case LIST:
                a = attValue((List<AttributeValue>) f.get(d));
                break;
            case MAP:
                a = attValue((Map<String, AttributeValue>) f.get(d));
                break;
            case LONG:
            case LONG_BOX:
                a = attValue(f.getLong(d));
                break;
            default:
                break;
        }
        return a;
    }

    /**
     * Only the four profile attributes are written. userId and the home-owner flag are not
     * included; on read, userFromDetector takes userId from the detector instead.
     */
    public static Map<String, AttributeValue> userToMap(DeltaUser user) {
        Map<String, AttributeValue> map = new HashMap<>(4);
        map.put("email", attValue(user.getEmail()));
        map.put("firstName", attValue(user.getFirstName()));
        map.put("lastName", attValue(user.getLastName()));
        map.put("topicArn", attValue(user.getTopicArn()));
        return map;
    }

    /**
     * Builds the same four entries as userToMap.
     */
    public static Map<String, AttributeValue> userToUpdateMap(DeltaUser user) {
        Map<String, AttributeValue> user2 = new HashMap<>(4);
        user2.put("email", attValue(user.getEmail()));
        user2.put("firstName", attValue(user.getFirstName()));
        user2.put("lastName", attValue(user.getLastName()));
        user2.put("topicArn", attValue(user.getTopicArn()));
        return user2;
    }

    /**
     * Returns null when the detector carries no user map. The user fields come from that nested
     * map, and userId from the detector's top-level attribute.
     */
    public static DeltaUser userFromDetector(AwsLeakDetector detector) throws IllegalAccessException {

        AwsDeltaUser u = new AwsDeltaUser();
        Map<String, AttributeValue> userMap = detector.getUser();
        if (userMap == null) return null;
        Field[] fields = u.getClass().getFields();

        for (Field f : fields) {
            AttributeValue a = userMap.get(f.getName());
            if (a != null) {
                assignField(u, f, a);
            }
        }

        DeltaUser deltaUser = DynamoConverter.toDeltaUser(u);
        deltaUser.setUserId(detector.getUserId());
        return deltaUser;
    }

    /**
     * Keys become decimal strings and values become numbers, e.g. {3: 1500L} gives {"3": N
     * "1500"}. A null value would fail when unboxed to long for attValue.
     */
    public static Map<String, AttributeValue> timestampToMap(HashMap<Integer, Long> timestamps) {
        Map<String, AttributeValue> map = new HashMap<>(5);
        Set<Integer> keys = timestamps.keySet();
        for (Integer i : keys) {
            map.put(i + "", attValue(timestamps.get(i)));
        }
        return map;
    }

    /**
     * The home's uuid and owner are not written. homeFromDetector restores them from the
     * detector's homeId and userId.
     */
    public static Map<String, AttributeValue> homeToMap(WeakReference<DeltaHome> homeRef) {
        Map<String, AttributeValue> homeMap = new HashMap<>(4);
        homeMap.put("name", attValue(homeRef.get().getName()));
        homeMap.put("imagePath", attValue(homeRef.get().getImagePath()));
        homeMap.put("index", attValue(homeRef.get().getSortIndex()));
        homeMap.put("isPrimary", attValue(homeRef.get().isPrimary()));
        homeMap.put("deleted", attValue(homeRef.get().isDeleted()));
        return homeMap;
    }

    /**
     * The detector must carry a home map, since map.get is called on it directly.
     */
    public static WeakReference<DeltaHome> homeFromDetector(AwsLeakDetector detector) throws IllegalAccessException {
        AwsDeltaHome h = new AwsDeltaHome();
        Map<String, AttributeValue> map = detector.getHome();
        Field[] fields = h.getClass().getFields();
        for (Field f : fields) {
            AttributeValue a = map.get(f.getName());
            if (a != null) {
                assignField(h, f, a);
            }
        }

        WeakReference <DeltaHome> home = DynamoConverter.toDeltaHomeReference(h);
        home.get().setOwnerId(detector.getUserId());
        home.get().sethomeUuid(detector.getHomeId());
        return home;
    }

    /**
     * Numeric values are parsed from the N string, so "1.5" into an int field throws
     * NumberFormatException. Any field type outside the listed names throws RuntimeException, but
     * only when a matching attribute exists, because callers skip absent ones.
     */
    public static void assignField(Object obj, Field field, AttributeValue a) throws IllegalAccessException {
        Class<?> fType = field.getType();
        String type = fType.getSimpleName();
        switch (type) {
            case INTEGER:
            case INT:
                field.setInt(obj, Integer.parseInt(a.getN()));
                break;
            case LONG:
            case LONG_BOX:
                field.setLong(obj, Long.parseLong(a.getN()));
                break;
            case FLOAT_BOX:
            case FLOAT:
                field.setFloat(obj, Float.parseFloat(a.getN()));
                break;
            case DOUBLE_BOX:
            case DOUBLE:
                field.setDouble(obj, Double.parseDouble(a.getN()));
                break;
            case STRING:
                field.set(obj, a.getS());
                break;
            case MAP:
                field.set(obj, a.getM());
                break;
            case LIST:
                field.set(obj, a.getL());
                break;
            case BOOLEAN:
            case BOOL:
                // getBOOL returns a Boolean, which reflection unboxes for a primitive boolean
                // field.
                field.set(obj, a.getBOOL());
                break;
            default:
                throw new RuntimeException("Unknown value type!");
        }
    }

    public static AttributeValue attValue(String value) {
        return new AttributeValue().withS(value);
    }

    /**
     * The PUT action makes an UpdateItem replace the attribute with this value. Every upValue
     * overload follows this pattern.
     */
    public static AttributeValueUpdate upValue(String value) {
        return new AttributeValueUpdate().withValue(attValue(value)).withAction("PUT");
    }

    /**
     * Numbers are sent as their String.valueOf text. For example, 2.5f becomes N "2.5" and 7L
     * becomes N "7".
     */
    public static AttributeValue attValue(int value) {
        return new AttributeValue().withN(String.valueOf(value));
    }

    public static AttributeValueUpdate upValue(int value) {
        return new AttributeValueUpdate().withValue(attValue(value)).withAction("PUT");
    }

    public static AttributeValue attValue(long value) {
        return new AttributeValue().withN(String.valueOf(value));
    }

    public static AttributeValueUpdate upValue(long value) {
        return new AttributeValueUpdate().withValue(attValue(value)).withAction("PUT");
    }

    public static AttributeValue attValue(double value) {
        return new AttributeValue().withN(String.valueOf(value));
    }

    public static AttributeValueUpdate upValue(double value) {
        return new AttributeValueUpdate().withValue(attValue(value)).withAction("PUT");
    }

    public static AttributeValue attValue(float value) {
        return new AttributeValue().withN(String.valueOf(value));
    }

    public static AttributeValueUpdate upValue(float value) {
        return new AttributeValueUpdate().withValue(attValue(value)).withAction("PUT");
    }

    public static AttributeValue attValue(boolean value) {
        return new AttributeValue().withBOOL(value);
    }

    public static AttributeValueUpdate upValue(boolean value) {
        return new AttributeValueUpdate().withValue(attValue(value)).withAction("PUT");
    }

    public static AttributeValue attValue(List<AttributeValue> value) {
        return new AttributeValue().withL(value);
    }

    public static AttributeValueUpdate upValue(List<AttributeValue> value) {
        return new AttributeValueUpdate().withValue(attValue(value)).withAction("PUT");
    }

    public static AttributeValue attValue(Map<String, AttributeValue> value) {
        return new AttributeValue().withM(value);
    }

    public static AttributeValueUpdate upValue(Map<String, AttributeValue> value) {
        return new AttributeValueUpdate().withValue(attValue(value)).withAction("PUT");
    }
}
