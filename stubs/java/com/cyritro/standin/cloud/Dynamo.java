package com.cyritro.standin.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Part of the cloud stand-in (stands in for AWS): its own calls to DynamoDB, which is dynalite on
 * loopback, in DynamoDB's JSON protocol; the Lambda functions and the table set-up use it.
 */
final class Dynamo {
    private final String endpoint;

    Dynamo(String endpoint) {
        this.endpoint = endpoint;
    }

    String endpoint() {
        return endpoint;
    }

    /** One DynamoDB operation; a service error comes back as a Fault of its type. */
    JsonObject call(String operation, JsonObject request) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-amz-json-1.0");
            c.setRequestProperty("X-Amz-Target", "DynamoDB_20120810." + operation);
            c.setRequestProperty("X-Amz-Date", "20200101T000000Z");
            c.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=local/20200101/us-east-1/dynamodb/aws4_request,"
                    + " SignedHeaders=content-type;host;x-amz-date;x-amz-target, Signature=0");
            try (OutputStream out = c.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            String body = read(status < 400 ? c.getInputStream() : c.getErrorStream());
            JsonObject reply = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (status >= 400) {
                String type = reply.has("__type") ? reply.get("__type").getAsString() : "InternalServerError";
                String message = reply.has("message") ? reply.get("message").getAsString()
                        : reply.has("Message") ? reply.get("Message").getAsString() : body;
                throw new Fault(status, type.substring(type.indexOf('#') + 1), message);
            }
            return reply;
        } catch (IOException e) {
            throw new Fault(500, "ServiceUnavailable", "DynamoDB (dynalite) unreachable: " + e.getMessage());
        }
    }

    static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = i.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
