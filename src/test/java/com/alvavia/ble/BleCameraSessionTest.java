package com.alvavia.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.alvavia.ble.auth.DefaultAuth;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.DeviceStateListener;
import com.idevicesinc.sweetblue.utils.Interval;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okio.Okio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rx.functions.Action1;
import stubs.ble.BleCameraStandIn;
import stubs.nvr.NvrStandIn;

/**
 * The Bluetooth LE setup protocol against the simulated camera: found by a scan, connected and
 * authenticated (Diffie-Hellman through libsodium), then AfvBleClient's requests; the camera the
 * management payload was sent to joins the recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleCameraSessionTest {

    private static final String MAC = "02005E100021";

    private final Application app = RuntimeEnvironment.getApplication();
    private NvrStandIn nvr;
    private String cookie;

    @Before
    public void setUp() throws Exception {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        nvr = new NvrStandIn(new File("stubs/stubs/nvr/nvr-data.json")).start(0, false, -1, -1, -1);
        HttpURLConnection login = (HttpURLConnection) new URL(nvr.getUrl() + "/api/2.0/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.getOutputStream().write("{\"email\":\"admin\",\"password\":\"admin-pass\"}".getBytes());
        assertEquals(200, login.getResponseCode());
        cookie = login.getHeaderField("Set-Cookie").split(";")[0];
    }

    @After
    public void tearDown() {
        nvr.stop();
    }

    @Test
    public void cameraIsAuthenticatedListsNetworksAndJoinsRecorder() throws Exception {
        new BleCameraStandIn(app, MAC, "UVC Micro", DefaultAuth.DEFAULT_KEY).addNetwork("Home", "secret", -50).powerOn();
        List<BleDeviceState> entered = new ArrayList<>();
        UnifiBleDevice device = connect(entered);
        assertTrue(entered.contains(BleDeviceState.INITIALIZED));

        AfvBleClient client = new AfvBleClient(device);
        List<Object> results = new ArrayList<>();
        client.getAP().subscribe(collect(results));
        idle(2);
        assertTrue(results.get(0).toString().contains("\"essid\":\"Home\""));

        String payload = new JSONObject(get("/api/2.0/camera/manage-payload")).getJSONArray("data").getString(0);
        client.sendManagementPayload(payload, "Home", "wrong").subscribe(collect(results));
        idle(2);
        client.sendManagementPayload(payload, "Home", "secret").subscribe(collect(results));
        idle(2);
        assertEquals(400, results.get(1));
        assertEquals(200, results.get(2));
        assertTrue(get("/api/2.0/camera").contains("\"mac\":\"" + MAC + "\""));
    }

    @Test
    public void cameraWithAnotherKeyIsGivenUpAfterRetries() throws Exception {
        byte[] otherKey = new byte[32];
        otherKey[0] = 1;
        new BleCameraStandIn(app, MAC, "UVC Micro", otherKey).addNetwork("Home", "secret", -50).powerOn();
        List<BleDeviceState> entered = new ArrayList<>();
        connect(entered);

        assertTrue(entered.contains(BleDeviceState.AUTHENTICATING));
        assertFalse(entered.contains(BleDeviceState.INITIALIZED));
        assertEquals(BleDeviceState.DISCONNECTED, entered.get(entered.size() - 2));
    }

    private UnifiBleDevice connect(final List<BleDeviceState> entered) throws InterruptedException {
        BleManagerConfig config = new BleManagerConfig();
        config.autoStripeWrites = false;
        BleManager manager = BleManager.get(app, config);
        manager.onResume();
        final List<BleDevice> found = new ArrayList<>();
        manager.startPeriodicScan(Interval.secs(2), Interval.secs(5),
                new BleManagerConfig.DefaultScanFilter(Collections.singletonList(BleCameraStandIn.SERVICE_UUID)),
                new BleManager.DiscoveryListener() {
                    @Override
                    public void onEvent(DiscoveryEvent e) {
                        found.add(e.device());
                    }
                });
        idle(1);
        assertEquals("UVC Micro-" + MAC, found.get(0).getNative().getName());
        UnifiBleDevice device = new UnifiBleDevice(found.get(0), new DeviceStateListener() {
            @Override
            public void onEvent(BleDevice.StateListener.StateEvent e) {
                for (BleDeviceState state : BleDeviceState.values()) {
                    if (e.didEnter(state)) {
                        entered.add(state);
                    }
                }
            }
        });
        device.connect();
        idle(5);
        return device;
    }

    private static <T> Action1<T> collect(final List<Object> results) {
        return new Action1<T>() {
            @Override
            public void call(T result) {
                results.add(result);
            }
        };
    }

    private String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(nvr.getUrl() + path).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        return new String(Okio.buffer(Okio.source(connection.getInputStream())).readByteArray());
    }

    // Runs the main looper for the given simulated seconds, giving other threads time as well.
    private static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}
