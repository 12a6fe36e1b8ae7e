/*
 * Loads users, cameras and recordings from the JSON data file into memory and splits the H.264
 * file into access units once, at construction. start() then opens the REST, plain HTTP, video,
 * discovery and data-channel listeners as asked. REST calls, data-channel API requests and camera
 * hooks share that state under this object's lock through handleApi. Sessions are cookie tokens
 * that stay live while used within the timeout. Every camera or recording change goes through push
 * to the update websockets and update data channels.
 */
package stubs.nvr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Stand-in for the network video recorder (NVR) server the app signs in to and manages cameras
 * on. It answers, on 127.0.0.1 only, what the app's NVRService, NVRManager, SessionUtils, response
 * handlers, players and websocket threads ask for:
 * <ul>
 * <li>REST under /api/2.0 (HTTPS with a self-signed certificate, or plain HTTP; also plain HTTP on a
 * port of its own, the recorder's 7080, when asked): login (sets the
 * JSESSIONID_AV cookie; a wrong user name or password gets 403), server, setting, user, camera
 * list/get/PUT/PATCH/resetimage/upgrade/talkback/manage-payload, cloud associate/unassociate,
 * recording list (filters, sort, skip/limit, meta counts)/get/PUT/DELETE/download, playlist.json
 * and MP4 segments, stream url, camera and recording snapshots (JPEG made in code), HLS playlists
 * and segments (hls/, playlist/, by mobile key); anything else without a live session gets 401;</li>
 * <li>POST /camera/manage: a camera set up over Bluetooth with a manage-payload token joins as a
 * new managed camera;</li>
 * <li>websocket /ws/update on the same port, pushing {"dataType","data"} for every camera or
 * recording change;</li>
 * <li>a second port (the app derives 7446 for https, 7445 for http) with the live video
 * websockets /{streamName}?videoId=..: H.264 access units framed as the app's UBNT protocol
 * packets (one packet per websocket message), and talkback/{id} (the audio messages it is sent are kept, see getTalkback);</li>
 * <li>the UDP discovery request of DiscoveryService (version 1, answered with hardware address, IP,
 * firmware, host name, platform, id and web port items);</li>
 * <li>a data-channel peer port (the cloud's SDP offer names it) taking the org.webrtc stand-in's
 * links (see org.webrtc.PeerConnection): requests on the "api" channels (RequestGenerator's layout)
 * go through the same REST handling, signed in as the data file's "cloudUser", and are answered in
 * that layout with {"statusCode","headers"}; "update" channels get what /ws/update pushes, as
 * length-prefixed messages; on the "...WithCompression" channels JSON is zlib-compressed;</li>
 * <li>cameras that connect by themselves once set up for this recorder (connectCamera, called by
 * the camera stand-in, CameraStandIn), which the app then adopts.</li>
 * </ul>
 * Server, users, cameras and recordings come from a JSON data file (nvr-data.json); media files and
 * the keystore are read from the data file's directory. Changes are kept in memory only.
 */
public class NvrStandIn {

    public static final String COOKIE = "JSESSIONID_AV";
    private static final int SEGMENT_MS = 2000;
    private static final int CLOCK_90KHZ = 0x0c;
    private static final int CHUNK = 16 * 1024;

    private final File dir;
    private final JsonObject server;
    private final String cloudUser;
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> cameras = new ArrayList<>();
    private final List<JsonObject> recordings = new ArrayList<>();
    private final Map<String, JsonElement> initialIspSettings = new HashMap<>();
    private final long sessionTimeoutMs;
    private final byte[] segmentMp4;
    private final byte[] liveTs;
    private final List<byte[]> accessUnits = new ArrayList<>();

    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>(); // token -> {user, last use}
    private final Map<String, BiPredicate<String, String>> cameraLogins = new HashMap<>(); // camera _id -> its login
    private final Set<MiniHttpServer.WebSocket> updateSockets = ConcurrentHashMap.newKeySet();
    private final Set<String> manageTokens = ConcurrentHashMap.newKeySet();
    private final Set<PeerConnection> peers = ConcurrentHashMap.newKeySet();
    private final Map<String, List<byte[]>> talkback = new ConcurrentHashMap<>(); // camera uuid -> messages
    private final Map<DataChannel, Boolean> updateChannels = new ConcurrentHashMap<>(); // -> compressed
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nvr-stand-in-video");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private static volatile NvrStandIn running; // the one main started, for stand-ins started in the same JVM

    private boolean https;
    private MiniHttpServer api;
    private MiniHttpServer plain; // the recorder's plain HTTP port beside HTTPS (7080), same handling
    private MiniHttpServer video;
    private DatagramSocket discovery;
    private ServerSocket peer;

    public NvrStandIn(File dataFile) throws IOException {
        dir = dataFile.getAbsoluteFile().getParentFile();
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        server = data.getAsJsonObject("server");
        cloudUser = str(data, "cloudUser");
        sessionTimeoutMs = TimeUnit.MINUTES.toMillis(data.has("sessionTimeoutMinutes") ? data.get("sessionTimeoutMinutes").getAsLong() : 60);
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.add(user.getAsJsonObject());
        }
        for (JsonElement camera : data.getAsJsonArray("cameras")) {
            cameras.add(camera.getAsJsonObject());
            if (camera.getAsJsonObject().has("ispSettings")) {
                initialIspSettings.put(str(camera, "_id"), camera.getAsJsonObject().get("ispSettings").deepCopy());
            }
        }
        for (JsonElement recording : data.getAsJsonArray("recordings")) {
            recordings.add(recording.getAsJsonObject());
        }
        segmentMp4 = Files.readAllBytes(new File(dir, "media/segment.mp4").toPath());
        liveTs = Files.readAllBytes(new File(dir, "media/live.ts").toPath());
        // live.h264 is an Annex B stream with an access unit delimiter (00 00 00 01 09) before each frame
        byte[] h264 = Files.readAllBytes(new File(dir, "media/live.h264").toPath());
        int start = -1;
        for (int i = 0; i + 4 < h264.length; i++) {
            if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 0 && h264[i + 3] == 1 && h264[i + 4] == 9) {
                if (start >= 0) {
                    accessUnits.add(java.util.Arrays.copyOfRange(h264, start, i));
                }
                start = i;
            }
        }
        accessUnits.add(java.util.Arrays.copyOfRange(h264, Math.max(start, 0), h264.length));
    }

    /** Args: port data-file [--http] [--http-port=N] [--video-port=N] [--discovery-port=N] [--peer-port=N] (port 0 picks a free one). */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) args = new String[] {"7443", "stubs/stubs/nvr/nvr-data.json"}; // the run command's
        boolean https = true;
        Integer videoPort = null;
        int discoveryPort = 10001;
        int peerPort = 7447;
        int httpPort = 7080;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--http")) {
                https = false;
            } else if (args[i].startsWith("--http-port=")) {
                httpPort = Integer.parseInt(args[i].substring(12));
            } else if (args[i].startsWith("--video-port=")) {
                videoPort = Integer.parseInt(args[i].substring(13));
            } else if (args[i].startsWith("--discovery-port=")) {
                discoveryPort = Integer.parseInt(args[i].substring(17));
            } else if (args[i].startsWith("--peer-port=")) {
                peerPort = Integer.parseInt(args[i].substring(12));
            }
        }
        NvrStandIn standIn = new NvrStandIn(new File(args[1]))
                .start(Integer.parseInt(args[0]), https, videoPort != null ? videoPort : https ? 7446 : 7445, discoveryPort, peerPort, httpPort);
        System.out.println("NVR stand-in: " + standIn.getUrl() + ", plain HTTP port " + standIn.getHttpPort() + ", video port " + standIn.getVideoPort()
                + ", discovery 127.0.0.1:" + standIn.getDiscoveryPort() + ", data-channel peer 127.0.0.1:" + standIn.getPeerPort());
        running = standIn;
        Thread.currentThread().join();
    }

    /** The recorder stand-in main started in this JVM, null until it runs. */
    public static NvrStandIn running() {
        return running;
    }

    /** videoPort, discoveryPort, peerPort or httpPort (plain HTTP beside the main port) below 0 leaves that part off; 0 picks a free port. */
    public NvrStandIn start(int port, boolean https, int videoPort, int discoveryPort, int peerPort, int httpPort) throws Exception {
        this.https = https;
        SSLContext ssl = null;
        if (https) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(new File(dir, "nvr-standin.p12").toPath())) {
                keyStore.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "standin".toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        }
        api = new MiniHttpServer(port, ssl, this::handleApi);
        if (httpPort >= 0) {
            plain = new MiniHttpServer(httpPort, null, this::handleApi);
        }
        if (videoPort >= 0) {
            video = new MiniHttpServer(videoPort, ssl, this::handleVideo);
        }
        if (discoveryPort >= 0) {
            discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), discoveryPort));
            Thread thread = new Thread(this::answerDiscovery, "nvr-stand-in-discovery");
            thread.setDaemon(true);
            thread.start();
        }
        if (peerPort >= 0) {
            peer = new ServerSocket(peerPort, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(this::acceptPeers, "nvr-stand-in-peer");
            thread.setDaemon(true);
            thread.start();
        }
        return this;
    }

    public void stop() {
        expirePeers();
        if (peer != null) {
            try {
                peer.close();
            } catch (IOException ignored) {
            }
        }
        if (discovery != null) {
            discovery.close();
        }
        if (video != null) {
            video.close();
        }
        if (plain != null) {
            plain.close();
        }
        if (api != null) {
            api.close();
        }
        ticker.shutdownNow();
    }

    public int getPort() {
        return api.port();
    }

    public int getHttpPort() {
        return plain != null ? plain.port() : -1;
    }

    public int getVideoPort() {
        return video != null ? video.port() : -1;
    }

    public int getDiscoveryPort() {
        return discovery != null ? discovery.getLocalPort() : -1;
    }

    /** Where the data-channel links are taken: the device's peer address for CloudStandIn.setPeer. */
    public int getPeerPort() {
        return peer != null ? peer.getLocalPort() : -1;
    }

    public String getUrl() {
        return (https ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    /** A recording as kept now (the data file's keys), or null once deleted. */
    public synchronized JsonObject getRecording(String id) {
        JsonObject recording = recording(id);
        return recording != null ? recording.deepCopy() : null;
    }

    /** The recorder's software version from now on (the server's firmwareVersion), as after an update. */
    public synchronized void setFirmwareVersion(String version) {
        server.addProperty("firmwareVersion", version);
    }

    /** A camera as kept (by _id or uuid), changed in place under synchronized (this stand-in) without a push; null if none. */
    public JsonObject getCamera(String id) {
        return camera(id);
    }

    /** The binary messages (audio) received on a camera's talkback socket, by camera uuid; empty if none. */
    public List<byte[]> getTalkback(String cameraUuid) {
        return talkback.getOrDefault(cameraUuid, java.util.Collections.emptyList());
    }

    /** Ends every session, as a recorder does when sessions time out; the next call gets 401. */
    public void expireSessions() {
        sessions.clear();
        for (MiniHttpServer.WebSocket socket : updateSockets) {
            socket.close();
        }
        expirePeers();
    }

    private void expirePeers() {
        for (PeerConnection link : peers) {
            link.close();
        }
        peers.clear();
    }

    /**
     * Hook for a camera stand-in: a camera set up to use this recorder (controllerId its _id or
     * uuid) connects. A camera not known by its MAC is added as it is given, with a new _id and
     * uuid; the known one is pushed to /ws/update again. login checks the user name and password
     * the recorder is given to adopt it (PUT/PATCH "managed": true), which makes it provisioned.
     * Returns the recorder's camera, or null when the camera was set up for another recorder.
     */
    public synchronized JsonObject connectCamera(JsonObject camera, String controllerId, BiPredicate<String, String> login) {
        if (!str(server, "_id").equals(controllerId) && !str(server, "uuid").equals(controllerId)) {
            return null;
        }
        JsonObject known = null;
        for (JsonObject existing : cameras) {
            if (str(camera, "mac").equalsIgnoreCase(str(existing, "mac"))) {
                known = existing;
            }
        }
        if (known == null) {
            known = camera.deepCopy();
            known.addProperty("_id", Long.toHexString(random.nextLong()));
            known.addProperty("uuid", UUID.randomUUID().toString());
            cameras.add(known);
        }
        cameraLogins.put(str(known, "_id"), login);
        push("camera", known);
        return known;
    }

    // ---------------------------------------------------------------------------------------- REST

    private synchronized MiniHttpServer.Response handleApi(MiniHttpServer.Request r) throws Exception {
        if (r.path.equals("/ws/update") && r.isWebSocket()) {
            if (session(r) == null) {
                return error(401, "Unauthorized");
            }
            MiniHttpServer.Response response = new MiniHttpServer.Response(101, null, new byte[0]);
            response.onOpen = socket -> {
                updateSockets.add(socket);
                socket.onClose = () -> updateSockets.remove(socket);
            };
            return response;
        }
        if (r.path.equals("/camera/manage") && r.method.equals("POST")) {
            return manageCamera(body(r));
        }
        if (!r.path.startsWith("/api/2.0/")) {
            return error(404, "Not found");
        }
        String[] p = r.path.substring("/api/2.0/".length()).split("/");
        String m = r.method;

        if (p[0].equals("login") && m.equals("POST")) {
            return login(r);
        }
        if (p[0].equals("hls") || p[0].equals("playlist")) {
            return hls(p);
        }
        String token = r.cookie(COOKIE);
        JsonObject user = session(r);
        if (user == null) {
            return error(401, "Unauthorized");
        }
        MiniHttpServer.Response response = route(r, m, p, user);
        response.headers.put("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        return response;
    }

    private MiniHttpServer.Response route(MiniHttpServer.Request r, String m, String[] p, JsonObject user) throws Exception {
        String id = p.length > 1 ? p[p.length - 1] : null;
        switch (p[0]) {
            case "server":
                return json(data(serverJson()));
            case "setting":
                JsonObject settings = new JsonObject();
                settings.add("systemSettings", server.get("systemSettings"));
                return json(data(settings));
            case "user":
                return json(data(userJson(user)));
            case "camera":
                if (p.length == 1) {
                    JsonArray list = new JsonArray();
                    for (JsonObject camera : cameras) {
                        if (permission(user, camera) != 0) {
                            list.add(camera);
                        }
                    }
                    return json(list(list));
                }
                if (p[1].equals("manage-payload")) {
                    // the "mgmt" part of what the app sends a camera over Bluetooth (it adds "wifi")
                    JsonObject mgmt = new JsonObject();
                    JsonArray hosts = new JsonArray();
                    hosts.add("127.0.0.1:" + getPort());
                    mgmt.add("hosts", hosts);
                    mgmt.addProperty("protocol", https ? "wss" : "ws");
                    String manageToken = Long.toHexString(random.nextLong());
                    manageTokens.add(manageToken);
                    mgmt.addProperty("token", manageToken);
                    JsonObject payload = new JsonObject();
                    payload.add("mgmt", mgmt);
                    return json(data(payload));
                }
                JsonObject camera = camera(id);
                if (camera == null || permission(user, camera) == 0) {
                    return error(404, "Camera not found");
                }
                if (m.equals("GET")) {
                    return json(data(camera));
                }
                if ((permission(user, camera) & 0x2) == 0) {
                    return error(403, "Not allowed");
                }
                if (p[1].equals("talkback")) {
                    JsonObject channel = new JsonObject();
                    channel.addProperty("channelUri", "talkback/" + str(camera, "uuid"));
                    return json(data(channel));
                }
                if (p[1].equals("resetimage") && initialIspSettings.containsKey(str(camera, "_id"))) {
                    camera.add("ispSettings", initialIspSettings.get(str(camera, "_id")).deepCopy());
                } else if (p[1].equals("upgrade")) {
                    camera.add("firmwareVersion", server.get("firmwareVersion"));
                } else if (m.equals("PUT") || m.equals("PATCH")) {
                    JsonObject body = body(r);
                    // adopting a camera that connected by itself: the recorder logs in to it
                    if (cameraLogins.containsKey(str(camera, "_id")) && body.has("managed")
                            && body.get("managed").getAsBoolean() && !camera.get("managed").getAsBoolean()) {
                        if (!cameraLogins.get(str(camera, "_id")).test(str(body, "username"), str(body, "password"))) {
                            return error(400, "Camera login failed");
                        }
                        camera.addProperty("provisioned", true);
                    }
                    body.remove("_id");
                    body.remove("uuid");
                    body.remove("password");
                    merge(camera, body);
                }
                push("camera", camera);
                return json(data(camera));
            case "cloud":
                if (p[1].equals("associate")) {
                    server.addProperty("deviceId", UUID.randomUUID().toString());
                    JsonObject device = new JsonObject();
                    device.add("deviceId", server.get("deviceId"));
                    return json(data(device));
                }
                server.remove("deviceId");
                return json(list(new JsonArray()));
            case "recording":
                if (p.length == 1) {
                    return recordingList(r, user);
                }
                JsonObject recording = recording(p[1]);
                if (recording == null || (permission(user, camera(cameraOf(recording))) & 0x10) == 0) {
                    return json(list(new JsonArray()));
                }
                if (p.length > 2) {
                    return media(segmentMp4, "video/mp4");
                }
                return recordingChange(r, m, recording, permission(user, camera(cameraOf(recording))));
            case "download":
                return recording(p[2]) != null ? media(segmentMp4, "video/mp4") : error(404, "Recording not found");
            case "video":
                JsonObject played = recording(p[2]);
                if (played == null) {
                    return error(404, "Recording not found");
                }
                return p[3].equals("playlist.json") ? json(playlist(played))
                        : media(segment(Integer.parseInt(p[3].replace(".mp4", ""))), "video/mp4");
            case "stream":
                JsonObject streamed = camera(p[1]);
                JsonArray streams = new JsonArray();
                if (streamed != null && "CONNECTED".equals(str(streamed, "state")) && video != null) {
                    JsonObject stream = new JsonObject();
                    String name = str(streamed, "uuid") + "_" + p[2];
                    stream.addProperty("streamName", name);
                    stream.addProperty("url", (https ? "wss" : "ws") + "://127.0.0.1:" + video.port() + "/" + name);
                    streams.add(stream);
                }
                return json(list(streams));
            case "snapshot":
                if (p[1].equals("camera")) {
                    JsonObject shot = camera(p[2]);
                    if (shot == null) {
                        return error(404, "Camera not found");
                    }
                    boolean live = "CONNECTED".equals(str(shot, "state"));
                    return snapshot(r, live ? str(shot, "uuid").hashCode() : 0x808080, live);
                }
                return recording(id) != null ? snapshot(r, id.hashCode(), false) : error(404, "Recording not found");
            default:
                return error(404, "Not found");
        }
    }

    /**
     * A camera given a manage-payload token (over Bluetooth) announces itself with it
     * ({"token","mac","model","firmwareVersion"}): it connects (connectCamera) as a managed camera,
     * modelled on the data file's first camera. Each token is good once.
     */
    private MiniHttpServer.Response manageCamera(JsonObject announce) {
        if (!manageTokens.remove(String.valueOf(str(announce, "token"))) || str(announce, "mac") == null) {
            return error(401, "Unknown token");
        }
        JsonObject camera = cameras.get(0).deepCopy();
        camera.addProperty("name", str(announce, "model"));
        camera.addProperty("model", str(announce, "model"));
        camera.addProperty("mac", str(announce, "mac"));
        camera.addProperty("firmwareVersion", str(announce, "firmwareVersion"));
        camera.addProperty("managed", true);
        camera.addProperty("provisioned", false);
        camera.addProperty("state", "CONNECTED");
        return json(data(connectCamera(camera, str(server, "uuid"), (user, password) -> true)));
    }

    private MiniHttpServer.Response login(MiniHttpServer.Request r) throws IOException {
        JsonObject credentials = body(r);
        JsonObject user = user(str(credentials, "email"));
        if (user != null && str(user, "password").equals(str(credentials, "password"))) {
            MiniHttpServer.Response response = json(data(userJson(user)));
            response.headers.put("Set-Cookie", COOKIE + "=" + newSession(user) + "; Path=/");
            return response;
        }
        return error(403, "Invalid credentials");
    }

    /** By user name or email. */
    private JsonObject user(String name) {
        for (JsonObject user : users) {
            if (name != null && (name.equals(str(user, "username")) || name.equals(str(user, "email")))) {
                return user;
            }
        }
        return null;
    }

    private String newSession(JsonObject user) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, new Object[]{user, System.currentTimeMillis()});
        return token;
    }

    private JsonObject session(MiniHttpServer.Request r) {
        String token = r.cookie(COOKIE);
        Object[] session = token != null ? sessions.get(token) : null;
        if (session == null || System.currentTimeMillis() - (Long) session[1] > sessionTimeoutMs) {
            if (token != null) {
                sessions.remove(token);
            }
            return null;
        }
        session[1] = System.currentTimeMillis();
        return (JsonObject) session[0];
    }

    private MiniHttpServer.Response recordingList(MiniHttpServer.Request r, JsonObject user) {
        String archived = r.param("archived") != null ? r.param("archived") : r.param("locked");
        String from = r.param("starttime") != null ? r.param("starttime") : r.param("startTime");
        String to = r.param("endtime") != null ? r.param("endtime") : r.param("endTime");
        List<String> causes = new ArrayList<>(r.params("cause[]"));
        causes.addAll(r.params("eventType[]"));
        List<String> wantedCameras = r.params("cameras[]");
        List<JsonObject> visible = new ArrayList<>();
        List<JsonObject> filtered = new ArrayList<>();
        for (JsonObject recording : recordings) {
            JsonObject camera = camera(cameraOf(recording));
            if ((permission(user, camera) & 0x10) == 0) {
                continue;
            }
            visible.add(recording);
            if ((archived == null || Boolean.parseBoolean(archived) == recording.get("archived").getAsBoolean())
                    && (from == null || recording.get("endTime").getAsLong() >= Long.parseLong(from))
                    && (to == null || recording.get("startTime").getAsLong() <= Long.parseLong(to))
                    && (causes.isEmpty() || causes.contains(str(recording, "cause"))
                        || causes.contains(str(recording, "cause") + "Recording"))
                    && (wantedCameras.isEmpty() || wantedCameras.contains(str(camera, "uuid"))
                        || wantedCameras.contains(str(camera, "_id")))) {
                filtered.add(recording);
            }
        }
        String sortBy = r.param("sortby") != null ? r.param("sortby") : r.param("sortBy") != null ? r.param("sortBy") : "startTime";
        Comparator<JsonObject> order = Comparator.comparing(rec -> rec.has(sortBy) ? rec.get(sortBy).getAsString() : "",
                Comparator.comparing((String s) -> s.length()).thenComparing(s -> s));
        filtered.sort("asc".equals(r.param("sort")) ? order : order.reversed());
        int skip = r.param("skip") != null ? Integer.parseInt(r.param("skip")) : 0;
        int limit = r.param("limit") != null ? Integer.parseInt(r.param("limit")) : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        for (int i = skip; i < filtered.size() && i - skip < limit; i++) {
            list.add(recordingJson(filtered.get(i)));
        }
        JsonObject result = list(list);
        JsonObject meta = new JsonObject();
        meta.addProperty("totalCount", visible.size());
        meta.addProperty("filteredCount", filtered.size());
        result.add("meta", meta);
        return json(result);
    }

    private MiniHttpServer.Response recordingChange(MiniHttpServer.Request r, String m, JsonObject recording, int permission)
            throws IOException {
        if (m.equals("GET")) {
            return json(data(recordingJson(recording)));
        }
        if (m.equals("DELETE")) {
            if ((permission & 0x40) == 0) {
                return error(403, "Not allowed");
            }
            recordings.remove(recording);
            return json(list(new JsonArray()));
        }
        if ((permission & 0x20) == 0) {
            return error(403, "Not allowed");
        }
        JsonObject body = body(r);
        if (body.has("locked")) {
            body.add("archived", body.remove("locked"));
        }
        body.remove("_id");
        body.remove("cameras");
        merge(recording, body);
        push("recording", recordingJson(recording));
        return json(data(recordingJson(recording)));
    }

    /** Segments of 2 s, each made from the one media file (see segment). */
    private JsonObject playlist(JsonObject recording) {
        long start = recording.get("startTime").getAsLong();
        long count = Math.max(1, (recording.get("endTime").getAsLong() - start + SEGMENT_MS - 1) / SEGMENT_MS);
        JsonArray segments = new JsonArray();
        for (int i = 0; i < count; i++) {
            JsonObject segment = new JsonObject();
            segment.addProperty("media", i + ".mp4");
            segment.addProperty("duration", SEGMENT_MS);
            segments.add(segment);
        }
        JsonObject period = new JsonObject();
        period.addProperty("start", start);
        period.addProperty("end", start + count * SEGMENT_MS);
        period.addProperty("segmentOffset", 0);
        period.add("segments", segments);
        JsonArray periods = new JsonArray();
        periods.add(period);
        JsonObject playlist = new JsonObject();
        playlist.addProperty("duration", count * SEGMENT_MS);
        playlist.add("periods", periods);
        return playlist;
    }

    /**
     * Segment n of a recording: the media file (a fragmented MP4) with every fragment's decode
     * time (tfdt) moved n segments on, in its track's time scale, so a recording's segments carry
     * one running clock.
     */
    private byte[] segment(int n) {
        ByteBuffer mp4 = ByteBuffer.wrap(segmentMp4.clone());
        Map<Integer, Long> timeScales = new HashMap<>();
        shiftDecodeTimes(mp4, 0, mp4.limit(), timeScales, new int[1], (long) n * SEGMENT_MS);
        return mp4.array();
    }

    /** Walks the boxes in [from, to): tkhd and mdhd give each track's time scale, tfhd and tfdt the fragments' times. */
    private static void shiftDecodeTimes(ByteBuffer mp4, int from, int to, Map<Integer, Long> timeScales, int[] track, long shiftMs) {
        for (int at = from; at + 8 <= to; ) {
            int size = mp4.getInt(at);
            String type = new String(mp4.array(), at + 4, 4, StandardCharsets.US_ASCII);
            boolean v1 = mp4.get(at + 8) == 1;
            switch (type) {
                case "moov": case "trak": case "mdia": case "moof": case "traf":
                    shiftDecodeTimes(mp4, at + 8, at + size, timeScales, track, shiftMs);
                    break;
                case "tkhd":
                    track[0] = mp4.getInt(at + (v1 ? 28 : 20));
                    break;
                case "mdhd":
                    timeScales.put(track[0], mp4.getInt(at + (v1 ? 28 : 20)) & 0xffffffffL);
                    break;
                case "tfhd":
                    track[0] = mp4.getInt(at + 12);
                    break;
                case "tfdt":
                    long shift = shiftMs * timeScales.get(track[0]) / 1000;
                    if (v1) {
                        mp4.putLong(at + 12, mp4.getLong(at + 12) + shift);
                    } else {
                        mp4.putInt(at + 12, (int) (mp4.getInt(at + 12) + shift));
                    }
                    break;
                default:
                    break;
            }
            at += size;
        }
    }

    /** hls/{mobileKey}/{cameraId}/playlist.m3u8 (live) and playlist/{mobileKey}/{recordingId}/playlist.m3u8 (recorded). */
    private MiniHttpServer.Response hls(String[] p) {
        boolean keyKnown = false;
        for (JsonObject user : users) {
            keyKnown |= p.length > 3 && p[1].equals(str(user, "mobileKey"));
        }
        if (!keyKnown) {
            return error(401, "Unauthorized");
        }
        boolean live = p[0].equals("hls");
        if (live ? camera(p[2]) == null : recording(p[2]) == null) {
            return error(404, "Not found");
        }
        if (p[3].endsWith(".ts")) {
            return media(liveTs, "video/mp2t");
        }
        long first = live ? System.currentTimeMillis() / 1000 : 0;
        long count = live ? 3 : Math.max(1, (recording(p[2]).get("endTime").getAsLong()
                - recording(p[2]).get("startTime").getAsLong() + 999) / 1000);
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:")
                .append(first).append('\n');
        for (long i = first; i < first + count; i++) {
            m3u8.append("#EXTINF:1.0,\n").append(i).append(".ts\n");
        }
        if (!live) {
            m3u8.append("#EXT-X-ENDLIST\n");
        }
        return new MiniHttpServer.Response(200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    private MiniHttpServer.Response snapshot(MiniHttpServer.Request r, int rgb, boolean live) throws IOException {
        int width = Math.min(r.param("width") != null ? Integer.parseInt(r.param("width")) : 320, 1920);
        int height = Math.min(r.param("height") != null ? Integer.parseInt(r.param("height")) : width * 3 / 4, 1080);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // a plain colour per camera or recording; a live camera gets a bar that moves with the clock
        int bar = (int) (System.currentTimeMillis() / 100 % width);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, live && Math.abs(x - bar) < width / 20 ? 0xffffff : (rgb & 0x7f7f7f) + (y * 0x40 / height));
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return media(jpeg.toByteArray(), "image/jpeg");
    }

    // ------------------------------------------------------------------------------- video sockets

    /** /{cameraUuid}_{channel}?type=ubnt&audioId=..&videoId=.. and talkback/{cameraUuid}. */
    private MiniHttpServer.Response handleVideo(MiniHttpServer.Request r) {
        synchronized (this) {
            if (!r.isWebSocket() || session(r) == null) {
                return error(401, "Unauthorized");
            }
            String name = r.path.substring(1);
            MiniHttpServer.Response response = new MiniHttpServer.Response(101, null, new byte[0]);
            if (name.startsWith("talkback/")) {
                List<byte[]> received = talkback.computeIfAbsent(name.substring(9), k -> new java.util.concurrent.CopyOnWriteArrayList<>());
                response.onOpen = socket -> socket.onBinary = audio -> {
                    if (received.isEmpty()) {
                        System.out.println("NVR stand-in: talkback audio arriving for camera " + name.substring(9));
                    }
                    received.add(audio);
                };
                return response;
            }
            JsonObject camera = camera(name.contains("_") ? name.substring(0, name.lastIndexOf('_')) : name);
            if (camera == null || !"CONNECTED".equals(str(camera, "state"))) {
                return error(404, "Stream not found");
            }
        }
        int trackId = r.param("videoId") != null ? Integer.parseInt(r.param("videoId")) : 1001;
        MiniHttpServer.Response response = new MiniHttpServer.Response(101, null, new byte[0]);
        response.onOpen = socket -> {
            AtomicInteger frame = new AtomicInteger();
            ScheduledFuture<?> sender = ticker.scheduleAtFixedRate(() -> {
                int n = frame.getAndIncrement();
                try {
                    // 10 frames per second on a 90 kHz clock; the stream loops at its first (key) frame
                    socket.send(2, packet(trackId, n % accessUnits.size() == 0, n, n * 9000L, accessUnits.get(n % accessUnits.size())));
                } catch (IOException e) {
                    socket.close();
                    throw new RuntimeException(e);
                }
            }, 0, 100, TimeUnit.MILLISECONDS);
            socket.onClose = () -> sender.cancel(false);
        };
        return response;
    }

    /**
     * One whole frame in one packet: track id, flags BEGIN|END|HAS_DTS (+CONTEXT_BEGIN on a key
     * frame), clock rate, counter, 32-bit DTS, payload size, payload padded to 4 bytes.
     */
    static byte[] packet(int trackId, boolean keyFrame, int counter, long dts, byte[] payload) {
        int padding = (4 - payload.length % 4) % 4;
        ByteBuffer packet = ByteBuffer.allocate(16 + payload.length + padding);
        byte b0 = 1;
        byte b1 = (byte) (trackId >> 8);
        byte b2 = (byte) trackId;
        packet.put(b0).put(b1).put(b2).put((byte) (b0 ^ b1 ^ b2));
        packet.put((byte) (0xc8 | (keyFrame ? 0x20 : 0))).put((byte) CLOCK_90KHZ).putShort((short) counter);
        packet.putInt((int) dts).putInt(payload.length).put(payload);
        return packet.array();
    }

    // ---------------------------------------------------------------------------- data-channel peer

    private void acceptPeers() {
        while (!peer.isClosed()) {
            try {
                Socket socket = peer.accept();
                PeerLink link = new PeerLink(newSession(user(cloudUser)));
                link.connection = PeerConnection.accept(socket, link);
                peers.add(link.connection);
            } catch (IOException e) {
                // closed, or one failed accept
            }
        }
    }

    /** One link, signed in as the cloud user for as long as it lasts. */
    private final class PeerLink implements PeerConnection.Observer {
        final String token;
        volatile PeerConnection connection;

        PeerLink(String token) {
            this.token = token;
        }

        @Override
        public void onDataChannel(final DataChannel channel) {
            final boolean compressed = channel.label().endsWith("WithCompression");
            if (channel.label().startsWith("update")) {
                updateChannels.put(channel, compressed);
            }
            channel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onStateChange() {
                    if (channel.state() == DataChannel.State.CLOSED) {
                        updateChannels.remove(channel);
                    }
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    if (channel.label().startsWith("api")) {
                        answer(channel, compressed, token, buffer.data);
                    }
                }
            });
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            if (state == PeerConnection.IceConnectionState.FAILED) {
                sessions.remove(token);
                peers.remove(connection);
                connection.close();
            }
        }

        @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
        @Override public void onIceCandidate(IceCandidate candidate) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onRenegotiationNeeded() { }
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { }
    }

    /**
     * | length (4) | message id (8) | header length (4) | header {"path","method"[,"query"]} | body |:
     * run through handleApi with the link's session, answered in the same layout (message id
     * echoed, header {"statusCode","headers"}) in chunks after the first, which holds the header.
     */
    private void answer(DataChannel channel, boolean compressed, String token, ByteBuffer data) {
        data.getInt();
        long id = data.getLong();
        byte[] head = new byte[data.getInt()];
        data.get(head);
        MiniHttpServer.Request r = new MiniHttpServer.Request();
        r.body = new byte[data.remaining()];
        data.get(r.body);
        r.headers.put("cookie", COOKIE + "=" + token);
        MiniHttpServer.Response response;
        try {
            JsonObject header = new JsonParser().parse(new String(head, StandardCharsets.UTF_8)).getAsJsonObject();
            r.method = str(header, "method");
            MiniHttpServer.target(r, str(header, "path") + (header.has("query") ? "?" + str(header, "query") : ""));
            response = handleApi(r);
        } catch (Exception e) {
            response = new MiniHttpServer.Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        JsonObject headers = new JsonObject();
        if (response.type != null) {
            headers.addProperty("Content-Type", response.type);
        }
        response.headers.forEach(headers::addProperty);
        JsonObject answerHeader = new JsonObject();
        answerHeader.addProperty("statusCode", response.status);
        answerHeader.add("headers", headers);
        byte[] headBytes = answerHeader.toString().getBytes(StandardCharsets.UTF_8);
        byte[] body = compressed && response.type != null && response.type.startsWith("application/json")
                ? deflate(response.body) : response.body;
        byte[] bytes = ByteBuffer.allocate(16 + headBytes.length + body.length).putInt(12 + headBytes.length + body.length)
                .putLong(id).putInt(headBytes.length).put(headBytes).put(body).array();
        for (int off = 0; off < bytes.length; off += CHUNK) {
            channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes, off, Math.min(CHUNK, bytes.length - off)), true));
        }
    }

    private static byte[] deflate(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(out)) {
            zlib.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e); // in memory
        }
        return out.toByteArray();
    }

    // ----------------------------------------------------------------------------------- discovery

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                if (request.getLength() < 4 || buffer[0] != 1) {
                    continue;
                }
                byte[] mac = new byte[6];
                String[] hex = str(server, "mac").split(":");
                for (int i = 0; i < 6; i++) {
                    mac[i] = (byte) Integer.parseInt(hex[i], 16);
                }
                ByteArrayOutputStream items = new ByteArrayOutputStream();
                item(items, 0x01, mac);
                item(items, 0x02, ByteBuffer.allocate(10).put(mac).put(InetAddress.getLoopbackAddress().getAddress()).array());
                item(items, 0x03, str(server, "firmwareVersion").getBytes(StandardCharsets.UTF_8));
                item(items, 0x0b, str(server, "name").getBytes(StandardCharsets.UTF_8));
                item(items, 0x0c, str(server, "platform").getBytes(StandardCharsets.UTF_8));
                item(items, 0x0d, str(server, "_id").getBytes(StandardCharsets.UTF_8));
                item(items, 0x0f, ByteBuffer.allocate(4).putInt((https ? 1 << 16 : 0) | getPort()).array());
                byte[] body = items.toByteArray();
                byte[] answer = ByteBuffer.allocate(4 + body.length).put((byte) 1).put((byte) 0)
                        .putShort((short) body.length).put(body).array();
                discovery.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one bad datagram
            }
        }
    }

    private static void item(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    // ------------------------------------------------------------------------------------- helpers

    private JsonObject serverJson() {
        JsonObject json = server.deepCopy();
        json.remove("mac");
        json.remove("platform");
        return json;
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject account = new JsonObject();
        account.add("_id", user.get("_id"));
        account.add("email", user.get("email"));
        account.add("name", user.get("name"));
        JsonObject userGroup = new JsonObject();
        userGroup.add("cameraPermissions", user.has("cameraPermissions") ? user.get("cameraPermissions") : new JsonObject());
        JsonObject json = new JsonObject();
        json.add("_id", user.get("_id"));
        json.add("account", account);
        json.add("apiKey", user.get("apiKey"));
        json.add("mobileKey", user.get("mobileKey"));
        json.add("admin", user.get("admin"));
        json.addProperty("superAdmin", false);
        json.add("userGroup", userGroup);
        return json;
    }

    /**
     * Stored with the 3.1 keys (cause, archived, camera uuids in "cameras"); the other versions'
     * names for the flag and cause (locked, eventType) are sent as well. A recorder of another
     * version than 3.1 sends only its own keys, with camera ids in "cameras".
     */
    private JsonObject recordingJson(JsonObject recording) {
        JsonObject json = recording.deepCopy();
        json.add("locked", recording.get("archived"));
        json.addProperty("eventType", str(recording, "cause") + "Recording");
        String[] version = str(server, "firmwareVersion").split("\\.");
        if (!version[0].equals("3") || version.length < 2 || !version[1].equals("1")) {
            json.remove("cause");
            json.remove("archived");
            JsonArray ids = new JsonArray();
            for (JsonElement uuid : recording.getAsJsonArray("cameras")) {
                JsonObject camera = camera(uuid.getAsString());
                ids.add(camera != null ? str(camera, "_id") : uuid.getAsString());
            }
            json.add("cameras", ids);
        }
        return json;
    }

    private static String cameraOf(JsonObject recording) {
        return recording.getAsJsonArray("cameras").get(0).getAsString();
    }

    /** Admins may do anything; others have the bit mask their user lists for the camera's id. */
    private static int permission(JsonObject user, JsonObject camera) {
        if (user.get("admin").getAsBoolean()) {
            return 0xff;
        }
        JsonObject permissions = user.getAsJsonObject("cameraPermissions");
        return camera != null && permissions != null && permissions.has(str(camera, "_id"))
                ? permissions.get(str(camera, "_id")).getAsInt() : 0;
    }

    /** Cameras are found by _id or uuid, as the app uses either, by controller version. */
    private JsonObject camera(String id) {
        for (JsonObject camera : cameras) {
            if (str(camera, "_id").equals(id) || str(camera, "uuid").equals(id)) {
                return camera;
            }
        }
        return null;
    }

    private JsonObject recording(String id) {
        for (JsonObject recording : recordings) {
            if (str(recording, "_id").equals(id)) {
                return recording;
            }
        }
        return null;
    }

    private void push(String type, JsonObject data) {
        JsonObject update = new JsonObject();
        update.addProperty("dataType", type);
        update.add("data", data);
        for (MiniHttpServer.WebSocket socket : updateSockets) {
            try {
                socket.sendText(update.toString());
            } catch (IOException e) {
                socket.close();
            }
        }
        byte[] text = update.toString().getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<DataChannel, Boolean> channel : updateChannels.entrySet()) {
            byte[] body = channel.getValue() ? deflate(text) : text;
            channel.getKey().send(new DataChannel.Buffer(ByteBuffer.wrap(ByteBuffer.allocate(4 + body.length)
                    .putInt(body.length).put(body).array()), true));
        }
    }

    private static void merge(JsonObject target, JsonObject changes) {
        for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
            JsonElement old = target.get(change.getKey());
            if (old != null && old.isJsonObject() && change.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), change.getValue().getAsJsonObject());
            } else {
                target.add(change.getKey(), change.getValue());
            }
        }
    }

    static JsonObject body(MiniHttpServer.Request r) throws IOException {
        try {
            return new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Body is not a JSON object", e);
        }
    }

    static String str(JsonElement object, String key) {
        JsonElement value = object == null ? null : object.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject data(JsonObject item) {
        JsonArray list = new JsonArray();
        list.add(item);
        return list(list);
    }

    private static JsonObject list(JsonArray items) {
        JsonObject json = new JsonObject();
        json.add("data", items);
        return json;
    }

    static MiniHttpServer.Response json(JsonObject json) {
        return new MiniHttpServer.Response(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static MiniHttpServer.Response media(byte[] bytes, String type) {
        return new MiniHttpServer.Response(200, type, bytes);
    }

    static MiniHttpServer.Response error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return new MiniHttpServer.Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
