package com.cyritro.standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stands in for the app's AWS Lambda functions, working on the same DynamoDB tables (dynalite),
 * shadows and topics the app reads:
 * DLD_DeviceSetup registers a detector's things (NAME, NAME-ack, NAME-cfg) and answers the IoT
 * endpoint and the certificate ARN; DLD_CreateTopic makes the user's SNS topic; DLD_ConfigUpdated
 * writes a detector's check-in interval, temperature thresholds and name to its DLDLeakDetector
 * row and its -cfg shadow; DLD_Acknowledgment sets the acknowledged bits of the row's alarmAndAck
 * and the -ack shadow.
 */
final class LambdaFunctions {
    /** Acknowledgement keys and their bits in alarmAndAck (alarm bits 0-4, their acks 5-9). */
    private static final String[] ACKS = {"alarm_ack_leak", "alarm_ack_temp_high", "alarm_ack_temp_low",
            "alarm_ack_battery", "alarm_ack_missed_checkin"};

    private final Dynamo dynamo;
    private final IotService iot;
    private final SnsService sns;
    private final StandInLog log;

    /** The function itself failed (Lambda's "Unhandled" function error). */
    static final class FunctionError extends RuntimeException {
        FunctionError(String message) {
            super(message);
        }
    }

    LambdaFunctions(Dynamo dynamo, IotService iot, SnsService sns, StandInLog log) {
        this.dynamo = dynamo;
        this.iot = iot;
        this.sns = sns;
        this.log = log;
    }

    JsonElement invoke(String function, JsonObject in) {
        log.line("lambda: " + function + " " + in);
        switch (function) {
            case "DLD_DeviceSetup": return deviceSetup(in);
            case "DLD_CreateTopic": return createTopic(in);
            case "DLD_ConfigUpdated": return configUpdated(in);
            case "DLD_Acknowledgment": return acknowledgment(in);
            default: throw new Fault(404, "ResourceNotFoundException", "Function not found: " + function);
        }
    }

    private JsonElement deviceSetup(JsonObject in) {
        String deviceId = text(in, "deviceId");
        String certArn = in.has("certArn") ? text(in, "certArn")
                : "arn:aws:iot:us-east-1:000000000000:cert/" + sha256Hex(in.has("cert") ? text(in, "cert") : deviceId);
        iot.createThing(deviceId);
        iot.createThing(deviceId + "-ack");
        iot.createThing(deviceId + "-cfg");
        JsonObject out = new JsonObject();
        out.addProperty("endpoint", iot.endpointAddress());
        out.addProperty("certArn", certArn);
        return out;
    }

    private JsonElement createTopic(JsonObject in) {
        String userId = text(in, "userId");
        JsonObject out = new JsonObject();
        out.addProperty("topicArn", sns.createTopic("DLD_" + userId.replaceAll("[^A-Za-z0-9_-]", "_")));
        return out;
    }

    private JsonElement configUpdated(JsonObject in) {
        String userId = text(in, "userId");
        String deviceId = text(in, "deviceId");
        JsonObject values = new JsonObject();
        values.add(":c", number(in, "check_in_interval"));
        values.add(":l", number(in, "low_temp_threshold"));
        values.add(":h", number(in, "high_temp_threshold"));
        String set = "SET checkInInterval = :c, lowTempThreshold = :l, highTempThreshold = :h";
        JsonObject names = new JsonObject();
        names.addProperty("#d", "deviceId");
        if (in.has("name")) {
            set += ", #n = :n";
            names.addProperty("#n", "name");
            values.add(":n", attribute("S", text(in, "name")));
        }
        JsonObject request = new JsonObject();
        request.addProperty("TableName", "DLDLeakDetector");
        request.add("Key", key(userId, deviceId));
        request.addProperty("UpdateExpression", set);
        request.addProperty("ConditionExpression", "attribute_exists(#d)");
        request.add("ExpressionAttributeNames", names);
        request.add("ExpressionAttributeValues", values);
        if (!updateExisting(request)) {
            return new JsonPrimitive(false);
        }
        JsonObject desired = new JsonObject();
        for (String k : new String[] {"check_in_interval", "low_temp_threshold", "high_temp_threshold"}) {
            desired.add(k, in.get(k));
        }
        iot.updateShadow(deviceId + "-cfg", state(desired));
        return new JsonPrimitive(true);
    }

    private JsonElement acknowledgment(JsonObject in) {
        String userId = text(in, "userId");
        String deviceId = text(in, "deviceId");
        JsonObject get = new JsonObject();
        get.addProperty("TableName", "DLDLeakDetector");
        get.add("Key", key(userId, deviceId));
        get.addProperty("ConsistentRead", true);
        JsonObject item = dynamo.call("GetItem", get).getAsJsonObject("Item");
        if (item == null) {
            return new JsonPrimitive(false);
        }
        int alarmAndAck = item.has("alarmAndAck") ? Integer.parseInt(item.getAsJsonObject("alarmAndAck").get("N").getAsString()) : 0;
        JsonObject desired = new JsonObject();
        for (int i = 0; i < ACKS.length; i++) {
            int ack = in.has(ACKS[i]) ? in.get(ACKS[i]).getAsInt() : 0;
            desired.addProperty(ACKS[i], ack);
            if (ack == 1) {
                alarmAndAck |= 1 << (i + ACKS.length);
            }
        }
        JsonObject values = new JsonObject();
        values.add(":a", attribute("N", String.valueOf(alarmAndAck)));
        JsonObject update = new JsonObject();
        update.addProperty("TableName", "DLDLeakDetector");
        update.add("Key", key(userId, deviceId));
        update.addProperty("UpdateExpression", "SET alarmAndAck = :a");
        update.add("ExpressionAttributeValues", values);
        dynamo.call("UpdateItem", update);
        iot.updateShadow(deviceId + "-ack", state(desired));
        return new JsonPrimitive(true);
    }

    /** False when the row the update is conditioned on does not exist. */
    private boolean updateExisting(JsonObject request) {
        try {
            dynamo.call("UpdateItem", request);
            return true;
        } catch (Fault f) {
            if (f.type.equals("ConditionalCheckFailedException")) {
                return false;
            }
            throw f;
        }
    }

    private static JsonObject key(String userId, String deviceId) {
        JsonObject key = new JsonObject();
        key.add("userId", attribute("S", userId));
        key.add("deviceId", attribute("S", deviceId));
        return key;
    }

    private static JsonObject state(JsonObject desired) {
        JsonObject state = new JsonObject();
        state.add("desired", desired);
        JsonObject doc = new JsonObject();
        doc.add("state", state);
        return doc;
    }

    private static JsonObject attribute(String type, String value) {
        JsonObject a = new JsonObject();
        a.addProperty(type, value);
        return a;
    }

    private static JsonObject number(JsonObject in, String name) {
        if (!in.has(name) || !in.get(name).isJsonPrimitive()) {
            throw new FunctionError("Missing " + name);
        }
        return attribute("N", in.get(name).getAsString());
    }

    private static String text(JsonObject in, String name) {
        if (!in.has(name) || in.get(name).isJsonNull() || in.get(name).getAsString().isEmpty()) {
            throw new FunctionError("Missing " + name);
        }
        return in.get(name).getAsString();
    }

    private static String sha256Hex(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
