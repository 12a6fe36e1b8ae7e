/*
 * Drives three Wi-Fi camera setup flows end to end under Robolectric. Each test starts a
 * CameraStandIn, sometimes on edited data, then walks the app from WelcomeActivity into the setup
 * fragments, waiting after each tap for the fragment in R.id.container to change. Scan results set
 * on the shadow WifiManager offer the app a WPA2 "Home" network and the camera's open hotspot.
 * PhoneWifi.enabled is polled until it names the network the app asked for, and PhoneWifi.join is
 * then called with that name. signIn runs before each test, and stop shuts the camera and recorder
 * down and clears the camera.url property.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.activity.WelcomeActivity;
import com.alvavia.unifivideo.adapter.CameraSelectionAdapter;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.otto.event.ActionBarEvent;
import com.alvavia.unifivideo.util.SessionUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.nvr.CameraStandIn;
import stubs.nvr.NvrStandIn;
import stubs.wifi.PhoneWifi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a camera over Wi-Fi, from the app's start signed in to the recorder stand-in,
 * with the camera stand-in behind the setup hotspot. The phone's Wi-Fi is Robolectric's: the test
 * plays the host, joining the network the app asks for and telling the app about it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupDeviceWifiTest {

    /**
     * Relative path, so it resolves against the test process's working directory; startCameraWith
     * reads the same file and writes an edited copy.
     */
    private static final File CAMERA_DATA = new File("stubs/stubs/nvr/camera-data.json");

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
    private NvrStandIn recorder;
    private CameraStandIn camera;
    private MainMenuActivity activity;

    @Before
    public void signIn() throws Exception {
        // The recorder must be running before login, since its URL is the server the session signs
        // in to.
        recorder = new NvrStandIn(new File("stubs/stubs/nvr/nvr-data.json")).start(0, false, -1, -1, -1, -1);
        // An AtomicBoolean, because the callback can fire on a network thread while await polls it
        // from the test thread.
        AtomicBoolean signedIn = new AtomicBoolean();
        SessionUtils.login(app, recorder.getUrl(), "admin", "admin-pass", new SessionUtils.LoginCallback() {
            // A refused login fails the whole test here rather than leaving await to time out
            // after 20 seconds.
            @Override public void onError(Throwable throwable) { throw new AssertionError(throwable); }
            @Override public void onConnected() { }
            @Override public void onSuccess() { signedIn.set(true); }
        });
        // The flows below start from the camera list, which needs a signed-in session, so nothing
        // proceeds until onSuccess has run.
        await(signedIn::get);
        // a phone without Bluetooth LE, on its home Wi-Fi
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        // The phone starts on "Home", the same network that startCamera lists as the WPA2 scan
        // result.
        PhoneWifi.join(app, "Home");
    }

    @After
    public void stop() {
        // camera is assigned only once startCamera has run, so a test that fails before that
        // leaves it null.
        if (camera != null) {
            camera.stop();
        }
        recorder.stop();
        // System properties last for the whole JVM, so without this the URL set in startCamera
        // would carry into the next test.
        System.clearProperty("camera.url");
    }

    @Test
    public void newCameraIsSetUpOnHomeWifiAndAdoptedIntoCameraList() throws Exception {
        startCamera(CAMERA_DATA);
        selectCameraHotspot();
        await(() -> shown() instanceof SetupDeviceNameFragment);

        SetupDeviceNameFragment name = (SetupDeviceNameFragment) shown();
        name.mCameraEdiText.setText("Porch");
        name.mContinueButton.performClick();
        // The list shows the networks the camera reports: two with the unedited data file, which
        // is why hiddenNetworkIsNamedByHand, after appending one entry, waits for three.
        await(() -> shown() instanceof SetupDeviceSelectNetworkFragment
                && ((SetupDeviceSelectNetworkFragment) shown()).mNetworkList.getCount() == 2);

        clickRow(((SetupDeviceSelectNetworkFragment) shown()).mNetworkList, 0); // "Home", WPA
        await(() -> shown() instanceof SetupDeviceConfigureNetworkFragment);
        ((SetupDeviceConfigureNetworkFragment) shown()).securityLayout.performClick();
        await(() -> shown() instanceof SetupDeviceNetworkSecurityFragment);
        shown().getView().findViewById(R.id.setup_device_network_security_wpa).performClick();
        await(() -> shown() instanceof SetupDeviceConfigureNetworkFragment);
        SetupDeviceConfigureNetworkFragment configure = (SetupDeviceConfigureNetworkFragment) shown();
        configure.passwordEditText.setText("home-wifi-pass");
        configure.continueButton.performClick();
        // Provisioning has started once the app asks for "Home" again, meaning it has left the
        // camera's hotspot.
        await(() -> shown() instanceof SetupDeviceProvisioningFragment && "Home".equals(PhoneWifi.enabled(app)));

        // the camera got its settings; the app goes back to the home network and waits for the
        // recorder to report the camera, adopts it, and shows it provisioned
        PhoneWifi.join(app, PhoneWifi.enabled(app));
        SetupDeviceProvisioningFragment provisioning = (SetupDeviceProvisioningFragment) shown();
        await(() -> provisioning.mViewCameras.getVisibility() == View.VISIBLE);

        provisioning.mViewCameras.performClick();
        await(() -> shown() instanceof ViewCameraFragment);
        // cameraNames ends every name with a newline, so contains matches "Porch" as a substring;
        // a camera named "Porch light" would match too.
        await(() -> cameraNames().contains("Porch"));
    }

    @Test
    public void changedCameraPasswordIsAskedForBeforeNaming() throws Exception {
        startCameraWith(data -> data.addProperty("password", "owner-set"));

        selectCameraHotspot(); // the app's default login is refused
        await(() -> shown() instanceof SetupDeviceUnauthorizedFragment);

        SetupDeviceUnauthorizedFragment unauthorized = (SetupDeviceUnauthorizedFragment) shown();
        unauthorized.mUsernameText.setText("ubnt");
        unauthorized.mPasswordText.setText("wrong");
        unauthorized.mContinueButton.performClick();
        // The button is disabled while the login attempt is in flight, so the check must come
        // straight after the click, before any looper pumping.
        assertFalse(unauthorized.mContinueButton.isEnabled());
        // Re-enabling marks the end of the refused attempt; the next line then confirms the app
        // stayed on the unauthorized screen.
        await(unauthorized.mContinueButton::isEnabled);
        assertTrue(shown() instanceof SetupDeviceUnauthorizedFragment);

        unauthorized.mPasswordText.setText("owner-set");
        unauthorized.mContinueButton.performClick();
        await(() -> shown() instanceof SetupDeviceNameFragment);
    }

    @Test
    public void hiddenNetworkIsNamedByHand() throws Exception {
        startCameraWith(data -> data.getAsJsonArray("networks").add(
                new JsonParser().parse("{\"essid\": \"\", \"encryption\": \"none\", \"signal\": -80}")));
        selectCameraHotspot();
        await(() -> shown() instanceof SetupDeviceNameFragment);
        ((SetupDeviceNameFragment) shown()).mCameraEdiText.setText("Shed");
        ((SetupDeviceNameFragment) shown()).mContinueButton.performClick();
        await(() -> shown() instanceof SetupDeviceSelectNetworkFragment
                && ((SetupDeviceSelectNetworkFragment) shown()).mNetworkList.getCount() == 3);

        clickRow(((SetupDeviceSelectNetworkFragment) shown()).mNetworkList, 2); // the hidden one
        await(() -> shown() instanceof SetupDeviceConfigureNetworkFragment);
        SetupDeviceConfigureNetworkFragment configure = (SetupDeviceConfigureNetworkFragment) shown();
        // A network chosen from this row carries no name of its own, so the name is typed into
        // mNetworkName; no password is set, matching the entry's "none" encryption.
        configure.mNetworkName.setText("Cafe Guest");
        configure.continueButton.performClick();
        await(() -> shown() instanceof SetupDeviceProvisioningFragment);
    }

    // ------------------------------------------------------------------------------------------

    private void startCamera(File data) throws Exception {
        // The camera is given the recorder so it can report to it. In the first test, provisioning
        // completes only once the recorder lists the camera.
        camera = new CameraStandIn(data, recorder).start(0);
        System.setProperty("camera.url", camera.getUrl());
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "02:00:5e:00:00:01", "[WPA2-PSK-CCMP][ESS]", -48, 2437),
                ShadowScanResult.newInstance(camera.getSsid(), "02:00:5e:00:00:02", "[ESS]", -40, 2412)));
    }

    /** Starts the camera on a copy of its data, changed as given. */
    private void startCameraWith(Consumer<JsonObject> change) throws Exception {
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(CAMERA_DATA.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(data);
        // TemporaryFolder.newFile throws if the name already exists in the folder, so each test
        // can call this at most once; the folder is removed after the test.
        File changed = folder.newFile("camera-data.json");
        Files.write(changed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        startCamera(changed);
    }

    /** From the app's start to the camera list, add a camera, pick its hotspot, join it. */
    private void selectCameraHotspot() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Since signIn has already logged in, WelcomeActivity is expected to start another
        // activity at once; its intent is replayed to build MainMenuActivity.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainMenuActivity.class, next).setup().visible().get();
        await(() -> shown() instanceof ViewCameraFragment);
        // The menu item id is built as Menu.FIRST plus the ordinal of IMAGE_RIGHT_1, the same id
        // SetupBtleDeviceTest clicks to open setup from the camera list.
        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + ActionBarEvent.BUTTON_TYPE.IMAGE_RIGHT_1.ordinal()));
        await(() -> shown() instanceof SetupDeviceFragment);
        ((SetupDeviceFragment) shown()).mNext.performClick();
        // Of the two scan results from startCamera, only one row is awaited here; clickRow below
        // picks that row as the camera's hotspot.
        await(() -> shown() instanceof SetupDeviceSelectCameraFragment
                && ((SetupDeviceSelectCameraFragment) shown()).mNetworkList.getCount() == 1);

        SetupDeviceSelectCameraFragment select = (SetupDeviceSelectCameraFragment) shown();
        clickRow(select.mNetworkList, 0);
        // Lets the row selection settle on the main looper before mNext reads it.
        ShadowLooper.idleMainLooper();
        select.mNext.performClick();
        // Passing null takes the phone off every network; the app then asks for the hotspot, which
        // the wait below detects through PhoneWifi.enabled.
        PhoneWifi.join(app, null); // the app left the home network ...
        await(() -> camera.getSsid().equals(PhoneWifi.enabled(app)));
        PhoneWifi.join(app, PhoneWifi.enabled(app)); // ... and asked for the hotspot
    }

    private Fragment shown() {
        // Returns null until some fragment has been added to the container, and each await here
        // simply keeps polling in that case.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void clickRow(ListView list, int position) {
        // The row is a fresh view from the adapter, not the one on screen, so the click reaches
        // only listeners the adapter sets on the row itself, never the ListView's item-click
        // listener.
        list.getAdapter().getView(position, null, list).performClick();
    }

    private String cameraNames() {
        ListView list = shown().getView().findViewById(R.id.cameras_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((CameraSelectionAdapter) list.getAdapter()).getCamera(i).getName()).append('\n');
        }
        return names.toString();
    }

    /** Runs the main looper until the condition holds; the stand-ins answer on their own threads. */
    private static void await(BooleanSupplier condition) {
        // A wall-clock deadline of 20 seconds: the recorder and camera answer on their own
        // threads, so real time has to pass.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before every pump, so a condition that already holds returns
        // without idling the looper at all.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep gives those threads time to post their results before the next
                // idleMainLooper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
