// The backend stand-in: S3, Cognito user pool and identity pool, the URL shortener API and the Piwik endpoint, for runs on this machine; not part of the app.
package com.torrenex.threesixty.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on 127.0.0.1:443 that answers for every backend host the app calls. The app
 * keeps its production URLs; a run points their host names at 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/backend/standin-hosts and trusts the self-signed certificate with
 * -Djavax.net.ssl.trustStore=&lt;keystore&gt; (PKCS12, password "changeit").
 * <p>
 * All state is in memory, shared by every caller and live: tests may read it, seed it, and clear
 * it with {@link #reset()}. S3 objects are keyed by object key alone ("upload/abc.36t"), the bucket
 * is ignored, so every bucket shares one namespace.
 */
public final class BackendStandIn {
    private static final Gson GSON = new Gson();
    private static final String AMZ_JSON = "application/x-amz-json-1.1";
    private static final String XML = "application/xml";
    private static final String IDENTITY_ID = "eu-central-1:00000000-0000-0000-0000-000000000001";
    private static final Pattern UPLOAD = Pattern.compile("upload/([^/]+)\\.36t");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern SHORTENER = Pattern.compile("/prod/v/([^/]+)");

    private static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private static final Map<String, SortedMap<Integer, byte[]>> multipartUploads = new ConcurrentHashMap<>();
    private static final Map<String, String> users = new ConcurrentHashMap<>();
    private static final Map<String, String> subs = new ConcurrentHashMap<>();
    private static final Map<String, String> shortIds = new ConcurrentHashMap<>();
    private static final List<String> piwikHits = new CopyOnWriteArrayList<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final AtomicInteger shortIdCounter = new AtomicInteger();
    private static volatile long s3DelayMillis;
    private static volatile boolean confirmSignUps = true;
    private static volatile boolean refuseWrites;
    private static HttpsServer server;

    private BackendStandIn() {
    }

    /**
     * Starts the server once; later calls do nothing. Needs root (port 443) and the PKCS12 keystore
     * the build makes with keytool, from system property standin.keystore (default target/standin.p12).
     * Listens on system property standin.address (default 127.0.0.1), where the hosts file points.
     */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        // Plain "TLS": naming SunJSSE breaks TLS in the JVM once Robolectric has put Conscrypt first.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", BackendStandIn::handle);
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();
        server = https;
    }

    /** Runs the stand-in on its own until the process is killed. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** S3 objects by key without the bucket, e.g. "upload/&lt;id&gt;.36t", "done/&lt;id&gt;/video.36t". */
    public static Map<String, byte[]> objects() { return objects; }

    /** User pool users: user name to password. */
    public static Map<String, String> users() { return users; }

    /** User name to the "sub" the id token carries (a UUID made at sign-up and kept). */
    public static Map<String, String> subs() { return subs; }

    /** URL shortener: short id to long id. */
    public static Map<String, String> shortIds() { return shortIds; }

    /** Piwik hits: each one's raw query string, with a POST body (if any) appended after "&amp;". */
    public static List<String> piwikHits() { return piwikHits; }

    /** Each request as "METHOD host/path [X-Amz-Target]", for a test's timeout message. */
    public static List<String> requests() { return requests; }

    /** Delays every S3 answer, e.g. to cancel a transfer while it runs; reset() sets it back to 0. */
    public static void setS3DelayMillis(long millis) { s3DelayMillis = millis; }

    /** Whether sign-up confirms a user at once (a pool that auto-confirms) or sends a code; reset() sets it back to true. */
    public static void setConfirmSignUps(boolean confirm) { confirmSignUps = confirm; }

    /** Whether S3 refuses every write (403 AccessDenied), as a bucket without the rights does; reset() sets it back to false. */
    public static void setRefuseWrites(boolean refuse) { refuseWrites = refuse; }

    /** Clears all state. */
    public static void reset() {
        for (Map<?, ?> map : Arrays.asList(objects, multipartUploads, users, subs, shortIds)) {
            map.clear();
        }
        piwikHits.clear();
        requests.clear();
        shortIdCounter.set(0);
        s3DelayMillis = 0;
        confirmSignUps = true;
        refuseWrites = false;
    }

    private static void handle(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        requests.add(ex.getRequestMethod() + " " + host + path + (target == null ? "" : " " + target));
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (target != null) {
                cognito(ex, target, body);
            } else if (host.endsWith(".amazonaws.com") && (host.startsWith("s3.") || host.contains(".s3."))) {
                s3(ex, host, path, body);
            } else if (host.equals("api.example")) {
                shortener(ex, path);
            } else if (host.equals("stats.example") || path.endsWith("piwik.php")) {
                String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
                String post = new String(body, StandardCharsets.UTF_8);
                piwikHits.add(post.isEmpty() ? query : query.isEmpty() ? post : query + "&" + post);
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                send(ex, 404, "text/plain", utf8("no stand-in for " + host + path));
            }
        } catch (Exception e) {
            requests.add("  failed: " + e);
            try {
                send(ex, 500, "text/plain", utf8(String.valueOf(e)));
            } catch (IOException ignored) {
                ex.close();
            }
        }
    }

    private static void cognito(HttpExchange ex, String target, byte[] body) throws IOException {
        String op = target.substring(target.indexOf('.') + 1);
        JsonObject in = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject authParameters = in.getAsJsonObject("AuthParameters");
        String refreshToken = field(authParameters, "REFRESH_TOKEN");
        String user = refreshToken != null ? new String(Base64.getUrlDecoder().decode(refreshToken.substring(8)), StandardCharsets.UTF_8)
                : field(in, "Username") != null ? field(in, "Username")
                : field(authParameters, "USERNAME") != null ? field(authParameters, "USERNAME")
                : field(in.getAsJsonObject("ChallengeResponses"), "USERNAME");
        long now = System.currentTimeMillis() / 1000;
        JsonObject out;
        if (op.matches("InitiateAuth|RespondToAuthChallenge|ForgotPassword|ConfirmForgotPassword") && !users.containsKey(String.valueOf(user))) {
            out = json("__type", "UserNotFoundException", "message", "User does not exist.");
        } else if (op.equals("GetId")) {
            out = json("IdentityId", IDENTITY_ID);
        } else if (op.equals("GetCredentialsForIdentity")) {
            out = json("IdentityId", IDENTITY_ID, "Credentials", json("AccessKeyId", "ASIABACKENDSTANDIN",
                    "SecretKey", "stand-in-secret-key", "SessionToken", "stand-in-session-token", "Expiration", now + 3600));
        } else if (op.equals("SignUp") && (user == null || field(in, "Password") == null)) {
            out = json("__type", "InvalidParameterException", "message", "Username and Password are required");
        } else if (op.equals("SignUp") && users.putIfAbsent(user, field(in, "Password")) != null) {
            out = json("__type", "UsernameExistsException", "message", "User already exists");
        } else if (op.equals("SignUp")) {
            subs.put(user, UUID.randomUUID().toString());
            out = json("UserConfirmed", confirmSignUps, "UserSub", subs.get(user));
        } else if (op.equals("InitiateAuth") && refreshToken == null) {
            out = json("ChallengeName", "PASSWORD_VERIFIER", "Session", "stand-in-session", "ChallengeParameters", json(
                    "SALT", new BigInteger(128, new SecureRandom()).toString(16),
                    "SRP_B", new BigInteger(1024, new SecureRandom()).setBit(1023).toString(16),
                    "SECRET_BLOCK", Base64.getEncoder().encodeToString(utf8("secret-block-" + user)),
                    "USER_ID_FOR_SRP", user, "USERNAME", user));
        } else if (op.equals("InitiateAuth") || op.equals("RespondToAuthChallenge")) {
            // A plain sign-in: the SRP proof is not checked. A refresh (REFRESH_TOKEN_AUTH) gets the same answer.
            subs.computeIfAbsent(user, u -> UUID.randomUUID().toString());
            out = json("ChallengeParameters", new JsonObject(), "AuthenticationResult", json(
                    "IdToken", jwt(user, "id", now), "AccessToken", jwt(user, "access", now),
                    "RefreshToken", "refresh." + Base64.getUrlEncoder().encodeToString(utf8(user)),
                    "ExpiresIn", 3600, "TokenType", "Bearer"));
        } else if (op.equals("ForgotPassword")) {
            out = json("CodeDeliveryDetails", json("Destination", "u***@example", "DeliveryMedium", "EMAIL", "AttributeName", "email"));
        } else if (op.equals("ConfirmForgotPassword")) {
            users.put(user, field(in, "Password"));
            out = new JsonObject();
        } else {
            out = json("__type", "UnknownOperationException", "message", "The stand-in does not serve " + target);
        }
        send(ex, out.has("__type") ? 400 : 200, AMZ_JSON, utf8(out.toString()));
    }

    /** An unsigned JWT ("alg":"none") with the claims the app and the SDK read. */
    private static String jwt(String user, String use, long now) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(utf8(json("alg", "none", "typ", "JWT").toString())) + "." + b64.encodeToString(utf8(json(
                "sub", subs.get(user), "token_use", use, "cognito:username", user, "username", user, "iat", now, "exp", now + 3600)
                .toString())) + ".stand-in";
    }

    private static void s3(HttpExchange ex, String host, String path, byte[] body) throws Exception {
        if (s3DelayMillis > 0) {
            Thread.sleep(s3DelayMillis);
        }
        // path style: /bucket/key on s3.<region>...; virtual-host style: /key on bucket.s3.<region>...
        String key = host.startsWith("s3.") ? path.replaceFirst("^/[^/]*/?", "") : path.substring(1);
        String method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String uploadId = query.get("uploadId");
        byte[] data = body;
        if (String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256")).startsWith("STREAMING-")) {
            data = unchunk(body);
        }
        byte[] object = objects.get(key);
        Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (refuseWrites && method.matches("PUT|POST")) {
            send(ex, 403, XML, utf8("<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>"));
        } else if (method.equals("POST") && query.containsKey("uploads")) { // multipart: TransferUtility's way for files over 5 MB
            String id = UUID.randomUUID().toString();
            multipartUploads.put(id, new TreeMap<>());
            send(ex, 200, XML, utf8("<InitiateMultipartUploadResult><Key>" + key + "</Key><UploadId>" + id
                    + "</UploadId></InitiateMultipartUploadResult>"));
        } else if (method.equals("PUT") && uploadId != null) {
            multipartUploads.get(uploadId).put(Integer.valueOf(query.get("partNumber")), data);
            ex.getResponseHeaders().set("ETag", etag(data));
            send(ex, 200, XML, new byte[0]);
        } else if (method.equals("POST") && uploadId != null) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] part : multipartUploads.remove(uploadId).values()) {
                whole.write(part);
            }
            store(key, whole.toByteArray());
            send(ex, 200, XML, utf8("<CompleteMultipartUploadResult><Key>" + key + "</Key><ETag>" + etag(whole.toByteArray())
                    + "</ETag></CompleteMultipartUploadResult>"));
        } else if (method.equals("DELETE")) {
            (uploadId == null ? objects : multipartUploads).remove(uploadId == null ? key : uploadId);
            send(ex, 204, XML, new byte[0]);
        } else if (method.equals("PUT")) {
            store(key, data);
            ex.getResponseHeaders().set("ETag", etag(data));
            send(ex, 200, XML, new byte[0]);
        } else if (object == null || !method.matches("GET|HEAD")) {
            send(ex, 404, XML, utf8("<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>"));
        } else if (range.matches() && Integer.parseInt(range.group(1)) >= object.length) {
            // As S3 answers, also when a download target already holds the whole object.
            send(ex, 416, XML, utf8("<Error><Code>InvalidRange</Code><Message>The requested range is not satisfiable</Message></Error>"));
        } else if (range.matches()) {
            int from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? object.length - 1 : Math.min(Integer.parseInt(range.group(2)), object.length - 1);
            ex.getResponseHeaders().set("ETag", etag(object));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + object.length);
            send(ex, 206, "application/octet-stream", Arrays.copyOfRange(object, from, to + 1));
        } else {
            ex.getResponseHeaders().set("ETag", etag(object));
            send(ex, 200, "application/octet-stream", object);
        }
    }

    /** Stores an object; "upload/&lt;id&gt;.36t" also becomes "done/&lt;id&gt;/video.36t", as the backend's processing does. */
    private static void store(String key, byte[] data) {
        objects.put(key, data);
        Matcher upload = UPLOAD.matcher(key);
        if (upload.matches() && !upload.group(1).endsWith("_small") && !upload.group(1).endsWith("_preview")) {
            objects.put("done/" + upload.group(1) + "/video.36t", data);
        }
    }

    /** aws-chunked: "&lt;hex size&gt;;chunk-signature=...\r\n" data "\r\n", until a chunk of size 0. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; ; ) {
            int eol = i;
            while (in[eol] != '\r' || in[eol + 1] != '\n') {
                eol++;
            }
            int size = Integer.parseInt(new String(in, i, eol - i, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
    }

    private static void shortener(HttpExchange ex, String path) throws IOException {
        Matcher m = SHORTENER.matcher(path);
        String method = ex.getRequestMethod();
        if (m.matches() && method.equals("POST")) {
            String shortId = Integer.toString(36 * 36 * 36 * 36 * 36 + shortIdCounter.getAndIncrement(), 36);
            shortIds.put(shortId, m.group(1));
            send(ex, 200, "application/json", utf8(json("id", shortId).toString()));
        } else if (m.matches() && method.equals("GET") && shortIds.containsKey(m.group(1))) {
            send(ex, 200, "application/json", utf8("{}"));
        } else {
            send(ex, 404, "application/json", utf8(json("message", "Not Found").toString()));
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** Builds a JSON object from name, value, name, value, ...; a value may itself be a JsonObject. */
    private static JsonObject json(Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
        }
        return object;
    }

    private static String field(JsonObject object, String name) {
        return object == null || !object.has(name) || object.get(name).isJsonNull() ? null : object.get(name).getAsString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return params;
    }

    private static String etag(byte[] data) throws GeneralSecurityException {
        return String.format("\"%032x\"", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
