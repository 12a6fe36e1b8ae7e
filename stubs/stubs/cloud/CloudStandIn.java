package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.nvr.MiniHttpServer;

/**
 * Stand-in for the sign-in (SSO) service and the cloud device service the app talks to, in one
 * plain HTTP server on 127.0.0.1 only:
 * <ul>
 * <li>SSO under /api/sso/v1/ (SsoApi): POST login {user, password[, token]} sets the UBIC_AUTH
 * cookie; an account with a two-factor code is answered 499 until the code is sent as token; a
 * wrong password or code gets 401. POST user registers (201, Location .../user/{uuid}, signed in;
 * a taken name or email gets 400 with "fields_non_unique"). GET user/self and user/{uuid}.</li>
 * <li>The device service under /api/airos/v1/ (DeviceService, NotificationManager, CloudWebsocket),
 * all with the UBIC_AUTH cookie (else 401): ufv/devices (the account's recorders), ufv/local_session
 * (the recorder sign-in the account keeps for a device), ufv/turn/creds?username={deviceId} (TURN
 * REST credentials: "expiry:deviceId" signed with HMAC-SHA1 of the data file's secret),
 * notifications/ufv/android/register_token {token} (204) and the websocket ufv/ws for the SDP
 * exchange: an OFFER request is validated and answered with the recorder's SDP offer and a webRtcId;
 * the offer's TCP candidate is the address where the recorder's data-channel peer listens (the
 * device's "peer" in the data file, or {@link #setPeer}), which the org.webrtc stand-in connects
 * to. The app's ANSWER is validated and kept.</li>
 * </ul>
 * Accounts and devices come from a JSON data file (cloud-data.json); sign-ins, new accounts, push
 * tokens and SDP answers are kept in memory while it runs.
 */
public class CloudStandIn {

    public static final String COOKIE = "UBIC_AUTH";
    private static final String SSO = "/api/sso/v1/";
    private static final String DEVICES = "/api/airos/v1/";

    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final JsonObject turn;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>(); // UBIC_AUTH -> user
    private final Map<String, Set<String>> pushTokens = new ConcurrentHashMap<>(); // user uuid -> tokens
    private final Map<Long, String> answers = new ConcurrentHashMap<>(); // webRtcId -> app's SDP answer
    private final SecureRandom random = new SecureRandom();
    private long nextWebRtcId = 1;
    private MiniHttpServer server;

