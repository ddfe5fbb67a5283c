package com.cyritro.deltaleakdetector.cloud;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.DetectorCheckin;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.data.dynamo.AwsLeakDetector;
import com.cyritro.deltaleakdetector.data.dynamo.DynamoConverter;
import com.cyritro.deltaleakdetector.data.dynamo.DynamoMapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every operation calls DynamoDB synchronously and lets client exceptions propagate.
 * DLDLeakDetector is keyed by userId and deviceId, DLDUserSettings by userId and homeId, and
 * DLDCheckIn by userIdDeviceId and timestamp.
 */
public class DynamoDataStore {
    private AmazonDynamoDBClient dynamoClient;

    public DynamoDataStore(CognitoCachingCredentialsProvider credentials) {
        dynamoClient = new AmazonDynamoDBClient(credentials);
    }

    // Builds a "SET #_field = :fieldVal, ..." update expression from the given fields
    private void applyUpdateExpression(UpdateItemRequest itemRequest,
                                      Map<String, AttributeValue> updateData) {

        // Example: keys home and user give "SET #_home = :homeVal, #_user = :userVal", with #_home
        // mapped to home and :homeVal to its value. Key order follows the map and does not matter
        // for SET.
        List<String> fields = new ArrayList<>(updateData.keySet());
        Map<String, AttributeValue> eav = new HashMap<>(updateData.size());
        Map<String, String> ean = new HashMap<>(updateData.size());

        StringBuilder currentExp = new StringBuilder();
        currentExp.append("SET ");

        // An empty map leaves just "SET ", so callers pass at least one field.
        for (int i = 0; i < fields.size(); i++) {
            String fname = fields.get(i);
            // Name placeholders keep field names that are reserved words out of the expression
            // text.
            String annameVal = "#_" + fname;
            ean.put(annameVal, fname);

            if (i > 0) {
                currentExp.append(", ");
            }

            String eavName = ":" + fname + "Val";
            currentExp.append(annameVal)
                    .append(" = ")
                    .append(eavName);

            eav.put(eavName, updateData.get(fname));
        }

        String updexp = currentExp.toString();
        itemRequest.setUpdateExpression(updexp);
        itemRequest.withExpressionAttributeNames(ean);
        itemRequest.withExpressionAttributeValues(eav);
    }

    //////////// Higher level of abstraction operations...

