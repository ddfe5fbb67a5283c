package com.cyritro.standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for Amazon Cognito user pools (cognito-idp, JSON protocol) as the app's SDK calls it:
 * SignUp, ConfirmSignUp, ResendConfirmationCode, InitiateAuth (USER_SRP_AUTH, REFRESH_TOKEN_AUTH),
 * RespondToAuthChallenge (PASSWORD_VERIFIER), GetUser, UpdateUserAttributes, ChangePassword,
 * ForgotPassword and ConfirmForgotPassword, and an administrator's AdminResetUserPassword (the
 * user must then reset the password before signing in). Users live in memory. A password is kept only as an SRP
 * verifier and checked through the SDK's own SRP exchange (3072-bit group, g = 2, the SDK's byte
 * conventions). Confirmation and reset codes are written to the stand-in's log, where a person
 * reads them. Tokens are JWTs signed with this server's key.
 */
final class UserPoolService {
    private static final BigInteger N = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF"
            + "9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE38"
            + "6BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D"
            + "23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C"
            + "180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8A"
            + "AAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB09"
            + "33D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D"
            + "6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));
    private static final long TOKEN_SECONDS = 3600;
    private static final long REFRESH_SECONDS = 30L * 24 * 3600;
    /** Failed password changes in a row after which the pool refuses changes for a while. */
    private static final int CHANGE_ATTEMPTS = 5;
    private static final long CHANGE_LOCK_MILLIS = 15 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenKey = new byte[32];
    private final String poolId;
    private final String poolName;
    private final StandInLog log;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** SRP exchanges in progress, by the secret block handed out with each challenge. */
    private final Map<String, Exchange> exchanges = new ConcurrentHashMap<>();

    private static final class User {
        final String username;
        final String sub = UUID.randomUUID().toString();
        final Map<String, String> attributes = new LinkedHashMap<>();
        BigInteger salt;
        BigInteger verifier;
        boolean confirmed;
        String confirmationCode;
        String resetCode;
        /** An administrator reset the password: sign-in is refused until a new one is set. */
        boolean resetRequired;
        int failedChanges;
        long changesLockedUntil;

        User(String username) {
            this.username = username;
        }
    }

    private static final class Exchange {
        final User user;
        final String clientId;
        final BigInteger a;
        final BigInteger b;
        final BigInteger bigB;

        Exchange(User user, String clientId, BigInteger a, BigInteger b, BigInteger bigB) {
            this.user = user;
            this.clientId = clientId;
            this.a = a;
            this.b = b;
            this.bigB = bigB;
        }
    }

    UserPoolService(String poolId, StandInLog log) {
        this.poolId = poolId;
        this.poolName = poolId.substring(poolId.indexOf('_') + 1);
        this.log = log;
        random.nextBytes(tokenKey);
    }

    String issuer() {
        return "cognito-idp.us-east-1.amazonaws.com/" + poolId;
    }

    JsonObject handle(String operation, JsonObject in) {
        switch (operation) {
            case "SignUp": return signUp(in);
            case "ConfirmSignUp": return confirmSignUp(in);
            case "ResendConfirmationCode": return resendConfirmationCode(in);
            case "InitiateAuth": return initiateAuth(in);
            case "RespondToAuthChallenge": return respondToAuthChallenge(in);
            case "GetUser": return getUser(in);
            case "UpdateUserAttributes": return updateUserAttributes(in);
            case "ChangePassword": return changePassword(in);
            case "ForgotPassword": return forgotPassword(in);
            case "ConfirmForgotPassword": return confirmForgotPassword(in);
            case "AdminResetUserPassword": return adminResetUserPassword(in);
            default: throw new Fault(400, "InvalidAction", "Unsupported operation " + operation);
        }
    }

    private JsonObject signUp(JsonObject in) {
        String username = str(in, "Username");
        String password = str(in, "Password");
        checkPassword(password);
        User user = new User(username);
        if (in.has("UserAttributes")) {
            for (JsonElement e : in.getAsJsonArray("UserAttributes")) {
                user.attributes.put(str(e.getAsJsonObject(), "Name"), str(e.getAsJsonObject(), "Value"));
            }
        }
        setPassword(user, password);
        user.confirmationCode = code();
        if (users.putIfAbsent(username, user) != null) {
            throw new Fault(400, "UsernameExistsException", "User already exists");
        }
        log.line("cognito: signed up " + username + "; confirmation code for " + username + ": " + user.confirmationCode);
        JsonObject out = new JsonObject();
        out.addProperty("UserConfirmed", false);
        out.addProperty("UserSub", user.sub);
        out.add("CodeDeliveryDetails", delivery(user));
        return out;
    }

