/*
 * Tests Bluetooth LE camera setup against a BleCameraStandIn and the recorder's NvrStandIn. setUp
 * starts the recorder, enables Bluetooth and Wi-Fi on the shadows, grants location and signs in.
 * Each test then powers on a BLE camera, opens the setup screen through openBluetoothSetup, and
 * taps through rows and views. Rows are found by their exact text through row and findText, and
 * every step waits either for a fixed stretch of looper time (idle) or until a condition holds
 * (waitFor).
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavia.ble.auth.DefaultAuth;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.activity.WelcomeActivity;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceFragment;
import com.alvavia.unifivideo.otto.event.ActionBarEvent;
import com.alvavia.unifivideo.util.SessionUtils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ble.BleCameraStandIn;
import stubs.nvr.NvrStandIn;

/**
 * Adding a camera over Bluetooth LE from the app's start, signed in to the recorder stand-in: the
 * camera list's add button, the setup intro, the scan list, the simulated camera's key exchange,
 * its Wi-Fi list, the password, provisioning until the recorder lists the camera, its name, and
 * back to the camera list with the new camera.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupBtleDeviceTest {

    /**
     * Reused as the camera's address and as the suffix of its scan row label, "UVC Micro-" + MAC.
     */
    private static final String MAC = "02005E100021";

    private final Application app = RuntimeEnvironment.getApplication();
    private NvrStandIn nvr;
    private MainMenuActivity activity;

    @Before
    public void setUp() throws Exception {
        nvr = new NvrStandIn(new File("stubs/stubs/nvr/nvr-data.json")).start(0, false, -1, -1, -1, -1);
        // The shadow Bluetooth adapter is switched on so the setup screen can scan.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        // On Android 6 and later, BLE scanning needs location permission, so it is granted here
        // with no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        // A one-element array, so that the anonymous callback can set a value the waitFor
        // condition then reads.
        final boolean[] signedIn = new boolean[1];
        SessionUtils.login(app, nvr.getUrl(), "admin", "admin-pass", new SessionUtils.LoginCallback() {
            @Override
            public void onError(Throwable throwable) {
                throw new AssertionError(throwable);
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onSuccess() {
                signedIn[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signedIn[0];
            }
        });
    }

    @After
    public void tearDown() {
        // Only the recorder is stopped here; the BLE camera objects are created inside each test
        // and never stopped.
        nvr.stop();
    }

    @Test
    public void cameraIsFoundAuthenticatedProvisionedAndListed() throws Exception {
        // This camera uses DefaultAuth.DEFAULT_KEY, so the key exchange succeeds, and it offers a
        // single network, "Home", whose password is typed below.
        new BleCameraStandIn(app, MAC, "UVC Micro", DefaultAuth.DEFAULT_KEY).addNetwork("Home", "home-pass", -50).powerOn();
        openBluetoothSetup();

        click(row(R.id.recycler, "UVC Micro-" + MAC));
        click(row(R.id.recycler, "Home"));
        ((TextView) view(R.id.wifi_password)).setText("home-pass");
        click(view(R.id.wifi_dialog_positive_button));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(R.id.camera_name_form).getVisibility() == View.VISIBLE;
            }
        });
        // The name field is filled in beforehand with the model name given to the camera, not with
        // the scan row label that carries the MAC.
        assertEquals("UVC Micro", ((TextView) view(R.id.camera_name_input)).getText().toString());
        ((TextView) view(R.id.camera_name_input)).setText("Porch");
        click(view(R.id.send_camera_configuration));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The result screen reuses the error views for success, so the button becoming
                // visible marks the end of provisioning; the next line checks that the text reads
                // as camera added.
                return view(R.id.error_button).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(app.getString(R.string.setup_device_camera_added), ((TextView) view(R.id.error_text)).getText().toString());
        click(view(R.id.error_button));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown() instanceof ViewCameraFragment && findText(shown().getView(), "Porch") != null;
            }
        });
    }

    @Test
    public void cameraFailingTheKeyExchangeShowsBluetoothError() throws Exception {
        // The key is cloned before changing it, so DefaultAuth.DEFAULT_KEY itself is left alone;
        // flipping the low bit of its first byte yields a key one bit apart.
        byte[] otherKey = DefaultAuth.DEFAULT_KEY.clone();
        otherKey[0] ^= 1;
        new BleCameraStandIn(app, MAC, "UVC Micro", otherKey).addNetwork("Home", "home-pass", -50).powerOn();
        openBluetoothSetup();

        click(row(R.id.recycler, "UVC Micro-" + MAC));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(R.id.error).getVisibility() == View.VISIBLE
                        && app.getString(R.string.setup_device_bluetooth_connection_error)
                        .equals(((TextView) view(R.id.error_text)).getText().toString());
            }
        });
        // After the failed key exchange, the camera's row is still in the scan list.
        assertNotNull(row(R.id.recycler, "UVC Micro-" + MAC));
    }

    // From the launcher, signed in: the camera list, its add button, the setup intro's next.
    private void openBluetoothSetup() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Unlike the Wi-Fi test, the activity is not made visible; menu items are clicked through
        // the shadow instead.
        activity = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
        // idle(1) runs ten 100 ms steps of looper time, with a 10 ms real sleep after each step.
        idle(1);
        assertTrue(shown() instanceof ViewCameraFragment);
        // the toolbar's add item
        assertTrue(shadowOf(activity).clickMenuItem(Menu.FIRST + ActionBarEvent.BUTTON_TYPE.IMAGE_RIGHT_1.ordinal()));
        idle(1);
        assertTrue(shown() instanceof SetupDeviceFragment);
        click(view(R.id.next));
        idle(1);
        assertTrue(shown() instanceof SetupBtleDeviceFragment);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    // The row of the list showing the text, once it is there.
    private View row(final int listId, final String text) throws Exception {
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) view(listId);
                // Only attached children are searched, so the row must already be laid out; the
                // row view is returned, not the TextView that matched.
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (findText(list.getChildAt(i), text) != null) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static View findText(View view, String text) {
        // The text must match exactly, and the search is depth-first, returning the first match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(View view) throws InterruptedException {
        // performClick returns true only when a click listener ran, so tapping a view with no
        // listener fails here.
        assertTrue(view.performClick());
        idle(1);
    }

    // Runs the main looper (and lets the app's network threads work) until the condition holds,
    // for at most two minutes of looper time.
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1200 tries, each advancing 100 ms of looper time, which comes to at most two minutes of
        // looper time; the real time spent is about 10 ms of sleep per try plus the time the
        // condition checks take.
        for (int i = 0; i < 1200; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The looper time is simulated, so this real sleep is what gives the network threads
            // of the recorder and the camera time to respond.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static void idle(int seconds) throws InterruptedException {
        // seconds is converted to a count of 100 ms looper steps; zero or a negative value does
        // nothing.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
