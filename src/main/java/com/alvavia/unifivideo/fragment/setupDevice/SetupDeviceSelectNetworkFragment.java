/*
 * This is the step of a device-setup flow where the user picks the Wi-Fi network the camera should
 * join. While the fragment is resumed, it polls the camera every five seconds for its access-point
 * list. It picks the endpoint by the API version in CameraSetupInfo and shows each returned JSON
 * object in a ListView through NetworkArrayAdapter. The fragment and the adapter share one mSSIDs
 * list, which each poll clears and refills before notifying the adapter. Tapping a row or the
 * not-listed entry stores the choice in CameraSetupInfo and posts
 * SetupDeviceConfigureNetworkFragment on the UI bus; the R.id.next button instead reconnects to
 * the original network and leaves the setup screens.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.service.CameraService;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SetupDeviceSelectNetworkFragment extends BaseFragment {

    @BindView(R.id.title)
    TextView mTitle;

    @BindView(R.id.next)
    TextView mNext;

    @BindView(R.id.setup_device_network_title)
    TextView titleText;

    @BindView(R.id.setup_device_network_list)
    ListView mNetworkList;

    @BindView(R.id.setup_device_network_subtitle)
    TextView subTitleText;

    @BindView(R.id.loading_networks)
    TextView mLoadingNetworks;

    @Inject
    CameraService mCameraService;

    /**
     * Holds the polling interval. It is created in onResume and disposed in onPause, so polling
     * runs only while the fragment is resumed.
     */
    private Subscription mSubscription;
    private List<ScanResult> wifiScanList;
    private WifiManager mWifiManager;
    private boolean mConfigurationInProcess;
    /**
     * Shared by reference with mNetworkAdapter and created once in onCreate, so every poll edits
     * the same list the adapter reads. Replacing the instance instead of clearing it would leave
     * the adapter showing the old list.
     */
    private List<JSONObject> mSSIDs;

    /**
     * Setup state passed between the setup steps. It is read from saved state or arguments here
     * and handed on, updated, to SetupDeviceConfigureNetworkFragment.
     */
    private CameraSetupInfo mCameraSetupInfo;

    private NetworkArrayAdapter mNetworkAdapter;

    public static SetupDeviceSelectNetworkFragment newInstance(Bundle args) {
        SetupDeviceSelectNetworkFragment fragment = new SetupDeviceSelectNetworkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments, so choices made before a recreation
        // survive. CAMERA_SETUP_INFO must be supplied, because later methods dereference
        // mCameraSetupInfo without a null check.
        if (savedInstanceState != null) {
            mCameraSetupInfo = savedInstanceState.getParcelable("CAMERA_SETUP_INFO");
        } else if (getArguments() != null) {
            mCameraSetupInfo = getArguments().getParcelable("CAMERA_SETUP_INFO");
        }

        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mSSIDs = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setup_device_select_network, container, false);
        ButterKnife.bind(this, v);

        // The adapter receives mSSIDs itself, so later clear and add calls on the list appear
        // after notifyDataSetChanged.
        mNetworkAdapter = new NetworkArrayAdapter(getActivity(), mSSIDs);
        mNetworkList.setAdapter(mNetworkAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling restarts on every resume because onPause stops it.
        refreshCameraList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing stops further interval ticks. A request already started by
        // getNetworksFromCamera has its own subscription and is not cancelled here.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads first, so a recreated fragment restores
        // the updated setup state rather than the original arguments.
        outState.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
    }

    @Override
    public String getTitle() {
        return getString(R.string.setup_device_select_network_title);
    }

    /**
     * Clears any chosen SSID and capabilities so the next step receives no preselected network,
     * then passes the updated setup info forward.
     */
    @OnClick(R.id.network_not_listed_layout)
    public void myNetworkIsNotListed() {
        mCameraSetupInfo.setProvisionedNetworkSSID(null);
        mCameraSetupInfo.setProvisionedNetworkCapabilities("");

        Bundle args = new Bundle();
        args.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
        mUIBus.post(new ShowFragmentEvent(SetupDeviceConfigureNetworkFragment.newInstance(args)));
    }

    /**
     * Handles the R.id.next button. It rejoins the phone's Wi-Fi network recorded in the session
     * and then leaves the setup screens.
     */
    @OnClick(R.id.next)
    public void onCancel() {
        NetworkUtils.connectToWifiNetwork(getActivity(), mSession.getOriginalNetworkSSID());

        // Find the previous step that isn't a SetupDevice* fragment
        for (int i = getFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry fragment = getFragmentManager().getBackStackEntryAt(i);
            if (!fragment.getName().startsWith("SetupDevice")) {
                // Found it
                getFragmentManager().popBackStack(fragment.getName(), 0);
                return;
            }
        }

        // No previous fragment, so go to the main menu instead
        Intent mainMenu = new Intent(getActivity(), MainMenuActivity.class);
        getActivity().startActivity(mainMenu);
    }

    @Override
    protected void setFonts() {
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, titleText, subTitleText, mTitle, mNext);
    }

    protected void refreshCameraList() {
        // An initial delay of 0 sends a request at once and then every 5 s. Ticks are timed on the
        // io scheduler but delivered on the main thread, where getNetworksFromCamera runs.
        mSubscription = Observable.interval(0, 5, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        getNetworksFromCamera();
                    }
                });
    }

    protected void getNetworksFromCamera() {


        // Uses the 1.0 endpoint by default and switches only when the camera reports
        // CAMERA_API_0_1; any other version value keeps 1.0.
        Observable<Response> ApRequest = mCameraService.getAPs1_0();

        if (mCameraSetupInfo.getCameraApiVersion() == CameraSetupInfo.CAMERA_API_0_1) {
            ApRequest = mCameraService.getAPs0_1();
        }

        ApRequest
                .map(new Func1<Response, JSONArray>() {
                    @Override
                    public JSONArray call(Response response) {
                        try {
                            String apListString = NetworkUtils.getResponseBodyAsString(response, false);
                            return new JSONArray(apListString);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONArray>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed parsing JSON");
                    }

                    @Override
                    public void onNext(JSONArray apList) {
                        // The loading label is hidden on the first successful response and stays
                        // hidden for later polls.
                        mLoadingNetworks.setVisibility(View.GONE);
                        // The shared list is cleared and refilled in place so the adapter's
                        // reference stays valid. An empty array leaves the list empty.
                        mSSIDs.clear();
                        try {
                            for (int i = 0; i < apList.length(); i++) {
                                mSSIDs.add(apList.getJSONObject(i));
                            }
                            mNetworkAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    Runnable refreshNetworks = new Runnable() {
        @Override
        public void run() {
            mWifiManager.startScan();
            wifiScanList = mWifiManager.getScanResults();
            Set<String> cameraSSIDs = new HashSet<>();
            for (ScanResult result : wifiScanList) {
                String cleanSSID = result.SSID != null ? result.SSID.replace("\"", "") : "";
                if (TextUtils.isEmpty(cleanSSID) || cleanSSID.equals(mCameraSetupInfo.getCameraSSID())) {
                    // Skip empty names and the camera's own network.
                    continue;
                }
                cameraSSIDs.add(cleanSSID);
            }
            mSSIDs.clear();
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mNetworkAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Inner, non-static class, so rows can use the fragment's fontManager, mCameraSetupInfo and
     * mUIBus. Each item is one access-point JSON object, and its row shows the essid field.
     */
    public class NetworkArrayAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<JSONObject> SSIDs;

        public NetworkArrayAdapter(Context context, List<JSONObject> list) {
            inflater = LayoutInflater.from(context);
            // A null list is replaced by a private empty list, so getCount never dereferences
            // null.
            if (list != null) {
                SSIDs = list;
            } else {
                SSIDs = new ArrayList<>();
            }
        }

        @Override
        public int getCount() {
            return SSIDs.size();
        }

        public void setItems(List<JSONObject> SSIDs) {
            this.SSIDs = SSIDs;
        }

        @Override
        public JSONObject getItem(int position) {
            return SSIDs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            JSONObject network = getItem(position);
            if (network != null) {
                // A row is inflated only when no recycled view is given. Its NetworkHolder is
                // stored as the tag, so a recycled row reuses the views it already looked up and
                // the font it already applied.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_item_setup_device_network, parent, false);
                    NetworkHolder holder = new NetworkHolder();
                    holder.networkName = (TextView) view.findViewById(R.id.setup_device_network_name);
                    holder.checkbox = (ImageView) view.findViewById(R.id.setup_device_network_name_checkbox);
                    holder.checkbox.setVisibility(View.GONE);
                    view.setTag(holder);
                    fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, holder.networkName);
                }

                final NetworkHolder holder = (NetworkHolder) view.getTag();

                // A new listener is set on every bind. It reads the holder from the clicked view's
                // tag at click time, so it acts on whatever network the recycled row currently
                // shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NetworkHolder h = (NetworkHolder) view.getTag();
                        // The SSID is taken from the row text, which is empty when the item had no
                        // essid.
                        mCameraSetupInfo.setProvisionedNetworkSSID(h.networkName.getText().toString());
                        // Capabilities and security change only when the row holds parsed network
                        // data. Otherwise the values from an earlier selection remain.
                        if (h.network != null) {
                            try {
                                // A missing auth_suites field leaves the previous capabilities
                                // unchanged.
                                mCameraSetupInfo.setProvisionedNetworkCapabilities(h.network.getString("auth_suites"));
                            } catch (Exception e) {
                                // Ignore
                            }

                            boolean secure = false;
                            if (h.network.has("encryption")) {
                                try {
                                    // The network counts as WPA when its encryption string
                                    // contains lowercase wpa, so a value containing wpa2 also
                                    // matches. Any other value or a missing field gives NONE.
                                    secure = h.network.getString("encryption").contains("wpa");
                                } catch (Exception e) {
                                }
                            }

                            if (secure) {
                                mCameraSetupInfo.setProvisionedNetworkSecurity(CameraSetupInfo.NETWORK_SECURITY.WPA);
                            } else {
                                mCameraSetupInfo.setProvisionedNetworkSecurity(CameraSetupInfo.NETWORK_SECURITY.NONE);
                            }
                        }

                        Bundle args = new Bundle();
                        args.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
                        mUIBus.post(new ShowFragmentEvent(SetupDeviceConfigureNetworkFragment.newInstance(args)));
                    }
                });

                // The text and holder.network are set together so the click handler sees data that
                // matches the displayed name. When essid is missing, both are cleared.
                try {
                    holder.networkName.setText(network.getString("essid"));
                    holder.network = network;
                } catch (Exception e) {
                    holder.networkName.setText("");
                    holder.network = null;
                }
            } else {
                // No row is inflated for a null item; the passed-in view is returned unchanged.
                Timber.e("Cannot populate network row because Network Name is null.");
            }

            return view;
        }

        /**
         * Per-row cache of the child views and the JSON object the row currently shows, kept in
         * the row's tag.
         */
        class NetworkHolder {
            public TextView networkName;
            public ImageView checkbox;
            public JSONObject network;
        }
    }
}
