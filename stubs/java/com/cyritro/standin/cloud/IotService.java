package com.cyritro.standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for AWS IoT (DescribeEndpoint) and the IoT data plane's thing shadows (GET and POST
 * /things/NAME/shadow): each shadow keeps its desired and reported state, merged by updates (a
 * null value deletes a key), a version and a timestamp; a read adds the delta of desired over
 * reported.
 */
final class IotService {
    private final String endpointAddress;
    private final StandInLog log;
    private final Map<String, Shadow> shadows = new ConcurrentHashMap<>();

    private static final class Shadow {
        final JsonObject desired = new JsonObject();
        final JsonObject reported = new JsonObject();
        long version;
        long timestamp;
    }

    IotService(String endpointAddress, StandInLog log) {
        this.endpointAddress = endpointAddress;
        this.log = log;
    }

    String endpointAddress() {
        return endpointAddress;
    }

    JsonObject describeEndpoint() {
        JsonObject out = new JsonObject();
        out.addProperty("endpointAddress", endpointAddress);
        return out;
    }

    /** Creates an empty shadow for a thing that has none. */
    void createThing(String thing) {
        if (shadows.putIfAbsent(thing, new Shadow()) == null) {
            log.line("iot: thing " + thing + " registered");
        }
    }

    JsonObject getShadow(String thing) {
        Shadow s = shadows.get(thing);
        if (s == null) {
            throw new Fault(404, "ResourceNotFoundException", "No shadow exists with name: '" + thing + "'");
        }
        synchronized (s) {
            JsonObject state = new JsonObject();
            state.add("desired", s.desired.deepCopy());
            state.add("reported", s.reported.deepCopy());
            JsonObject delta = new JsonObject();
            for (Map.Entry<String, JsonElement> e : s.desired.entrySet()) {
                if (!e.getValue().equals(s.reported.get(e.getKey()))) {
                    delta.add(e.getKey(), e.getValue().deepCopy());
                }
            }
            if (delta.size() > 0) {
                state.add("delta", delta);
            }
            return document(s, state);
        }
    }

    JsonObject updateShadow(String thing, JsonObject update) {
        if (!update.has("state") || !update.get("state").isJsonObject()) {
            throw new Fault(400, "InvalidRequestException", "Missing required node: state");
        }
        Shadow s = shadows.computeIfAbsent(thing, t -> new Shadow());
        synchronized (s) {
            if (update.has("version") && update.get("version").getAsLong() != s.version) {
                throw new Fault(409, "ConflictException", "Version conflict");
            }
            JsonObject state = update.getAsJsonObject("state");
            if (state.has("desired")) {
                merge(s.desired, state.getAsJsonObject("desired"));
            }
            if (state.has("reported")) {
                merge(s.reported, state.getAsJsonObject("reported"));
            }
            s.version++;
            s.timestamp = System.currentTimeMillis() / 1000;
            log.line("iot: shadow " + thing + " v" + s.version + " " + state);
            return document(s, state.deepCopy());
        }
    }

    private static JsonObject document(Shadow s, JsonObject state) {
        JsonObject out = new JsonObject();
        out.add("state", state);
        out.add("metadata", new JsonObject());
        out.addProperty("version", s.version);
        out.addProperty("timestamp", s.timestamp);
        return out;
    }

    private static void merge(JsonObject into, JsonObject changes) {
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (e.getValue().isJsonNull()) {
                into.remove(e.getKey());
            } else if (e.getValue().isJsonObject() && old != null && old.isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }
}