    private JsonObject confirmSignUp(JsonObject in) {
        User user = user(str(in, "Username"));
        if (user.confirmed) {
            throw new Fault(400, "NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED");
        }
        if (!str(in, "ConfirmationCode").equals(user.confirmationCode)) {
            throw new Fault(400, "CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        user.confirmed = true;
        user.confirmationCode = null;
        user.attributes.put("email_verified", "true");
        log.line("cognito: confirmed " + user.username);
        return new JsonObject();
    }

    private JsonObject resendConfirmationCode(JsonObject in) {
        User user = user(str(in, "Username"));
        if (user.confirmed) {
            throw new Fault(400, "InvalidParameterException", "User is already confirmed.");
        }
        user.confirmationCode = code();
        log.line("cognito: confirmation code for " + user.username + ": " + user.confirmationCode);
        JsonObject out = new JsonObject();
        out.add("CodeDeliveryDetails", delivery(user));
        return out;
    }

    private JsonObject initiateAuth(JsonObject in) {
        String flow = str(in, "AuthFlow");
        JsonObject params = in.getAsJsonObject("AuthParameters");
        if (flow.equals("USER_SRP_AUTH")) {
            User user = user(str(params, "USERNAME"));
            if (user.resetRequired) {
                throw new Fault(400, "PasswordResetRequiredException", "Password reset required for the user");
            }
            BigInteger bigA = new BigInteger(str(params, "SRP_A"), 16);
            if (bigA.mod(N).signum() == 0) {
                throw new Fault(400, "NotAuthorizedException", "Incorrect username or password.");
            }
            BigInteger b = new BigInteger(1024, random).mod(N);
            BigInteger bigB = K.multiply(user.verifier).add(G.modPow(b, N)).mod(N);
            byte[] block = new byte[64];
            random.nextBytes(block);
            String secretBlock = Base64.getEncoder().encodeToString(block);
            exchanges.put(secretBlock, new Exchange(user, str(in, "ClientId"), bigA, b, bigB));
            JsonObject challenge = new JsonObject();
            challenge.addProperty("SALT", user.salt.toString(16));
            challenge.addProperty("SRP_B", bigB.toString(16));
            challenge.addProperty("SECRET_BLOCK", secretBlock);
            challenge.addProperty("USER_ID_FOR_SRP", user.username);
            challenge.addProperty("USERNAME", user.username);
            JsonObject out = new JsonObject();
            out.addProperty("ChallengeName", "PASSWORD_VERIFIER");
            out.add("ChallengeParameters", challenge);
            return out;
        }
        if (flow.equals("REFRESH_TOKEN_AUTH") || flow.equals("REFRESH_TOKEN")) {
            JsonObject claims = verify(str(params, "REFRESH_TOKEN"), "refresh");
            User user = user(claims.get("username").getAsString());
            JsonObject out = new JsonObject();
            out.add("AuthenticationResult", tokens(user, claims.get("client_id").getAsString(), false));
            out.add("ChallengeParameters", new JsonObject());
            return out;
        }
        throw new Fault(400, "InvalidParameterException", "Unsupported auth flow " + flow);
    }

    private JsonObject respondToAuthChallenge(JsonObject in) {
        if (!"PASSWORD_VERIFIER".equals(str(in, "ChallengeName"))) {
            throw new Fault(400, "InvalidParameterException", "Unsupported challenge " + str(in, "ChallengeName"));
        }
        JsonObject responses = in.getAsJsonObject("ChallengeResponses");
        String secretBlock = str(responses, "PASSWORD_CLAIM_SECRET_BLOCK");
        Exchange x = exchanges.remove(secretBlock);
        if (x == null) {
            throw new Fault(400, "NotAuthorizedException", "Invalid session for the user.");
        }
        // The server's half of SRP: u = H(A | B), S = (A * v^u)^b, key = HKDF(S, u).
        BigInteger u = new BigInteger(1, sha256(x.a.toByteArray(), x.bigB.toByteArray()));
        BigInteger s = x.a.multiply(x.user.verifier.modPow(u, N)).modPow(x.b, N);
        byte[] key = hkdf(s.toByteArray(), u.toByteArray());
        byte[] expected = hmac(key, poolName.getBytes(StandardCharsets.UTF_8),
                x.user.username.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(secretBlock),
                str(responses, "TIMESTAMP").getBytes(StandardCharsets.UTF_8));
        byte[] claimed = Base64.getDecoder().decode(str(responses, "PASSWORD_CLAIM_SIGNATURE"));
        if (!MessageDigest.isEqual(expected, claimed)) {
            log.line("cognito: wrong password for " + x.user.username);
            throw new Fault(400, "NotAuthorizedException", "Incorrect username or password.");
        }
        if (!x.user.confirmed) {
            throw new Fault(400, "UserNotConfirmedException", "User is not confirmed.");
        }
        log.line("cognito: signed in " + x.user.username);
        JsonObject out = new JsonObject();
        out.add("AuthenticationResult", tokens(x.user, x.clientId, true));
        out.add("ChallengeParameters", new JsonObject());
        return out;
    }

    private JsonObject getUser(JsonObject in) {
        User user = signedIn(in);
        JsonObject out = new JsonObject();
        out.addProperty("Username", user.username);
        JsonArray attributes = new JsonArray();
        attributes.add(attribute("sub", user.sub));
        for (Map.Entry<String, String> a : user.attributes.entrySet()) {
            attributes.add(attribute(a.getKey(), a.getValue()));
        }
        out.add("UserAttributes", attributes);
        return out;
    }

    private JsonObject updateUserAttributes(JsonObject in) {
        User user = signedIn(in);
        for (JsonElement e : in.getAsJsonArray("UserAttributes")) {
            String name = str(e.getAsJsonObject(), "Name");
            user.attributes.put(name, str(e.getAsJsonObject(), "Value"));
            log.line("cognito: " + user.username + " " + name + " = " + str(e.getAsJsonObject(), "Value"));
        }
        JsonObject out = new JsonObject();
        out.add("CodeDeliveryDetailsList", new JsonArray());
        return out;
    }

    private JsonObject changePassword(JsonObject in) {
        User user = signedIn(in);
        if (System.currentTimeMillis() < user.changesLockedUntil) {
            throw new Fault(400, "LimitExceededException", "Attempt limit exceeded, please try after some time.");
        }
        if (!verifier(user.salt, user.username, str(in, "PreviousPassword")).equals(user.verifier)) {
            if (++user.failedChanges >= CHANGE_ATTEMPTS) {
                user.failedChanges = 0;
                user.changesLockedUntil = System.currentTimeMillis() + CHANGE_LOCK_MILLIS;
            }
            throw new Fault(400, "NotAuthorizedException", "Incorrect username or password.");
        }
        String proposed = str(in, "ProposedPassword");
        checkPassword(proposed);
        setPassword(user, proposed);
        user.failedChanges = 0;
        log.line("cognito: password changed for " + user.username);
        return new JsonObject();
    }

    private JsonObject forgotPassword(JsonObject in) {
        User user = user(str(in, "Username"));
        user.resetCode = code();
        log.line("cognito: password reset code for " + user.username + ": " + user.resetCode);
        JsonObject out = new JsonObject();
        out.add("CodeDeliveryDetails", delivery(user));
        return out;
    }

    private JsonObject confirmForgotPassword(JsonObject in) {
        User user = user(str(in, "Username"));
        if (user.resetCode == null) {
            throw new Fault(400, "ExpiredCodeException", "Invalid code provided, please request a code again.");
        }
        if (!str(in, "ConfirmationCode").equals(user.resetCode)) {
            throw new Fault(400, "CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        String password = str(in, "Password");
        checkPassword(password);
        setPassword(user, password);
        user.resetCode = null;
        user.resetRequired = false;
        log.line("cognito: password reset for " + user.username);
        return new JsonObject();
    }

    /** An administrator's reset: the password no longer signs in, and a reset code is e-mailed. */
    private JsonObject adminResetUserPassword(JsonObject in) {
        User user = user(str(in, "Username"));
        user.resetRequired = true;
        user.resetCode = code();
        log.line("cognito: an administrator reset the password of " + user.username + "; password reset code for "
                + user.username + ": " + user.resetCode);
        return new JsonObject();
    }

    /** The identity pool's check of a login: the subject of an id token this pool issued. */
    String subjectOf(String idToken) {
        return verify(idToken, "id").get("sub").getAsString();
    }

    private User user(String username) {
        User user = users.get(username);
        if (user == null) {
            throw new Fault(400, "UserNotFoundException", "User does not exist.");
        }
        return user;
    }

    private User signedIn(JsonObject in) {
        return user(verify(str(in, "AccessToken"), "access").get("username").getAsString());
    }

    private void checkPassword(String password) {
        if (password.length() < 8) {
            throw new Fault(400, "InvalidPasswordException", "Password did not conform with policy: Password not long enough");
        }
    }

    private void setPassword(User user, String password) {
        user.salt = new BigInteger(128, random);
        user.verifier = verifier(user.salt, user.username, password);
    }

    /** v = g^x with x = H(salt | H(poolName | userId | ":" | password)). */
    private BigInteger verifier(BigInteger salt, String userId, String password) {
        byte[] inner = sha256((poolName + userId + ":" + password).getBytes(StandardCharsets.UTF_8));
        BigInteger x = new BigInteger(1, sha256(salt.toByteArray(), inner));
        return G.modPow(x, N);
    }

    private String code() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static JsonObject delivery(User user) {
        JsonObject d = new JsonObject();
        String email = user.attributes.getOrDefault("email", user.username);
        d.addProperty("Destination", email.charAt(0) + "***" + email.substring(Math.max(1, email.indexOf('@'))));
        d.addProperty("DeliveryMedium", "EMAIL");
        d.addProperty("AttributeName", "email");
        return d;
    }

    private static JsonObject attribute(String name, String value) {
        JsonObject a = new JsonObject();
        a.addProperty("Name", name);
        a.addProperty("Value", value);
        return a;
    }

    private JsonObject tokens(User user, String clientId, boolean withRefresh) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject id = claims(user, "id", now, TOKEN_SECONDS);
        id.addProperty("aud", clientId);
        id.addProperty("cognito:username", user.username);
        id.addProperty("auth_time", now);
        for (Map.Entry<String, String> a : user.attributes.entrySet()) {
            if (!a.getKey().startsWith("custom:")) {
                id.addProperty(a.getKey(), a.getValue());
            }
        }
        JsonObject access = claims(user, "access", now, TOKEN_SECONDS);
        access.addProperty("client_id", clientId);
        access.addProperty("username", user.username);
        access.addProperty("scope", "aws.cognito.signin.user.admin");
        JsonObject result = new JsonObject();
        result.addProperty("IdToken", sign(id));
        result.addProperty("AccessToken", sign(access));
        if (withRefresh) {
            JsonObject refresh = claims(user, "refresh", now, REFRESH_SECONDS);
            refresh.addProperty("client_id", clientId);
            refresh.addProperty("username", user.username);
            result.addProperty("RefreshToken", sign(refresh));
        }
        result.addProperty("ExpiresIn", TOKEN_SECONDS);
        result.addProperty("TokenType", "Bearer");
        return result;
    }

    private JsonObject claims(User user, String use, long now, long lifetime) {
        JsonObject c = new JsonObject();
        c.addProperty("sub", user.sub);
        c.addProperty("iss", "https://" + issuer());
        c.addProperty("token_use", use);
        c.addProperty("iat", now);
        c.addProperty("exp", now + lifetime);
        c.addProperty("jti", UUID.randomUUID().toString());
        return c;
    }

    private String sign(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"kid\":\"local\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        byte[] mac = hmac(tokenKey, (head + "." + body).getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64.encodeToString(mac);
    }

    private JsonObject verify(String token, String use) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        String name = use.equals("id") ? "Id" : use.equals("access") ? "Access" : "Refresh";
        if (parts.length != 3) {
            throw new Fault(400, "NotAuthorizedException", "Invalid " + name + " Token");
        }
        byte[] mac = hmac(tokenKey, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        JsonObject claims;
        try {
            if (!MessageDigest.isEqual(mac, Base64.getUrlDecoder().decode(parts[2]))) {
                throw new IllegalArgumentException();
            }
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fault(400, "NotAuthorizedException", "Invalid " + name + " Token");
        }
        if (!use.equals(claims.get("token_use").getAsString())) {
            throw new Fault(400, "NotAuthorizedException", "Invalid " + name + " Token");
        }
        if (claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
            throw new Fault(400, "NotAuthorizedException", name + " Token has expired");
        }
        return claims;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        if (e == null || e.isJsonNull()) {
            throw new Fault(400, "InvalidParameterException", "Missing required parameter " + name);
        }
        return e.getAsString();
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                digest.update(p);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) {
                mac.update(p);
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** HKDF-SHA256 (RFC 5869) of 16 bytes with the info the SDK uses. */
    private static byte[] hkdf(byte[] ikm, byte[] salt) {
        byte[] prk = hmac(salt, ikm);
        byte[] okm = hmac(prk, "Caldera Derived Key".getBytes(StandardCharsets.UTF_8), new byte[] {1});
        byte[] key = new byte[16];
        System.arraycopy(okm, 0, key, 0, 16);
        return key;
    }
}
