package com.alvavia.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.functions.Action1;
import stubs.ble.BleCameraStandIn;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class BleCameraSessionTest {

    @Test
    public void authThenAccessPoints() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        new BleCameraStandIn(app, "02005E100021", "UVC Micro", DefaultAuth.DEFAULT_KEY)
                .addNetwork("Home", "secret", -50).powerOn();

        BleManagerConfig config = new BleManagerConfig();
        config.autoStripeWrites = false;
        config.loggingEnabled = true;
        BleManager manager = BleManager.get(app, config);
        manager.onResume();
        final List<BleDevice> found = new ArrayList<>();
        manager.startPeriodicScan(Interval.secs(2), Interval.secs(5),
                new BleManagerConfig.DefaultScanFilter(Collections.singletonList(UUID.fromString("021470b2-cf86-40c7-9267-f1c16a1f23dc"))),
                new BleManager.DiscoveryListener() {
                    @Override
                    public void onEvent(DiscoveryEvent e) {
                        found.add(e.device());
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        assertEquals("UVC Micro-02005E100021", found.get(0).getNative().getName());

        final List<String> states = new ArrayList<>();
        final UnifiBleDevice device = new UnifiBleDevice(found.get(0), new DeviceStateListener() {
            @Override
            public void onEvent(BleDevice.StateListener.StateEvent e) {
                states.add(e.toString());
                System.out.println("STATE " + e);
            }
        });
        device.connect();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println(states);
        final List<String> aps = new ArrayList<>();
        new AfvBleClient(device).getAP().subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                aps.add(s);
            }
        });
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println(aps);
        assertTrue(aps.get(0).contains("Home"));

        stubs.nvr.NvrStandIn nvr = new stubs.nvr.NvrStandIn(new java.io.File("stubs/stubs/nvr/nvr-data.json")).start(0, false, -1, -1);
        java.net.HttpURLConnection login = (java.net.HttpURLConnection) new java.net.URL(nvr.getUrl() + "/api/2.0/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.getOutputStream().write("{\"email\":\"admin\",\"password\":\"admin-pass\"}".getBytes());
        assertEquals(200, login.getResponseCode());
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        java.net.HttpURLConnection mp = (java.net.HttpURLConnection) new java.net.URL(nvr.getUrl() + "/api/2.0/camera/manage-payload").openConnection();
        mp.setRequestProperty("Cookie", cookie);
        String payloadResp = new String(okio.Okio.buffer(okio.Okio.source(mp.getInputStream())).readByteArray());
        String payload = new org.json.JSONObject(payloadResp).getJSONArray("data").getString(0);
        System.out.println("payload " + payload);
        final List<Integer> statuses = new ArrayList<>();
        AfvBleClient client = new AfvBleClient(device);
        client.sendManagementPayload(payload, "Home", "wrong").subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer s) {
                statuses.add(s);
            }
        });
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        client.sendManagementPayload(payload, "Home", "secret").subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer s) {
                statuses.add(s);
            }
        });
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        System.out.println(statuses);
        java.net.HttpURLConnection cams = (java.net.HttpURLConnection) new java.net.URL(nvr.getUrl() + "/api/2.0/camera").openConnection();
        cams.setRequestProperty("Cookie", cookie);
        String camList = new String(okio.Okio.buffer(okio.Okio.source(cams.getInputStream())).readByteArray());
        System.out.println(camList);
        assertTrue(camList.contains("02005E100021"));
        nvr.stop();
    }

    @Test
    public void wrongKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        byte[] key = new byte[32];
        key[0] = 1;
        new BleCameraStandIn(app, "02005E100021", "UVC Micro", key).addNetwork("Home", "secret", -50).powerOn();
        BleManagerConfig config = new BleManagerConfig();
        config.autoStripeWrites = false;
        config.loggingEnabled = true;
        config.taskTimeoutRequestFilter = null;
        BleManager manager = BleManager.get(app, config);
        manager.onResume();
        final List<BleDevice> found = new ArrayList<>();
        manager.startPeriodicScan(Interval.secs(2), Interval.secs(5),
                new BleManagerConfig.DefaultScanFilter(Collections.singletonList(UUID.fromString("021470b2-cf86-40c7-9267-f1c16a1f23dc"))),
                new BleManager.DiscoveryListener() {
                    @Override
                    public void onEvent(DiscoveryEvent e) {
                        found.add(e.device());
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> states = new ArrayList<>();
        final UnifiBleDevice device = new UnifiBleDevice(found.get(0), new DeviceStateListener() {
            @Override
            public void onEvent(BleDevice.StateListener.StateEvent e) {
                states.add(e.toString());
                System.out.println("STATE " + e);
            }
        });
        device.connect();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(states.get(states.size() - 1).contains("entered=[DISCONNECTED, ADVERTISING]"));
    }
}
