package com.cyritro.standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops the cloud stand-in (stands in for AWS, which can't be reached): DynamoDB is
 * dynalite (npm, in memory; stubs/dynalite, installed by the build with npm ci) on a free loopback
 * port, with the tables DLDLeakDetector, DLDUserSettings and DLDCheckIn created as the app keys
 * them; everything else is the CloudServer at the endpoint the app's aws_endpoint setting names.
 * Tests and the start command call start with that setting and the user pool id, and stop at the
 * end. What the cloud does, among it the codes a person would get by e-mail, goes to the log
 * (target/cloud-standin.log unless the system property cloud.log names another file).
 */
public final class CloudStandIn {
    private static Process dynalite;
    private static CloudServer server;
    private static StandInLog log;

    private CloudStandIn() {
    }

    public static synchronized void start(String endpoint, String userPoolId) throws IOException {
        if (server != null) {
            return;
        }
        AndroidKeyStoreStandIn.install();
        File logFile = new File(System.getProperty("cloud.log", "target/cloud-standin.log"));
        logFile.delete();
        log = new StandInLog(logFile);
        Dynamo dynamo = new Dynamo(startDynalite());
        createTables(dynamo);
        server = new CloudServer(URI.create(endpoint), userPoolId, dynamo, log);
        server.start();
        log.line("cloud stand-in at " + endpoint + ", DynamoDB (dynalite) at " + dynamo.endpoint());
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (dynalite != null) {
            dynalite.destroy();
            try {
                dynalite.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            dynalite = null;
        }
    }

    /** The log a person reads: what the cloud did, with the codes it sent. */
    public static synchronized File log() {
        return log == null ? null : log.file();
    }

    /** Runs the stand-in until the process ends: CloudStandIn ENDPOINT USER_POOL_ID. */
    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(CloudStandIn::stop));
        Thread.currentThread().join();
    }

    private static String startDynalite() throws IOException {
        File dir = new File(System.getProperty("cloud.dynalite.dir", "stubs/dynalite"));
        if (!new File(dir, "node_modules/dynalite/cli.js").isFile()) {
            throw new IOException("dynalite is not installed: run npm ci in " + dir.getAbsolutePath());
        }
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Process p = new ProcessBuilder("node", "node_modules/dynalite/cli.js", "--host", "127.0.0.1",
                "--port", String.valueOf(port), "--createTableMs", "0", "--deleteTableMs", "0", "--updateTableMs", "0")
                .directory(dir).redirectErrorStream(true).start();
        dynalite = p;
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.contains("listening")) {
            p.destroy();
            throw new IOException("dynalite did not start: " + first);
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // dynalite prints nothing more unless asked to
                }
            } catch (IOException ignored) {
                // ended with the process
            }
        }, "dynalite-output");
        drain.setDaemon(true);
        drain.start();
        return "http://127.0.0.1:" + port;
    }

    private static void createTables(Dynamo dynamo) {
        createTable(dynamo, "DLDLeakDetector", "userId", "S", "deviceId", "S");
        createTable(dynamo, "DLDUserSettings", "userId", "S", "homeId", "S");
        createTable(dynamo, "DLDCheckIn", "userIdDeviceId", "S", "timestamp", "N");
    }

    private static void createTable(Dynamo dynamo, String name, String hash, String hashType, String range, String rangeType) {
        JsonArray attributes = new JsonArray();
        attributes.add(definition(hash, hashType));
        attributes.add(definition(range, rangeType));
        JsonArray keys = new JsonArray();
        keys.add(keyElement(hash, "HASH"));
        keys.add(keyElement(range, "RANGE"));
        JsonObject throughput = new JsonObject();
        throughput.addProperty("ReadCapacityUnits", 10);
        throughput.addProperty("WriteCapacityUnits", 10);
        JsonObject request = new JsonObject();
        request.addProperty("TableName", name);
        request.add("AttributeDefinitions", attributes);
        request.add("KeySchema", keys);
        request.add("ProvisionedThroughput", throughput);
        dynamo.call("CreateTable", request);
        JsonObject describe = new JsonObject();
        describe.addProperty("TableName", name);
        for (int i = 0; i < 100; i++) {
            if ("ACTIVE".equals(dynamo.call("DescribeTable", describe).getAsJsonObject("Table").get("TableStatus").getAsString())) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static JsonObject definition(String name, String type) {
        JsonObject d = new JsonObject();
        d.addProperty("AttributeName", name);
        d.addProperty("AttributeType", type);
        return d;
    }

    private static JsonObject keyElement(String name, String keyType) {
        JsonObject k = new JsonObject();
        k.addProperty("AttributeName", name);
        k.addProperty("KeyType", keyType);
        return k;
    }
}
