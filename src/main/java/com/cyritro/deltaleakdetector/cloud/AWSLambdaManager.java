/*
 * Calls four named AWS Lambda functions and hands back their replies as Gson values. The
 * constructor builds one invoker factory from the app context, region and Cognito credentials.
 * Each public method fills a private payload object, builds a proxy for the matching annotated
 * interface, invokes it and wraps the outcome in its own result holder. Invocation failures are
 * caught and stored in the holder's error field instead of being thrown, so callers check error
 * before reading response.
 */
package com.cyritro.deltaleakdetector.cloud;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class AWSLambdaManager {
    /**
     * Set once in the constructor and shared by all four calls; every call builds a fresh proxy
     * from it.
     */
    private LambdaInvokerFactory lambdaFactory;

    /**
     * Reply of DLD_DeviceSetup parsed as a JSON object; error is left null unless the invocation
     * threw.
     */
    public static class DeviceSetupResult {
        public JsonObject response;
        public Exception error;
    }

    public static class CreateTopicResult {
        public JsonObject response;
        public Exception error;
    }

    /**
     * The config and acknowledgment functions reply with a single JSON primitive, not an object.
     */
    public static class ConfigUpdateResult {
        public JsonPrimitive response;
        public Exception error;
    }

    public static class AckAlarmResult {
        public JsonPrimitive response;
        public Exception error;
    }

    public AWSLambdaManager(Context appContext, Regions region, CognitoCachingCredentialsProvider credentialProvider) {
        lambdaFactory = new LambdaInvokerFactory(appContext, region, credentialProvider);
    }

    public DeviceSetupResult deviceSetup(String certArn, String deviceId, String userId, String cert) {
        DeviceInfo devInfo = new DeviceInfo();

        // An empty ARN is sent as null rather than as an empty string. certArn must not be null:
        // equals runs before the try block, so a NullPointerException would escape instead of
        // landing in result.error.
        devInfo.certArn = certArn.equals("") ? null : certArn;
        devInfo.deviceId = deviceId;
        devInfo.cognitoId = userId;
        devInfo.cert = cert;

        DeviceSetupLambda lambda = lambdaFactory.build(DeviceSetupLambda.class);
        DeviceSetupResult result = new DeviceSetupResult();

        // Any exception from the proxy, including network or function errors, is captured here, so
        // the method returns normally with response left null.
        try {
            result.response = lambda.setupDevice(devInfo);
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    public CreateTopicResult createTopic(String userId) {
        TopicInfo topicInfo = new TopicInfo();

        topicInfo.userId = userId;

        CreateTopicLambda lambda = lambdaFactory.build(CreateTopicLambda.class);
        CreateTopicResult result = new CreateTopicResult();

        try {
            result.response = lambda.createTopic(topicInfo);
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    /**
     * Each ack flag is passed through unchanged as an int; the method does not check its range.
     */
    public AckAlarmResult acknowledgeAlarm(String userId, String deviceId,
                                 int ackLeak,
                                 int ackTempHigh, int ackTempLow,
                                 int ackBattery, int ackMissedCheckin) {

        AckAlarmInfo info = new AckAlarmInfo();

        info.userId = userId;
        info.deviceId = deviceId;
        // The snake_case field names become the JSON keys of the payload, so renaming a field
        // changes what the function receives.
        info.alarm_ack_leak = ackLeak;
        info.alarm_ack_temp_high = ackTempHigh;
        info.alarm_ack_temp_low = ackTempLow;
        info.alarm_ack_battery = ackBattery;
        info.alarm_ack_missed_checkin = ackMissedCheckin;

        AckAlarmLambda lambda = lambdaFactory.build(AckAlarmLambda.class);
        AckAlarmResult result = new AckAlarmResult();

        try {
            result.response = lambda.acknowledge(info);
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    public ConfigUpdateResult updateConfig(String userId, String deviceId,
                                           int newCheckInFrequency,
                                           int newLowTempThreshold, int newHighTempThreshold,
                                           String nameLabel) {
        ConfigUpdateInfo info = new ConfigUpdateInfo();

        info.userId = userId;
        info.deviceId = deviceId;

        // The caller's check-in frequency is sent under the check_in_interval key.
        info.check_in_interval = newCheckInFrequency;

        info.low_temp_threshold = newLowTempThreshold;
        info.high_temp_threshold = newHighTempThreshold;
        info.name = nameLabel;

        // The proxy method name is local; only the functionName in the annotation selects the
        // remote function.
        ConfigUpdateLambda lambda = lambdaFactory.build(ConfigUpdateLambda.class);
        ConfigUpdateResult result = new ConfigUpdateResult();

        try {
            result.response = lambda.updateConfig(info);
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    public interface DeviceSetupLambda {
        /**
         * The function name must match the deployed function exactly, or every setup call fails
         * into result.error.
         */
        @LambdaFunction(functionName="DLD_DeviceSetup")  // Matching declared Lambda name
        JsonObject setupDevice(DeviceInfo deviceInfo);
    }

    public interface CreateTopicLambda {
        @LambdaFunction(functionName="DLD_CreateTopic")  // Matching declared Lambda name
        JsonObject createTopic(TopicInfo topicInfo);
    }

    public interface AckAlarmLambda {
        @LambdaFunction(functionName="DLD_Acknowledgment")  // Matching declared Lambda name
        JsonPrimitive acknowledge(AckAlarmInfo ackAlarmInfo);
    }

    public interface ConfigUpdateLambda {
        @LambdaFunction(functionName="DLD_ConfigUpdated")  // Matching declared Lambda name
        JsonPrimitive updateConfig(ConfigUpdateInfo configUpdateInfo);
    }

    /**
     * Private payload shapes whose public field names are written as the request's JSON keys.
     */
    private class DeviceInfo {
        public String certArn;
        public String deviceId;
        public String cognitoId;
        public String cert;
    }

    private class TopicInfo {
        public String userId;
    }

    private class AckAlarmInfo {
        public String userId;
        public String deviceId;
        public int alarm_ack_leak;
        public int alarm_ack_temp_high;
        public int alarm_ack_temp_low;
        public int alarm_ack_battery;
        public int alarm_ack_missed_checkin;
    }

    private class ConfigUpdateInfo {
        public String userId;
        public String deviceId;
        public int check_in_interval;
        public int low_temp_threshold;
        public int high_temp_threshold;
        public String name;
    }
}
