package stubs.nvr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a camera in setup mode, the device the app's CameraService talks to over the
 * camera's own setup Wi-Fi (its hotspot, e.g. "Setup UVC Micro 4F2A"). It answers, over HTTP on
 * 127.0.0.1 only:
 * <ul>
 * <li>GET /api/version: {"version"} of the setup API the camera speaks ("0.1" or "1.0"); the other
 * calls are served under /api/{that version}/ only;</li>
 * <li>POST login {"username","password"}: {"fwver","mac","model"} and the AUTH_ID session cookie;
 * a wrong user name or password gets 401;</li>
 * <li>GET ap (session needed): the Wi-Fi networks the camera sees, [{"essid","encryption",
 * "auth_suites","signal","channel"}];</li>
 * <li>PUT setup (session needed): the network (wifiSsid, wifiKey "wpa"/"none", wifiPsk, netMode
 * "dhcp"/"static" with netIp...) and the recorder (ctlAddr, ctlUuid) to use, and the device name.
 * The camera then restarts: after "bootMillis" it joins that network if the network is in its list
 * and the key fits, and connects to the recorder stand-in it was started with, where it shows up
 * as a new, not yet managed camera (again every 2 s until the recorder adopts it with this
 * camera's user name and password).</li>
 * </ul>
 * The camera's hotspot name, setup API version, credentials, MAC, model, firmware, the networks in
 * range with their keys, and the camera JSON it gives the recorder come from a data file
 * (camera-data.json). The phone's side of Wi-Fi (scan results, joining the hotspot) is the host's.
 */
public class CameraStandIn {

    public static final String COOKIE = "AUTH_ID";
    private static final long ANNOUNCE_MS = 2000;

    private final JsonObject data;
    private final NvrStandIn recorder;
    private final String api;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-stand-in");
        t.setDaemon(true);
        return t;
    });

    private MiniHttpServer server;
    private ScheduledFuture<?> announcing;
    private volatile boolean adopted;

    /** recorder: the recorder stand-in the camera reaches once it is on the network (may be null). */
    public CameraStandIn(File dataFile, NvrStandIn recorder) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        this.recorder = recorder;
        api = "/api/" + NvrStandIn.str(data, "apiVersion") + "/";
    }

    /**
     * Args: port camera-data [recorder-port recorder-data]: the camera, and with the last two a
     * recorder stand-in (HTTPS, video port 7446, discovery 10001, data-channel peer 7447) it sets
     * itself up on. No args (the run command's): port 8080 and camera-data.json, set up on the
     * recorder stand-in NvrStandIn.main starts in the same JVM.
     */
    public static void main(String[] args) throws Exception {
        NvrStandIn recorder = null;
        if (args.length == 0) {
            args = new String[] {"8080", "stubs/stubs/nvr/camera-data.json"};
            while ((recorder = NvrStandIn.running()) == null) {
                Thread.sleep(100);
            }
        }
        if (args.length >= 4) {
            recorder = new NvrStandIn(new File(args[3])).start(Integer.parseInt(args[2]), true, 7446, 10001, 7447, 7080);
            System.out.println("NVR stand-in: " + recorder.getUrl());
        }
        CameraStandIn camera = new CameraStandIn(new File(args[1]), recorder).start(Integer.parseInt(args[0]));
        System.out.println("Camera stand-in: " + camera.getUrl() + ", hotspot \"" + camera.getSsid() + "\"");
        Thread.currentThread().join();
    }

    /** Port 0 picks a free port. */
    public CameraStandIn start(int port) throws IOException {
        server = new MiniHttpServer(port, null, this::handle);
        return this;
    }

    public void stop() {
        clock.shutdownNow();
        if (server != null) {
            server.close();
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.port();
    }

    /** The name of the camera's setup hotspot, for the host's Wi-Fi scan results. */
    public String getSsid() {
        return NvrStandIn.str(data, "ssid");
    }

    private synchronized MiniHttpServer.Response handle(MiniHttpServer.Request r) throws Exception {
        if (r.path.equals("/api/version") && r.method.equals("GET")) {
            JsonObject version = new JsonObject();
            version.add("version", data.get("apiVersion"));
            return NvrStandIn.json(version);
        }
        if (!r.path.startsWith(api)) {
            return NvrStandIn.error(404, "Not found");
        }
        String call = r.path.substring(api.length());
        if (call.equals("login") && r.method.equals("POST")) {
            JsonObject credentials = NvrStandIn.body(r);
            if (!login(NvrStandIn.str(credentials, "username"), NvrStandIn.str(credentials, "password"))) {
                return NvrStandIn.error(401, "Invalid username or password");
            }
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            sessions.add(token);
            JsonObject info = new JsonObject();
            info.add("fwver", data.get("firmwareVersion"));
            info.add("mac", data.get("mac"));
            info.add("model", data.get("model"));
            MiniHttpServer.Response response = NvrStandIn.json(info);
            response.headers.put("Set-Cookie", COOKIE + "=" + token + "; Path=/");
            return response;
        }
        String token = r.cookie(COOKIE);
        if (token == null || !sessions.contains(token)) {
            return NvrStandIn.error(401, "Unauthorized");
        }
        if (call.equals("ap") && r.method.equals("GET")) {
            JsonArray aps = new JsonArray();
            for (JsonElement network : data.getAsJsonArray("networks")) {
                JsonObject ap = network.getAsJsonObject().deepCopy();
                ap.remove("key");
                aps.add(ap);
            }
            return new MiniHttpServer.Response(200, "application/json; charset=utf-8",
                    aps.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (call.equals("setup") && r.method.equals("PUT")) {
            return setup(NvrStandIn.body(r));
        }
        return NvrStandIn.error(404, "Not found");
    }

    private MiniHttpServer.Response setup(JsonObject setup) {
        String ssid = NvrStandIn.str(setup, "wifiSsid");
        String mode = NvrStandIn.str(setup, "netMode");
        if (ssid == null || ssid.isEmpty() || !("dhcp".equals(mode) || "static".equals(mode))
                || ("static".equals(mode) && NvrStandIn.str(setup, "netIp") == null)) {
            return NvrStandIn.error(400, "wifiSsid and netMode (dhcp, or static with netIp) are needed");
        }
        if (announcing != null) {
            announcing.cancel(false);
        }
        announcing = clock.scheduleAtFixedRate(() -> connect(setup),
                data.get("bootMillis").getAsLong(), ANNOUNCE_MS, TimeUnit.MILLISECONDS);
        JsonObject applied = setup.deepCopy();
        applied.remove("wifiPsk");
        return NvrStandIn.json(applied);
    }

    /** After the restart: join the configured network, then reach the recorder (until adopted). */
    private void connect(JsonObject setup) {
        if (adopted || recorder == null || !joins(setup)) {
            announcing.cancel(false);
            return;
        }
        JsonObject camera = data.getAsJsonObject("camera").deepCopy();
        camera.add("name", setup.get("deviceName"));
        camera.addProperty("mac", NvrStandIn.str(data, "mac").replace(":", "")); // the recorder lists MACs without colons
        camera.add("model", data.get("model"));
        camera.add("firmwareVersion", data.get("firmwareVersion"));
        camera.addProperty("host", "static".equals(NvrStandIn.str(setup, "netMode")) ? NvrStandIn.str(setup, "netIp") : "127.0.0.1");
        camera.addProperty("state", "CONNECTED");
        camera.addProperty("managed", false);
        camera.addProperty("provisioned", false);
        if (recorder.connectCamera(camera, NvrStandIn.str(setup, "ctlUuid"), (user, password) -> adopted = login(user, password)) == null) {
            announcing.cancel(false); // set up for another recorder
        }
    }

    /** A network in range, open when "none" was chosen, or WPA with its key. */
    private boolean joins(JsonObject setup) {
        for (JsonElement element : data.getAsJsonArray("networks")) {
            JsonObject network = element.getAsJsonObject();
            if (NvrStandIn.str(network, "essid").equals(NvrStandIn.str(setup, "wifiSsid"))) {
                boolean open = "none".equals(NvrStandIn.str(network, "encryption"));
                return open ? "none".equals(NvrStandIn.str(setup, "wifiKey"))
                        : "wpa".equals(NvrStandIn.str(setup, "wifiKey"))
                        && NvrStandIn.str(network, "key").equals(NvrStandIn.str(setup, "wifiPsk"));
            }
        }
        return false;
    }

    private boolean login(String user, String password) {
        return NvrStandIn.str(data, "username").equals(user) && NvrStandIn.str(data, "password").equals(password);
    }
}
