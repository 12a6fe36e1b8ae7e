/*
 * Runs the login screen and, while it is in the foreground, looks for NVRs on the local network.
 * onCreate either restores the map of discovered NVRs from saved state or builds the starting
 * fragment named in the launching intent, then creates the discovery service. onResume starts that
 * service and onPause stops it. Each matching datagram updates the map, keyed by IP address, and
 * posts the recent entries on the UI bus.
 */
package com.alvavia.unifivideo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import butterknife.ButterKnife;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.alvavia.common.service.discovery.DiscoveryService;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;
import com.alvavia.unifivideo.otto.event.DataEvent;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import timber.log.Timber;

public class LoginActivity extends BaseActivity {
    public static final String LOG_TAG = LoginActivity.class.getSimpleName();
    private Fragment mCurrentFragment;
    public boolean isCurrentLoggingIn;
    /**
     * Keyed by IP address and saved and restored across instance state; entries are never removed,
     * only filtered by age in getDiscoveredNVRs.
     */
    HashMap<String, NVR> mDiscoveredNVRs;
    DiscoveryService mDiscoveryService;

    @Override
    public void setPrimaryFragment(BaseFragment fragment) {
        super.setPrimaryFragment(fragment);
        Timber.d("LoginActivity.setPrimaryFragment(), fragment: " + fragment.getClass().getSimpleName());
    }

    @Override
    protected boolean shouldVerifyAccount() {
        return false;
    }

    @Override
    public boolean runWebsocketService() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same key that onCreate reads back when savedInstanceState is non-null.
        outState.putSerializable("DISCOVERED_NVRS", mDiscoveredNVRs);
    }

    public void discoverNVRs() {
        mDiscoveryService.search();
    }

    public ArrayList<NVR> getDiscoveredNVRs() {
        ArrayList<NVR> nvrs = new ArrayList<>();
        for(NVR nvr: mDiscoveredNVRs.values()) {
            // Keeps NVRs seen within the last 60000 ms (60 s), boundary included: one seen 30 s
            // ago is returned, one seen 90 s ago is not.
            if(nvr.getLastSeen() >= System.currentTimeMillis() - 60000) {
                nvrs.add(nvr);
            }
        }
        return nvrs;
    }

    public void quitApp() {
        finish();
        // Zero animation resources make the activity close with no transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        BaseFragment fragment;
        // On restore only the map is read back; mCurrentFragment stays null and isCurrentLoggingIn
        // stays false.
        if(savedInstanceState != null) {
            mDiscoveredNVRs = (HashMap<String, NVR>) savedInstanceState.getSerializable("DISCOVERED_NVRS");
        } else {
            mDiscoveredNVRs = new HashMap<>();
            String fragmentClassString = getIntent().getStringExtra("fragmentActive");
            isCurrentLoggingIn = true;
            // No fragment named in the intent means the SSO fragment is shown.
            if (fragmentClassString == null) {
                fragmentClassString = SsoFragment.class.getName();
            }
            Bundle args = getIntent().getBundleExtra("ARGUMENTS");

            try {
                // The named class must have a static newInstance(Bundle) returning a BaseFragment;
                // a missing class or method, or a failed cast, falls back to SsoFragment with null
                // arguments.
                fragment = (BaseFragment) Class.forName(fragmentClassString).getDeclaredMethod("newInstance", Bundle.class).invoke(null, args);
            } catch (Exception ex) {
                Timber.w("Class not found for name=" + fragmentClassString, ex);
                fragment = SsoFragment.newInstance(null);
            }
            replaceFragment(fragment);
            mCurrentFragment = fragment;
        }

        checkForUpdates();
        // Created on every onCreate, restored or not, so it exists before onResume starts it.
        mDiscoveryService = new NvrDiscoveryService();
        updateAndroidSecurityProvider();
    }

    private void updateAndroidSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play services is out of date, disabled, etc.
            // Prompt the user to install/update/enable Google Play services.
            GoogleApiAvailability.getInstance()
                    .showErrorDialogFragment(
                            this,
                            e.getConnectionStatusCode(),
                            0 /* requestCode */);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error; the ProviderInstaller is not able
            // to install an up-to-date Provider.
            Timber.e(e, "SecurityException: Google Play Services not available.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkForCrashes();

        // Started on each resume and stopped on each pause, so discovery runs only while the
        // activity is in the foreground.
        mDiscoveryService.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mDiscoveryService.stop();
    }

    private boolean isCurrentFragmentSsoFragment() {
        // Compares exact class names, so a subclass of SsoFragment does not count.
        return mCurrentFragment != null && mCurrentFragment.getClass().getName().equals(SsoFragment.class.getName());
    }

    private void checkForCrashes() {
    }

    private void checkForUpdates() {
    }

    class NvrDiscoveryService extends DiscoveryService {
        @Override
        public synchronized void start() {
            Timber.d("discovery service starting");
            super.start();
            // The discovery task is started only after the base service has started.
            startDiscoveryTask();
        }

        @Override
        public synchronized void stop() {
            super.stop();
            Timber.d("discovery service stopped");
        }

        @Override
        public void handleDatagramPacket(DatagramPacket packet) {
            try {
                byte[] data = packet.getData();
                // The first byte is the packet type; anything other than 1 is ignored.
                int packetType = data[0];
                if(packetType != 1) {
                    return;
                }
                // Passes the length of the whole backing array rather than the received packet
                // length.
                Version1Packet p = parseVersion1Packet(packet.getAddress(), data, data.length);
                String platform = "";
                // If parsing returns null or no platform, platform stays empty, neither check
                // below matches and nothing is recorded.
                if(p != null && p.platform != null) {
                    platform = p.platform.toLowerCase(Locale.ROOT);
                }
                // Matching happens after lowercasing, so "UniFi Video" matches "unifi video".
                if(platform.contains("nvr") || platform.contains("unifi video")) {
                    //this is a unifi video nvr
                    NVR nvr = mDiscoveredNVRs.get(p.ipaddr);
                    if(nvr == null) {
                        nvr = NVR.generateEmptyNVR();
                    }
                    nvr.setId(p.essid);
                    nvr.setName(p.hostname);
                    nvr.setIpAddress(p.ipaddr);
                    nvr.setLastSeen(System.currentTimeMillis());
                    mDiscoveredNVRs.put(nvr.getIpAddress(), nvr);
                    Bundle args = new Bundle();
                    // Each update posts the full filtered list, not just the NVR that changed.
                    args.putParcelableArrayList("DISCOVERED_NVRS", getDiscoveredNVRs());
                    mUIBus.post(new com.alvavia.unifivideo.otto.event.DataEvent(DataEvent.DATA_TYPE.NVRS, args));
                }
            } catch(Exception e) {
                // Any exception, for example from a short or malformed packet, is logged here and
                // does not reach the caller.
                Timber.e(e, "Error handling discovery datagram packet. message: " + e.getMessage());
            }
        }
    }
}