    void refreshUserHomes(String userId) throws IllegalAccessException {
        Map<String,AttributeValue> eav = new HashMap<>();
        eav.put(":userIdVal", DynamoMapper.attValue(userId));

        // Load all the detectors, pull out the Home information from the detector
        // records, making a list of homes...
        QueryRequest queryRequestDLD = new QueryRequest("DLDLeakDetector")
                .withKeyConditionExpression("userId = :userIdVal")
                .withExpressionAttributeValues(eav);

        QueryResult resultDLD = dynamoClient.query(queryRequestDLD);
        List<Map<String, AttributeValue>> itemsDLD = resultDLD.getItems();
        // Detector-derived homes are loaded first, then settings-table homes are added to the
        // registry.
        ArrayList<WeakReference<DeltaHome>> homesFromDetectors =
                DynamoMapper.buildHomeListFromListMap(itemsDLD);

        // Load the homes built from the detectors into the registry.
        DeltaHomeRegistry.getInstance().loadHomes(homesFromDetectors);

        // Now also take a query against our user-settings table for the same user.
        QueryRequest queryRequestDus = new QueryRequest("DLDUserSettings")
                .withKeyConditionExpression("userId = :userIdVal")
                .withExpressionAttributeValues(eav);

        QueryResult resultDus = dynamoClient.query(queryRequestDus);
        List<Map<String, AttributeValue>> itemsDus = resultDus.getItems();
        // NOTE: We are only loading the top-level home objects here.
        ArrayList<WeakReference<DeltaHome>> homesFromUserSettings =
                DynamoMapper.buildEmptyHomeListFromListMap(itemsDus);

        // Add these to the registry.
        DeltaHomeRegistry.getInstance().addHomes(homesFromUserSettings);

        // If there are any objects in the detectors home list that are NOT in the home settings
        // list then we will want to update Dynamo for these homes.
        for (WeakReference<DeltaHome> thisDetectorHome : homesFromDetectors) {
            boolean found = false;
            for (WeakReference<DeltaHome> thisSettingsHome : homesFromUserSettings) {
                // Matching relies on DeltaHome.equals, and both referents must still be live here.
                if (thisDetectorHome.get().equals(thisSettingsHome.get())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                saveHome(DeltaManager.getInstance().getCurrentUser(), thisDetectorHome);
            }
        }
    }


    /**
     * Runs the same two queries as refreshUserHomes, but the lists are combined by
     * DeltaHomeRegistry.mergeHomes before loading, and nothing is written back.
     */
    void mergeHomes(String userId) throws IllegalAccessException {
        Map<String,AttributeValue> eav = new HashMap<>();
        eav.put(":userIdVal", DynamoMapper.attValue(userId));

        // Load all the detectors, pull out the Home information from the detector
        // records, making a list of homes...
        QueryRequest queryRequest = new QueryRequest("DLDLeakDetector")
                .withKeyConditionExpression("userId = :userIdVal")
                .withExpressionAttributeValues(eav);

        QueryResult result = dynamoClient.query(queryRequest);
        List<Map<String, AttributeValue>> items = result.getItems();
        ArrayList<WeakReference<DeltaHome>> homesFromDetectors =
                DynamoMapper.buildHomeListFromListMap(items);

        // Now also take a query against our user-settings table for the same user.
        QueryRequest settingsQuery = new QueryRequest("DLDUserSettings")
                .withKeyConditionExpression("userId = :userIdVal")
                .withExpressionAttributeValues(eav);

        QueryResult settingsResult = dynamoClient.query(settingsQuery);
        List<Map<String, AttributeValue>> settingsItems = settingsResult.getItems();
        // NOTE: We are only loading the top-level home objects here.
        ArrayList<WeakReference<DeltaHome>> homesFromUserSettings =
                DynamoMapper.buildEmptyHomeListFromListMap(settingsItems);

        // Merge the settings homes with the detector homes and load the result.
        DeltaHomeRegistry.getInstance().loadHomes(new ArrayList<>(
                DeltaHomeRegistry.mergeHomes(homesFromUserSettings, homesFromDetectors)));
    }


    // This requires a "userId = XXX" hash key condition...
    List<Map<String, AttributeValue>> queryDetectorItems(String userId) {
        Map<String,AttributeValue> eav = new HashMap<>();
        eav.put(":userIdVal", DynamoMapper.attValue(userId));

        QueryRequest queryRequestDLD = new QueryRequest("DLDLeakDetector")
                .withKeyConditionExpression("userId = :userIdVal")
                .withExpressionAttributeValues(eav);

        QueryResult resultDLD = dynamoClient.query(queryRequestDLD);
        List<Map<String, AttributeValue>> itemsDLD = resultDLD.getItems();

        return itemsDLD;
    }

    List<Map<String, AttributeValue>> queryUserSettingsItems(String userId) {
        Map<String,AttributeValue> eav = new HashMap<>();
        eav.put(":userIdVal", DynamoMapper.attValue(userId));

        QueryRequest queryRequestDLD = new QueryRequest("DLDUserSettings")
                .withKeyConditionExpression("userId = :userIdVal")
                .withExpressionAttributeValues(eav);

        QueryResult resultDLD = dynamoClient.query(queryRequestDLD);
        List<Map<String, AttributeValue>> itemsDLD = resultDLD.getItems();

        return itemsDLD;
    }

    LeakDetector findDetector(String userId, String deviceId) throws IllegalAccessException {

        Map<String,AttributeValue> eav = new HashMap<>(2);
        eav.put(":userIdVal", DynamoMapper.attValue(userId));
        eav.put(":deviceIdVal", DynamoMapper.attValue(deviceId));

        QueryRequest queryRequest = new QueryRequest("DLDLeakDetector")
                .withScanIndexForward(false)
                .withKeyConditionExpression("userId = :userIdVal and deviceId = :deviceIdVal")
                .withExpressionAttributeValues(eav);

        // userId and deviceId form the full key of DLDLeakDetector, so at most one item matches;
        // null is returned when none does.
        QueryResult result = dynamoClient.query(queryRequest);
        List<Map<String, AttributeValue>> items = result.getItems();
        if (items.size() > 0) {
            LeakDetector newDetector = DynamoMapper.newDetectorFromMap(items.get(0));
            return newDetector;
        } else
            return null;
    }

    void saveHome(DeltaUser currentUser, WeakReference<DeltaHome> wrHome) {
        // Writes only the home settings, not the detectors
        writeHomeSettings(currentUser, wrHome);
    }

    /**
     * Detector rows embed their own copy of the home map, so changes to a home's details reach
     * them only through this method.
     */
    void saveHomeAndDetectors(DeltaUser currentUser, WeakReference<DeltaHome> wrHome) {
        writeHomeSettings(currentUser, wrHome);
        updateDetectorHomes(currentUser, wrHome);
    }

    private void writeHomeSettings(DeltaUser currentUser, WeakReference<DeltaHome> wrHome) {
        Map<String, AttributeValue> newHome = DynamoMapper.homeToMap(wrHome);

        // Build the fields we will want to update... The user details and the home details
        Map<String, AttributeValue> updateData = new HashMap<>();
        updateData.put("home", DynamoMapper.attValue(newHome));
        // Include the user as well
        Map<String, AttributeValue> newUser = DynamoMapper.userToMap(currentUser);
        updateData.put("user", DynamoMapper.attValue(newUser));

        // Build the update item request object...
        UpdateItemRequest appIDRequest = new UpdateItemRequest();
        // UpdateItem creates the row when none exists for this userId and homeId, so this also
        // serves as the first save of a home. The referent of wrHome must still be live.
        appIDRequest.addKeyEntry("userId", DynamoMapper.attValue(currentUser.getUserId()));
        appIDRequest.addKeyEntry("homeId", DynamoMapper.attValue(wrHome.get().gethomeUuid()));
        // Now apply all the update logic from our updateData stringmap
        applyUpdateExpression(appIDRequest, updateData);
        // Finally set the table name
        appIDRequest.setTableName("DLDUserSettings");
        // Everything's setup, go for launch...
        dynamoClient.updateItem(appIDRequest);
    }

    private void updateDetectorHomes(DeltaUser currentUser, WeakReference<DeltaHome> wrHome) {
        // The detector records only get the home details
        Map<String, AttributeValue> updateData = new HashMap<>();
        // Only the home attribute is set on detector rows; their user attribute is left as it is.
        updateData.put("home", DynamoMapper.attValue(DynamoMapper.homeToMap(wrHome)));

        // Update each detector of the home.
        List<LeakDetector> theseDetectors = wrHome.get().getDetectors();
        for (LeakDetector thisDetector : theseDetectors) {
            updateDetectorItem(currentUser.getUserId(), wrHome.get().gethomeUuid(), thisDetector.getDeviceId(), updateData);
        }
    }

    void removeHome(DeltaUser currentUser, WeakReference<DeltaHome> wrHomeToDelete) {
        // Remove the main home record
        HashMap<String, AttributeValue> key= new HashMap<>();
        key.put("userId", DynamoMapper.attValue(currentUser.getUserId()));
        key.put("homeId", DynamoMapper.attValue(wrHomeToDelete.get().gethomeUuid()));
        DeleteItemRequest delItemRequest = new DeleteItemRequest("DLDUserSettings", key);
        // The settings row is deleted first; the in-memory home keeps its sort index, which is
        // read below.
        dynamoClient.deleteItem(delItemRequest);

        // Adjust sort indexes and persist other homes based on their order
        int oldHomeIndex = wrHomeToDelete.get().getSortIndex();

        // Example: deleting the primary home at index 1 moves homes 2 and 3 to 1 and 2, and the
        // one formerly at 2 becomes primary. Homes with a lower index, and the deleted home
        // itself, are not rewritten.
        Iterator<WeakReference<DeltaHome>> iterator = DeltaHomeRegistry.getInstance().getHomeReferences();
        while (iterator.hasNext()) {
            WeakReference<DeltaHome> wrHOther = iterator.next();
            // Did the other home occur after the home we changed?
            if (wrHOther.get().getSortIndex() > oldHomeIndex) {
                // We will need to resave this home after changing its sort order Was the old home
                // the primary home and the new home in the list currently has the "next" ordinal
                // to be primary?
                if (wrHomeToDelete.get().isPrimary() &&
                        (wrHOther.get().getSortIndex() == wrHomeToDelete.get().getSortIndex() + 1)) {
                    // Make the other new primary and allow it to persist as primary in the
                    // saveHomeAndDetectors method below...
                    wrHOther.get().setPrimary(true);
                }
                // Actually decrement this index
                wrHOther.get().setSortIndex(wrHOther.get().getSortIndex() - 1);
                // Each shifted home is saved with its detectors so their embedded home copies
                // match the new index and primary flag.
                saveHomeAndDetectors(currentUser, wrHOther);
            }
        }
    }

    /**
     * This overwrites the user attribute on every detector and settings row of the user with the
     * current user map; no row is deleted.
     */
    void removeUser(DeltaUser currentUser) {
        List<Map<String, AttributeValue>> detectors = queryDetectorItems(currentUser.getUserId());

        final HashMap<String, AttributeValue> updateData = new HashMap<>();
        updateData.put("user", DynamoMapper.attValue(DynamoMapper.userToMap(currentUser)));

        // Update the user on all detector records
        for (Map<String, AttributeValue> thisItem : detectors) {
            // Every returned item must carry homeId and deviceId as string attributes.
            updateDetectorItem(currentUser.getUserId(), thisItem.get("homeId").getS(), thisItem.get("deviceId").getS(), updateData);
        }

        List<Map<String, AttributeValue>> homeSettings = queryUserSettingsItems(currentUser.getUserId());

        // Update the user metadata
        for (Map<String, AttributeValue> thisItem : homeSettings) {
            updateHomeSetting(currentUser.getUserId(), thisItem.get("homeId").getS(), updateData);
        }
    }

    private void updateHomeSetting(String userId, String homeId,
                                   Map<String, AttributeValue> updateData) {
        UpdateItemRequest appIDRequest = new UpdateItemRequest();
        appIDRequest.addKeyEntry("userId", DynamoMapper.attValue(userId));
        appIDRequest.addKeyEntry("homeId", DynamoMapper.attValue(homeId));
        applyUpdateExpression(appIDRequest, updateData);
        appIDRequest.setTableName("DLDUserSettings");
        dynamoClient.updateItem(appIDRequest);
    }

    void updateDetectorSetting(DeltaUser currentUser, WeakReference<DeltaHome> wrHome,
                               String deviceId, Map<String, AttributeValue> updateData) {
        updateDetectorItem(currentUser.getUserId(), wrHome.get().gethomeUuid(), deviceId, updateData);
    }

    private void updateDetectorItem(String userId, String homeId,
                                    String deviceId,
                                    Map<String, AttributeValue> updateData) {
        UpdateItemRequest appIDRequest = new UpdateItemRequest();
        // Detector rows are addressed by userId and deviceId only; homeId is not part of their
        // key.
        appIDRequest.addKeyEntry("userId", DynamoMapper.attValue(userId));
        appIDRequest.addKeyEntry("deviceId", DynamoMapper.attValue(deviceId));
        applyUpdateExpression(appIDRequest, updateData);
        appIDRequest.setTableName("DLDLeakDetector");
        dynamoClient.updateItem(appIDRequest);
    }

    void putDetector(DeltaUser currentUser, WeakReference<DeltaHome> wrHome, LeakDetector ld) throws IllegalAccessException {
        // PutItem replaces the whole detector row, unlike the update methods, which touch only the
        // listed attributes.
        AwsLeakDetector ald = DynamoConverter.toAwsLeakDetector(ld, currentUser, wrHome);
        PutItemRequest putItemRequest = new PutItemRequest();
        putItemRequest.setTableName("DLDLeakDetector");
        putItemRequest.setItem(DynamoMapper.awsDetectorToPutMap(ald));

        // Everything's setup, go for launch...
        dynamoClient.putItem(putItemRequest);
    }

    // Loads the check-ins of the last 14 days from the DLDCheckIn table.
    List<DetectorCheckin> loadCheckins(String userId, String deviceId)
            throws IllegalAccessException {

        long timeNowMillis = System.currentTimeMillis();
        // 14 × 24 × 3600 × 1000 = 1,209,600,000 ms, which still fits in an int before it is
        // widened to long.
        long QRY_RANGE_MILLIS = 14 *  24 * 3600 * 1000;
        long timeMillis = timeNowMillis - QRY_RANGE_MILLIS;

        Map<String,AttributeValue> eav = new HashMap<>();
        // The partition key joins both ids with an underscore; "u1" and "d7" give "u1_d7".
        eav.put(":userIdDeviceId", DynamoMapper.attValue(userId + "_" + deviceId));
        eav.put(":timeVal", DynamoMapper.attValue(timeMillis));

        // timestamp is a reserved word, so it goes through an attribute name
        Map<String,String> ean = new HashMap<>();
        ean.put("#t", "timestamp");

        QueryRequest queryRequest = new QueryRequest("DLDCheckIn")
                .withKeyConditionExpression("userIdDeviceId = :userIdDeviceId AND #t >= :timeVal")
                .withExpressionAttributeNames(ean)
                .withExpressionAttributeValues(eav);
        // At most the 200 newest check-ins in the window are returned; older ones past that are
        // not read.
        queryRequest.setLimit(200);
        queryRequest.setScanIndexForward(false);   // newest to oldest

        QueryResult result = dynamoClient.query(queryRequest);
        List<Map<String, AttributeValue>> items = result.getItems();

        return DynamoMapper.buildCheckinListFromListMap(items);
    }

    void markDetectorDeleted(String userId, String deviceId) {
        UpdateItemRequest appIDRequest = new UpdateItemRequest();
        appIDRequest.addKeyEntry("userId", DynamoMapper.attValue(userId));
        appIDRequest.addKeyEntry("deviceId", DynamoMapper.attValue(deviceId));
        // This uses the AttributeUpdates form rather than applyUpdateExpression, because DynamoDB
        // rejects a request that mixes the two. The row stays in place with isDeleted set to 1.
        appIDRequest.addAttributeUpdatesEntry("isDeleted", DynamoMapper.upValue(1));
        appIDRequest.setTableName("DLDLeakDetector");
        dynamoClient.updateItem(appIDRequest);
    }
}
