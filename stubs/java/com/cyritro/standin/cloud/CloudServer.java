package com.cyritro.standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for AWS at one loopback address, where the app's endpoint setting sends every AWS
 * request: JSON-protocol calls go by their X-Amz-Target (DynamoDB, passed on to dynalite; Cognito
 * user pools; Cognito identity), REST calls by their path (IoT DescribeEndpoint, IoT thing shadows,
 * Lambda invocations) and SNS query calls by their Action. Signatures are not checked.
 */
final class CloudServer {
    private static final Pattern SHADOW = Pattern.compile("/things/([^/]+)/shadow");
    private static final Pattern INVOKE = Pattern.compile("/2015-03-31/functions/([^/]+)/invocations");

    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final StandInLog log;
    private final Dynamo dynamo;
    private final UserPoolService userPool;
    private final IotService iot;
    private final SnsService sns;
    private final LambdaFunctions lambda;
    /** Identity ids by the login (user pool subject) they belong to. */
    private final Map<String, String> identities = new LinkedHashMap<>();

    CloudServer(URI endpoint, String userPoolId, Dynamo dynamo, StandInLog log) throws IOException {
        this.log = log;
        this.dynamo = dynamo;
        userPool = new UserPoolService(userPoolId, log);
        iot = new IotService(endpoint.getHost(), log);
        sns = new SnsService(log, endpoint);
        lambda = new LambdaFunctions(dynamo, iot, sns, log);
        http = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
        http.setExecutor(threads);
        http.createContext("/", this::serve);
    }

    void start() {
        http.start();
    }

    void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            String path = ex.getRequestURI().getPath();
            Matcher m;
            if (target != null && target.startsWith("DynamoDB_20120810.")) {
                toDynalite(ex, body);
            } else if (target != null && target.startsWith("AWSCognitoIdentityProviderService.")) {
                json(ex, 200, userPool.handle(target.substring(target.indexOf('.') + 1), parse(body)));
            } else if (target != null && target.startsWith("AWSCognitoIdentityService.")) {
                json(ex, 200, identity(target.substring(target.indexOf('.') + 1), parse(body)));
            } else if (path.equals("/endpoint")) {
                json(ex, 200, iot.describeEndpoint());
            } else if ((m = SHADOW.matcher(path)).matches()) {
                String thing = URLDecoder.decode(m.group(1), "UTF-8");
                json(ex, 200, ex.getRequestMethod().equals("GET") ? iot.getShadow(thing) : iot.updateShadow(thing, parse(body)));
            } else if ((m = INVOKE.matcher(path)).matches()) {
                invoke(ex, m.group(1), body);
            } else {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                if (ex.getRequestURI().getRawQuery() != null) {
                    form.putAll(form(ex.getRequestURI().getRawQuery()));
                }
                if (!form.containsKey("Action")) {
                    throw new Fault(404, "UnknownOperationException", "No service answers " + ex.getRequestMethod() + " " + path);
                }
                try {
                    reply(ex, 200, "text/xml", sns.handle(form));
                } catch (Fault f) {
                    reply(ex, f.status, "text/xml", SnsService.error(f));
                }
            }
        } catch (Fault f) {
            JsonObject error = new JsonObject();
            error.addProperty("__type", f.type);
            error.addProperty("message", f.getMessage());
            ex.getResponseHeaders().add("x-amzn-ErrorType", f.type);
            json(ex, f.status, error);
        } catch (RuntimeException e) {
            log.line("error: " + e);
            JsonObject error = new JsonObject();
            error.addProperty("__type", "InternalErrorException");
            error.addProperty("message", String.valueOf(e));
            json(ex, 500, error);
        } finally {
            ex.close();
        }
    }

    /** Cognito identity: an identity per user-pool login, and session credentials for it. */
    private JsonObject identity(String operation, JsonObject in) {
        JsonObject out = new JsonObject();
        if (operation.equals("GetId")) {
            out.addProperty("IdentityId", identityOf(in));
        } else if (operation.equals("GetCredentialsForIdentity")) {
            String id = UserPoolService.str(in, "IdentityId");
            if (in.has("Logins") && in.getAsJsonObject("Logins").size() > 0) {
                String own = identityOf(in);
                // An unauthenticated identity merges into the login's own, as Cognito does; the
                // identity of another login doesn't.
                if (!id.equals(own) && isAuthenticated(id)) {
                    throw new Fault(400, "NotAuthorizedException", "Logins don't match. Please include at least one valid login for this identity or identity pool.");
                }
                id = own;
            }
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", "ASIALOCAL" + UUID.randomUUID().toString().replace("-", "").substring(0, 11).toUpperCase());
            credentials.addProperty("SecretKey", UUID.randomUUID().toString());
            credentials.addProperty("SessionToken", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            out.addProperty("IdentityId", id);
            out.add("Credentials", credentials);
        } else {
            throw new Fault(400, "InvalidAction", "Unsupported operation " + operation);
        }
        return out;
    }

    private synchronized boolean isAuthenticated(String identityId) {
        return identities.containsValue(identityId);
    }

    private synchronized String identityOf(JsonObject in) {
        String subject = null;
        JsonObject logins = in.has("Logins") ? in.getAsJsonObject("Logins") : new JsonObject();
        for (Map.Entry<String, JsonElement> login : logins.entrySet()) {
            if (!login.getKey().equals(userPool.issuer())) {
                throw new Fault(400, "NotAuthorizedException", "Invalid login token. Issuer doesn't match providerName");
            }
            subject = userPool.subjectOf(login.getValue().getAsString());
        }
        if (subject == null) {
            return "us-east-1:" + UUID.randomUUID();
        }
        String id = identities.get(subject);
        if (id == null) {
            id = "us-east-1:" + UUID.nameUUIDFromBytes(subject.getBytes(StandardCharsets.UTF_8));
            identities.put(subject, id);
            log.line("identity: " + id + " for user " + subject);
        }
        return id;
    }

    private void invoke(HttpExchange ex, String function, byte[] body) throws IOException {
        JsonElement payload = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        JsonElement result;
        try {
            result = lambda.invoke(function, payload.isJsonObject() ? payload.getAsJsonObject() : new JsonObject());
        } catch (LambdaFunctions.FunctionError e) {
            log.line("lambda: " + function + " failed: " + e.getMessage());
            JsonObject error = new JsonObject();
            error.addProperty("errorMessage", e.getMessage());
            error.addProperty("errorType", e.getClass().getSimpleName());
            ex.getResponseHeaders().add("X-Amz-Function-Error", "Unhandled");
            json(ex, 200, error);
            return;
        }
        json(ex, 200, result);
    }

    private void toDynalite(HttpExchange ex, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(dynamo.endpoint()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        for (String h : new String[] {"Content-Type", "X-Amz-Target", "X-Amz-Date", "Authorization", "X-Amz-Security-Token"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null) {
                c.setRequestProperty(h, v);
            }
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        int status = c.getResponseCode();
        String reply = Dynamo.read(status < 400 ? c.getInputStream() : c.getErrorStream());
        for (String h : new String[] {"x-amz-crc32", "x-amzn-RequestId"}) {
            if (c.getHeaderField(h) != null) {
                ex.getResponseHeaders().add(h, c.getHeaderField(h));
            }
        }
        reply(ex, status, c.getContentType(), reply);
    }

    private static JsonObject parse(byte[] body) {
        if (body.length == 0) {
            return new JsonObject();
        }
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) {
            throw new Fault(400, "SerializationException", "Expected a JSON object");
        }
        return e.getAsJsonObject();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        reply(ex, status, "application/x-amz-json-1.1", body.toString());
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }
}