    public CloudStandIn(File dataFile) throws IOException {
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.add(user.getAsJsonObject());
        }
        for (JsonElement device : data.getAsJsonArray("devices")) {
            devices.add(device.getAsJsonObject());
        }
        turn = data.getAsJsonObject("turn");
    }

    /** Args: port data-file (port 0 picks a free one). */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) args = new String[] {"8443", "stubs/stubs/cloud/cloud-data.json"}; // the run command's
        CloudStandIn standIn = new CloudStandIn(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("SSO and cloud stand-in: -Dsso.url=" + standIn.getSsoUrl()
                + " -Ddevice.service.url=" + standIn.getDeviceServiceUrl());
        Thread.currentThread().join();
    }

    public CloudStandIn start(int port) throws IOException {
        server = new MiniHttpServer(port, null, this::handle);
        return this;
    }

    public void stop() {
        if (server != null) {
            server.close();
        }
    }

    public int getPort() {
        return server.port();
    }

    /** The value for the system property sso.url. */
    public String getSsoUrl() {
        return "http://127.0.0.1:" + getPort() + SSO;
    }

    /** The value for the system property device.service.url. */
    public String getDeviceServiceUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Where the recorder of this device takes data-channel links ("host:port"), e.g. a recorder on a free port. */
    public synchronized void setPeer(String deviceId, String hostAndPort) {
        device(deviceId).addProperty("peer", hostAndPort);
    }

    /** The push tokens registered for an account (user name). */
    public synchronized Set<String> getPushTokens(String username) {
        JsonObject user = user(username);
        Set<String> tokens = user != null ? pushTokens.get(str(user, "uuid")) : null;
        return tokens == null ? Collections.<String>emptySet() : new LinkedHashSet<>(tokens);
    }

    // ------------------------------------------------------------------------------------- HTTP

    private synchronized MiniHttpServer.Response handle(MiniHttpServer.Request r) throws Exception {
        if (r.path.startsWith(SSO)) {
            return sso(r, r.path.substring(SSO.length()));
        }
        if (!r.path.startsWith(DEVICES)) {
            return error(404, "Not found");
        }
        String path = r.path.substring(DEVICES.length());
        JsonObject user = session(r);
        if (user == null) {
            return error(401, "Unauthorized");
        }
        switch (r.method + " " + path) {
            case "GET ufv/devices":
                JsonArray list = new JsonArray();
                for (JsonObject device : devicesOf(user)) {
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"deviceId", "controllerUuid", "name", "isOnline"}) {
                        item.add(key, device.get(key));
                    }
                    list.add(item);
                }
                return json(200, list);
            case "POST ufv/local_session": {
                JsonObject device = deviceOf(user, str(body(r), "device_id"));
                return device == null ? error(404, "Device not found") : json(200, device.get("localSession"));
            }
            case "GET ufv/turn/creds": {
                JsonObject device = deviceOf(user, r.param("username"));
                return device == null ? error(404, "Device not found") : json(200, turnCredentials(device));
            }
            case "POST notifications/ufv/android/register_token": {
                String token = str(body(r), "token");
                if (token == null || token.isEmpty()) {
                    return error(400, "Missing token");
                }
                pushTokens.computeIfAbsent(str(user, "uuid"), k -> new LinkedHashSet<>()).add(token);
                System.out.println("cloud stand-in: push token of " + str(user, "username") + " kept: " + token);
                return new MiniHttpServer.Response(204, null, new byte[0]);
            }
            case "GET ufv/ws":
                if (!r.isWebSocket()) {
                    return error(400, "Websocket expected");
                }
                MiniHttpServer.Response response = new MiniHttpServer.Response(101, null, new byte[0]);
                response.onOpen = socket -> socket.onText = text -> signal(user, socket, text);
                return response;
            default:
                return error(404, "Not found");
        }
    }

    private MiniHttpServer.Response sso(MiniHttpServer.Request r, String path) throws IOException {
        if (path.equals("login") && r.method.equals("POST")) {
            JsonObject credentials = body(r);
            JsonObject user = user(str(credentials, "user"));
            if (user == null || !str(user, "password").equals(str(credentials, "password"))) {
                return error(401, "Invalid username or password");
            }
            String code = str(user, "twoFactorCode");
            if (code != null && str(credentials, "token") == null) {
                return error(499, "Two-factor authentication code required");
            }
            if (code != null && !code.equals(str(credentials, "token"))) {
                return error(401, "Invalid two-factor authentication code");
            }
            return signIn(json(200, userJson(user)), user);
        }
        if (path.equals("user") && r.method.equals("POST")) {
            return register(body(r));
        }
        if (path.startsWith("user/") && r.method.equals("GET")) {
            JsonObject self = session(r);
            if (self == null) {
                return error(401, "Unauthorized");
            }
            String id = path.substring(5);
            JsonObject user = id.equals("self") ? self : null;
            for (JsonObject candidate : users) {
                if (id.equals(str(candidate, "uuid"))) {
                    user = candidate;
                }
            }
            return user == null ? error(404, "User not found") : json(200, userJson(user));
        }
        return error(404, "Not found");
    }

    private MiniHttpServer.Response register(JsonObject form) {
        for (String key : new String[]{"first_name", "last_name", "email", "username", "password"}) {
            if (str(form, key) == null || str(form, key).isEmpty()) {
                return error(400, "Missing " + key);
            }
        }
        JsonArray taken = new JsonArray();
        if (user(str(form, "email")) != null) {
            taken.add("email");
        }
        if (user(str(form, "username")) != null) {
            taken.add("username_lowercase");
        }
        if (taken.size() > 0) {
            JsonObject answer = new JsonObject();
            answer.add("fields_non_unique", taken);
            return json(400, answer);
        }
        JsonObject user = new JsonObject();
        user.addProperty("uuid", UUID.randomUUID().toString());
        for (String key : new String[]{"username", "email", "first_name", "last_name", "password"}) {
            user.add(key, form.get(key));
        }
        user.add("devices", new JsonArray());
        users.add(user);
        MiniHttpServer.Response response = json(201, userJson(user));
        response.headers.put("Location", getSsoUrl() + "user/" + str(user, "uuid"));
        return signIn(response, user);
    }

    private MiniHttpServer.Response signIn(MiniHttpServer.Response response, JsonObject user) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, user);
        response.headers.put("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
        return response;
    }

    /** TURN REST credentials: the user name carries the expiry, the password is its HMAC-SHA1. */
    private JsonObject turnCredentials(JsonObject device) throws Exception {
        long ttl = turn.get("ttl").getAsLong();
        String username = (System.currentTimeMillis() / 1000 + ttl) + ":" + str(device, "deviceId");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(str(turn, "secret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        JsonObject credentials = new JsonObject();
        credentials.addProperty("username", username);
        credentials.addProperty("password", Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8))));
        credentials.addProperty("ttl", ttl);
        credentials.add("uris", turn.get("uris"));
        return credentials;
    }

    // -------------------------------------------------------------------------------- signalling

    private void signal(JsonObject user, MiniHttpServer.WebSocket socket, String text) {
        JsonObject answer;
        synchronized (this) {
            answer = sdpExchange(user, text);
        }
        try {
            JsonObject validation = new JsonObject();
            validation.addProperty("message", "action:validation");
            validation.add("action_id", answer.get("action_id"));
            validation.addProperty("result", answer.has("error") ? "error" : "ok");
            if (answer.has("error")) {
                validation.add("error", answer.get("error"));
            }
            socket.sendText(validation.toString());
            if (answer.has("response")) {
                socket.sendText(answer.toString());
            }
        } catch (IOException e) {
            socket.close();
        }
    }

    /** Gives {action_id, error} or {message: "action:response", action_id[, response]}. */
    private JsonObject sdpExchange(JsonObject user, String text) {
        JsonObject result = new JsonObject();
        JsonObject request;
        try {
            request = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            result.addProperty("error", "Not JSON");
            return result;
        }
        result.add("action_id", request.get("action_id"));
        JsonObject args = request.getAsJsonObject("args");
        if (!"action:request".equals(str(request, "message")) || !"sdp_exchange".equals(str(request, "action")) || args == null
                || !args.has("payload")) {
            result.addProperty("error", "Unknown request");
            return result;
        }
        JsonObject device = deviceOf(user, str(args, "device_id"));
        if (device == null || !device.get("isOnline").getAsBoolean()) {
            result.addProperty("error", "Device not found or offline");
            return result;
        }
        JsonObject payload = args.getAsJsonObject("payload");
        result.addProperty("message", "action:response");
        if ("OFFER".equals(str(payload, "type"))) {
            long webRtcId = nextWebRtcId++;
            JsonObject response = new JsonObject();
            response.addProperty("sdp", offer(device));
            response.addProperty("webRtcId", webRtcId);
            result.add("response", response);
        } else if ("ANSWER".equals(str(payload, "type")) && str(payload, "sdpAnswer") != null && payload.has("webRtcId")
                && payload.get("webRtcId").getAsLong() < nextWebRtcId) {
            answers.put(payload.get("webRtcId").getAsLong(), str(payload, "sdpAnswer"));
        } else {
            result.addProperty("error", "Bad sdp_exchange payload");
        }
        return result;
    }

    /** The recorder's data-channel offer; without a peer address it names no candidate. */
    private String offer(JsonObject device) {
        StringBuilder sdp = new StringBuilder("v=0\r\n")
                .append("o=- ").append(Math.abs(random.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\na=group:BUNDLE data\r\n")
                .append("m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(Long.toString(random.nextLong() & 0xffffffL, 36)).append("\r\n")
                .append("a=ice-pwd:").append(Long.toHexString(random.nextLong())).append(Long.toHexString(random.nextLong())).append("\r\n")
                .append("a=setup:actpass\r\na=mid:data\r\na=sctp-port:5000\r\n");
        String peer = str(device, "peer");
        if (peer != null) {
            int colon = peer.lastIndexOf(':');
            sdp.append("a=candidate:1 1 tcp 2105524479 ").append(peer, 0, colon).append(' ').append(peer.substring(colon + 1))
                    .append(" typ host tcptype passive generation 0\r\n");
        }
        return sdp.toString();
    }

    // ----------------------------------------------------------------------------------- helpers

    private JsonObject session(MiniHttpServer.Request r) {
        String token = r.cookie(COOKIE);
        return token == null ? null : sessions.get(token);
    }

    /** By user name (any case) or email. */
    private JsonObject user(String name) {
        for (JsonObject user : users) {
            if (name != null && (name.equalsIgnoreCase(str(user, "username")) || name.equalsIgnoreCase(str(user, "email")))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject device(String deviceId) {
        for (JsonObject device : devices) {
            if (str(device, "deviceId").equals(deviceId)) {
                return device;
            }
        }
        throw new IllegalArgumentException("No device " + deviceId);
    }

    private List<JsonObject> devicesOf(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : user.getAsJsonArray("devices")) {
            list.add(device(id.getAsString()));
        }
        return list;
    }

    private JsonObject deviceOf(JsonObject user, String deviceId) {
        for (JsonObject device : devicesOf(user)) {
            if (str(device, "deviceId").equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"uuid", "username", "first_name", "last_name", "email"}) {
            json.add(key, user.get(key));
        }
        return json;
    }

    private static JsonObject body(MiniHttpServer.Request r) {
        try {
            JsonElement body = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8));
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static MiniHttpServer.Response json(int status, JsonElement body) {
        return new MiniHttpServer.Response(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static MiniHttpServer.Response error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return json(status, body);
    }
}
