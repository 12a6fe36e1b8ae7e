/*
 * Shows the controllers a user can pick at sign-in, merged from three sources: accounts saved in
 * AccountManager, controllers found by local discovery in LoginActivity, and devices fetched from
 * the device service with the SSO token. loadData rebuilds the list from the saved accounts plus
 * mDiscoveredNvrs and mCloudNvrs, which bus and network callbacks refill and which are guarded by
 * synchronizing on each list. Tapping a row with no device ID opens EditNvrFragment. For a row
 * with a device ID, the fragment first tries a direct login on the same Wi-Fi subnet and otherwise
 * falls back to a WebRTC connection run by CloudLoginHelper. That helper polls the connection,
 * retries, and on success asks NVRManager for cameras, and a CAMERAS DataEvent then opens
 * MainMenuActivity.
 */
package com.alvavia.unifivideo.fragment.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.BuildConfig;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.BaseActivity;
import com.alvavia.unifivideo.activity.LoginActivity;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.db.DeviceDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.entity.Device;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.DeviceService;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;
import com.alvavia.unifivideo.util.AlertUtils;
import com.alvavia.unifivideo.util.DomainParser;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.JSONUtils;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.SessionUtils;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Relies on mSession, mUIBus, mUIHandler and fontManager, which are not declared here and come
 * from BaseFragment.
 */
public class SelectNvrFragment extends BaseFragment {
    public static final String LOG_TAG = SelectNvrFragment.class.getSimpleName();

    /**
     * Set by the generated inject adapter after construction, not by the constructor, so these are
     * null until injection has run.
     */
    @Inject DeviceService mDeviceService;
    @Inject NVRManager mNvrManager;
    @Inject UBNTWebRTCConnectionFactory mWebRtcConnectionFactory;
    @Inject UniFiDatabaseHelper mDbHelper;

    /**
     * Bound by ButterKnife.bind in onCreateView and unset before the view exists.
     */
    @BindView(R.id.nvr_list) ListView mNvrListView;
    @BindView(R.id.connect_with_ubiquiti_account) TextView mConnectWithUbiquitiAccount;
    @BindView(R.id.kebab_menu) ImageView mKebabMenu;

    /**
     * Created in onCreateView; loadData replaces its items, and attemptLocalLogin scans them to
     * find a local copy of a tapped controller.
     */
    private NvrArrayAdapter mNvrAdapter;
    protected AccountManager mAccountManager;
    /**
     * Both come from the fragment arguments and are passed on unchanged, under the same keys,
     * whenever EditNvrFragment is opened.
     */
    private PendingIntent mPendingIntent;
    private String mPendingNvrUuid;

    /**
     * Resolved once in onCreate and used by getView to tint rows: gray for offline cloud
     * controllers, orange for bookmarks, white as the default.
     */
    protected int mGrayColor;
    protected int mOrangeColor;
    protected int mWhiteColor;

    /**
     * Replaced as a whole in onResume and on NVRS DataEvents; every read and write synchronizes on
     * the list itself.
     */
    protected final List<NVR> mDiscoveredNvrs = new ArrayList<>();
    /**
     * Refilled by retrieveCloudDeviceList from the device service response; loadData appends these
     * after the saved and discovered entries.
     */
    protected final List<NVR> mCloudNvrs = new ArrayList<>();

    /**
     * Created in onResume and released and nulled in onPause; code paths that run at other times
     * go through getCloudLoginHelper, which creates it again if needed.
     */
    protected CloudLoginHelper mCloudLoginHelper;

    /**
     * The args may carry DESTINATION_PENDINGINTENT and NVR_UUID, which onCreate reads.
     */
    public static SelectNvrFragment newInstance(Bundle args) {
        SelectNvrFragment fragment = new SelectNvrFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SelectNvrFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them both pending fields stay null and are forwarded as
        // null.
        if (getArguments() != null) {
            mPendingIntent = getArguments().getParcelable("DESTINATION_PENDINGINTENT");
            mPendingNvrUuid = getArguments().getString("NVR_UUID");
        }

        mGrayColor = getResources().getColor(R.color.ubntGray5Color);
        mOrangeColor = getResources().getColor(R.color.orange_warning);
        mWhiteColor = getResources().getColor(R.color.white);

        // Saved controllers are stored as accounts of the type named by the unifiVideoAccount
        // string resource; loadData, the clear action and swipe-to-delete all read or remove them
        // through this manager.
        mAccountManager = AccountManager.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_nvr, container, false);

        ButterKnife.bind(this, v);

        // Starts empty; loadData later swaps in the merged list through setItems.
        mNvrAdapter = new NvrArrayAdapter(getActivity(), new ArrayList<NVR>());
        mNvrListView.setAdapter(mNvrAdapter);

        // The SSO link is hidden once a token exists, since retrieveCloudDeviceList only fetches
        // cloud devices when that token is present.
        mConnectWithUbiquitiAccount.setVisibility(mSession.getSsoAuthenticationToken() != null ? View.GONE : View.VISIBLE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new helper on every resume, because onPause released and dropped the old one; its
        // retry counter starts again at 0.
        mCloudLoginHelper = new CloudLoginHelper();

        // Copies LoginActivity's current discovery results so the first loadData below can show
        // them without waiting for an NVRS DataEvent.
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            ArrayList<NVR> discoveredNvrs = ((LoginActivity) getActivity()).getDiscoveredNVRs();
            synchronized (mDiscoveredNvrs) {
                mDiscoveredNvrs.clear();
                mDiscoveredNvrs.addAll(discoveredNvrs);
            }
        }

        // Runs asynchronously and posts loadData again when done, so the list is drawn twice:
        // first from saved and discovered entries, then with cloud entries added.
        retrieveCloudDeviceList();

        // Called directly rather than posted, so the adapter is filled before the fragment is
        // shown.
        loadData.run();
    }

    @Override
    public void onPause() {
        super.onPause();

        // release unsubscribes the polling timer and unregisters the helper from the bus, so no
        // tick or NetworkErrorEvent reaches a paused fragment.
        if (mCloudLoginHelper != null) {
            mCloudLoginHelper.release();
            mCloudLoginHelper = null;
        }
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.login_select_nvr);
    }

    /**
     * Menu actions: add opens an empty EditNvrFragment carrying the pending UUID and intent, clear
     * asks before removing all saved accounts, and search refreshes both cloud and local
     * discovery.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.manage_nvrs, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_add_new_nvr:
                        Bundle bundle = new Bundle();
                        bundle.putString("NVR_UUID", mPendingNvrUuid);
                        bundle.putParcelable("DESTINATION_PENDINGINTENT", mPendingIntent);
                        mUIBus.post(new ShowFragmentEvent(EditNvrFragment.newInstance(bundle)));
                        return true;
                    case R.id.action_clear_saved:
                        clearAllSavedNVRs();
                        return true;
                    case R.id.action_search_for_nvr:
                        discoverNVRs();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }


    /**
     * After confirmation, removes every saved account; each removal callback posts loadData, so
     * three saved controllers cause three list refreshes as the removals finish.
     */
    public void clearAllSavedNVRs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.login_clear_all_nvrs_confirmation))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Account[] accounts = mAccountManager.getAccountsByType(getResources().getString(R.string.unifiVideoAccount));
                        for (Account a : accounts) {
                            // Before API 22 only the two-argument removeAccount exists and its
                            // future holds a Boolean; from API 22 the form that takes an Activity
                            // is used and its future holds a Bundle.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                                mAccountManager.removeAccount(a, new AccountManagerCallback<Boolean>() {
                                    @Override
                                    public void run(AccountManagerFuture<Boolean> future) {
                                        // AccountManager callbacks are posted to the main handler
                                        // because loadData touches the adapter.
                                        mUIHandler.post(loadData);
                                    }
                                }, null);
                            } else {
                                mAccountManager.removeAccount(a, getActivity(), new AccountManagerCallback<Bundle>() {
                                    @Override
                                    public void run(AccountManagerFuture<Bundle> future) {
                                        mUIHandler.post(loadData);
                                    }
                                }, null);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        // Create the AlertDialog object and show it
        builder.create();
        builder.show();
    }


    /**
     * Must run on the main thread because it resets the adapter; other threads reach it through
     * mUIHandler.post. Order before sorting is saved accounts, then discovered entries not already
     * present, then cloud entries.
     */
    Runnable loadData = new Runnable() {
        @Override
        public void run() {
            // A detached fragment has no resources or AccountManager context, so nothing is
            // rebuilt.
            if (getActivity() != null) {
                final List<NVR> nvrs = new ArrayList<>();
                Account[] accounts = mAccountManager.getAccountsByType(getString(R.string.unifiVideoAccount));

                for (Account a : accounts) {
                    // Each saved account becomes an NVR; the de-duplication loop below compares
                    // discovered entries against these.
                    NVR nvr = NVR.generateNVRFromAccountManager(mAccountManager, a);

                    Timber.d("saved NVR: " + nvr.toString());
                    nvrs.add(nvr);
                }

                // Next add discovered NVRs, filtering out ones already found in the AccountManager.
                synchronized (mDiscoveredNvrs) {
                    // Because matched entries are added to nvrs inside this loop, a discovered
                    // controller is also checked against discovered ones added earlier, so two
                    // discovery results for the same controller collapse to one.
                    for (NVR discoveredNvr : mDiscoveredNvrs) {
                        boolean inAccounts = false;

                        for (NVR a : nvrs) {
                            String nvrId = a.getId() != null ? a.getId() : "";
                            String discoveredId = discoveredNvr.getId() != null ? discoveredNvr.getId() : "";

                            String nvrIp = a.getIpAddress() != null ? a.getIpAddress() : "";
                            String discoveredIp = discoveredNvr.getIpAddress() != null ? discoveredNvr.getIpAddress() : "";

                            // Match by a non-empty saved id, or by IP with null IPs read as empty;
                            // for example, a discovered entry with no id but the same IP as a
                            // saved account is skipped, and so is one with the saved id but a new
                            // IP.
                            if ((!nvrId.isEmpty() && nvrId.equals(discoveredId)) || nvrIp.equals(discoveredIp)) {
                                inAccounts = true;
                                break;
                            }
                        }

                        if (!inAccounts) {
                            nvrs.add(discoveredNvr);
                        }
                    }
                }

                // Cloud entries are appended as they are, with no matching against saved or
                // discovered ones.
                synchronized (mCloudNvrs) {
                    for (final NVR nvr : mCloudNvrs) {
                        nvrs.add(nvr);
                    }
                }

                // Non-bookmarked rows sort before bookmarked ones, then by name with null read as
                // empty. For example, unbookmarked C, bookmarked A and unbookmarked B come out as
                // B, C, A; compareTo is case-sensitive, so "Z" sorts before "a".
                try {
                    // Show NVRs that are not bookmarked first, then sort alphabetically.
                    Collections.sort(nvrs, new Comparator<NVR>() {
                        @Override
                        public int compare(NVR o1, NVR o2) {
                            // A null entry compares equal to anything instead of throwing.
                            if (o1 == null || o2 == null) {
                                return 0;
                            }

                            if (!o1.isBookmarked() && o2.isBookmarked()) {
                                return -1;
                            } else if (o1.isBookmarked() && !o2.isBookmarked()) {
                                return 1;
                            } else {
                                String v1 = o1.getName() != null ? o1.getName() : "";
                                String v2 = o2.getName() != null ? o2.getName() : "";
                                return v1.compareTo(v2);
                            }
                        }
                    });
                } catch (Exception e) {
                    // If sorting throws, the error is logged and the list is shown in whatever
                    // order it was left.
                    Timber.w(e, "Error sorting NVR list. %s", e.getMessage());
                }

                // setItems only swaps the reference, so notifyDataSetChanged is needed for the
                // ListView to pick up the new count and rows.
                mNvrAdapter.setItems(nvrs);
                mNvrAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * The cloud list is refreshed here, while local discovery is handed to LoginActivity;
     * onDataEvent takes NVRS results into mDiscoveredNvrs.
     */
    public void discoverNVRs() {
        retrieveCloudDeviceList();

        // Hosted by any other activity, only the cloud list is refreshed.
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).discoverNVRs();
        }
    }


    /**
     * Back always leads to SsoFragment, flagged as coming from this screen, and returns true so
     * the press counts as handled.
     */
    @Override
    public boolean onBackPressed() {
        super.onBackPressed();

        Bundle bundle = new Bundle();
        bundle.putBoolean("FROM_SELECTNVRFRAGMENT", true);
        mUIBus.post(new ShowFragmentEvent(SsoFragment.newInstance(bundle)));

        return true;
    }

    /**
     * Rows are SwipeLayout views whose tag holds an NvrViewHolder; the holder's nvr field is
     * rebound on every getView, so the click and swipe handlers act on whatever item the row shows
     * at that moment.
     */
    class NvrArrayAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<NVR> nvrs;

        public NvrArrayAdapter(Context ctx, List<NVR> nvrList) {
            inflater = LayoutInflater.from(ctx);

            // A null list becomes empty so getCount and getItem have a list to read.
            if (nvrList != null) {
                nvrs = nvrList;
            } else {
                nvrs = new ArrayList<>();
            }
        }

        public int getCount() {
            return nvrs.size();
        }

        public void setItems(List<NVR> nvrList) {
            nvrs = nvrList;
        }

        public NVR getItem(int i) {
            return nvrs.get(i);
        }

        public long getItemId(int i) {
            return 0;
        }

        /**
         * Inflation, the holder, the swipe listener and fonts are set up once per new row;
         * everything after that block runs on every bind, including for recycled rows.
         */
        public View getView(int i, View view, ViewGroup parent) {
            final NVR nvr = getItem(i);

            if (nvr != null) {
                if (view == null) {
                    view = inflater.inflate(R.layout.list_item_nvr, parent, false);

                    NvrViewHolder nvrHolder = new NvrViewHolder();
                    nvrHolder.nvrName = (TextView) view.findViewById(R.id.nvr_name);
                    nvrHolder.nvrAddress = (TextView) view.findViewById(R.id.nvr_address);
                    nvrHolder.bookmarkIcon = (ImageView) view.findViewById(R.id.bookmark_image);
                    nvrHolder.selectNvrIcon = (ImageView) view.findViewById(R.id.select_nvr_icon);
                    nvrHolder.selectNvrIcon.setColorFilter(getResources().getColor(R.color.white));
                    nvrHolder.cloudConnectProgress = (ProgressBar) view.findViewById(R.id.cloud_connect_progress);

                    view.setTag(nvrHolder);

                    // The cast requires the root of list_item_nvr to be a SwipeLayout; the same
                    // object carries the holder tag read in onOpen.
                    SwipeLayout swipeLayout = (SwipeLayout) view;
                    swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                        @Override
                        public void onStartOpen(SwipeLayout layout) {

                        }

                        // Fully swiping a row open removes the account of the controller currently
                        // bound to that row; only bookmarked rows have swipe enabled, further
                        // down.
                        @Override
                        public void onOpen(final SwipeLayout swipeLayout) {
                            // The same API 22 split as in clearAllSavedNVRs.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                                mAccountManager.removeAccount(((NvrViewHolder) swipeLayout.getTag()).nvr.getAccount(), new AccountManagerCallback<Boolean>() {
                                    @Override
                                    public void run(AccountManagerFuture<Boolean> future) {
                                        // Closing the row and reloading both touch views, so both
                                        // are posted to the main handler from the AccountManager
                                        // callback.
                                        mUIHandler.post(new Runnable() {
                                            public void run() {
                                                swipeLayout.close();
                                            }
                                        });
                                        mUIHandler.post(loadData);
                                    }
                                }, null);
                            } else {
                                mAccountManager.removeAccount(((NvrViewHolder) swipeLayout.getTag()).nvr.getAccount(), getActivity(), new AccountManagerCallback<Bundle>() {
                                    @Override
                                    public void run(AccountManagerFuture<Bundle> future) {
                                        mUIHandler.post(new Runnable() {
                                            public void run() {
                                                swipeLayout.close();
                                            }
                                        });
                                        mUIHandler.post(loadData);
                                    }
                                }, null);
                            }
                        }

                        @Override
                        public void onStartClose(SwipeLayout layout) {

                        }

                        @Override
                        public void onClose(SwipeLayout layout) {

                        }

                        @Override
                        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                        }

                        @Override
                        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                        }
                    });

                    // Fonts are applied once, when the row is inflated.
                    fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, nvrHolder.nvrName, nvrHolder.nvrAddress);
                }

                NvrViewHolder nvrHolder = (NvrViewHolder) view.getTag();
                nvrHolder.nvr = nvr;

                // Listener, enabled state, colors and visibilities are reset on every bind,
                // because a recycled row may still carry the gray, disabled look of an offline
                // cloud row.
                view.setOnClickListener(nvrSelectedClickListener);
                view.setEnabled(true);

                nvrHolder.selectNvrIcon.setColorFilter(getResources().getColor(R.color.white));
                // Unnamed controllers show the "new NVR" label; the address line prefers the host
                // name and falls back to the IP.
                nvrHolder.nvrName.setText(nvr.getName() != null ? nvr.getName() : getActivity().getString(R.string.login_new_nvr));
                nvrHolder.nvrName.setTextColor(mWhiteColor);
                nvrHolder.nvrAddress.setVisibility(View.VISIBLE);
                nvrHolder.nvrAddress.setText(nvr.getNvrHostName() != null ? nvr.getNvrHostName() : nvr.getIpAddress());

                Drawable bookmarkIcon = null;
                Drawable addIcon = null;
                // getDrawable with a theme argument exists from API 21; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bookmarkIcon = getResources().getDrawable(R.drawable.icon_bookmark, null);
                    addIcon = getResources().getDrawable(R.drawable.icon_add, null);
                } else {
                    bookmarkIcon = getResources().getDrawable(R.drawable.icon_bookmark);
                    addIcon = getResources().getDrawable(R.drawable.icon_add);
                }

                //If a new local NVR, show an add icon so the user knows they can click the item to add their NVR.
                //Cloud controllers always show the bookmark icon.
                nvrHolder.selectNvrIcon.setVisibility(View.VISIBLE);

                // A device ID marks a cloud controller: the address is hidden and the bookmark
                // icon is always used. An offline one is grayed, loses its select icon and is
                // disabled, so taps do not reach nvrSelectedClickListener.
                if (nvr.getDeviceId() != null) {
                    //Cloud device
                    nvrHolder.nvrAddress.setVisibility(View.GONE);
                    nvrHolder.bookmarkIcon.setImageDrawable(bookmarkIcon);

                    if (nvr.isOnline()) {
                        nvrHolder.bookmarkIcon.setColorFilter(mOrangeColor);
                    } else {
                        nvrHolder.selectNvrIcon.setColorFilter(mGrayColor);
                        nvrHolder.bookmarkIcon.setColorFilter(mGrayColor);

                        nvrHolder.nvrName.setTextColor(mGrayColor);

                        nvrHolder.selectNvrIcon.setVisibility(View.INVISIBLE);
                        view.setEnabled(false);
                    }
                } else {
                    // For local network NVRs
                    if (nvr.isBookmarked()) {
                        nvrHolder.bookmarkIcon.setImageDrawable(bookmarkIcon);
                        nvrHolder.bookmarkIcon.setColorFilter(mOrangeColor);
                    } else {
                        nvrHolder.bookmarkIcon.setImageDrawable(addIcon);
                        nvrHolder.bookmarkIcon.setColorFilter(mWhiteColor);
                    }
                }

                //Set up swipe to delete
                SwipeLayout swipeLayout = (SwipeLayout) view;
                // Swipe-to-delete is only enabled for bookmarked rows, since onOpen removes the
                // bound controller's account.
                if (nvr.isBookmarked()) {
                    swipeLayout.setSwipeEnabled(true);
                    swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

                    ImageView trashIcon = (ImageView) view.findViewById(R.id.trash_image);
                    trashIcon.setColorFilter(getResources().getColor(R.color.orange_warning));
                } else {
                    swipeLayout.setSwipeEnabled(false);
                }

            } else {
                Timber.w("Cannot populate network row because Network Name is null.");
            }

            return view;
        }
    }

    /**
     * Cached row views plus the NVR currently bound to the row, which the click listener, swipe
     * listener and login helpers read.
     */
    class NvrViewHolder {
        public TextView nvrName;
        public ImageView bookmarkIcon;
        public ImageView selectNvrIcon;
        /**
         * Shown in place of selectNvrIcon while a local or cloud login is under way.
         */
        public ProgressBar cloudConnectProgress;
        public TextView nvrAddress;
        public NVR nvr;
    }


    /**
     * The Click Listener for a controller. If the controller has a cloud device ID, we try a local log in and fall
     * back to a cloud log in. If not, we present the Edit NVR Fragment.
     */
    View.OnClickListener nvrSelectedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View selectedView) {
            // The tag is the holder set up in getView, so this is the row's current controller.
            NvrViewHolder nvrHolder = (NvrViewHolder)selectedView.getTag();

            // If already in the process of connecting to the cloud, don't start another connection.
            if (getCloudLoginHelper().isAttemptingLogin()) {
                Timber.d("Connection attempt in progress, skipping click action.");
                return;
            }

            // If the build flag forces WebRTC, the cloud path is taken at once. Otherwise
            // attemptLocalLogin returning false (not on Wi-Fi, no same-subnet match, or the
            // request could not be built) sends the tap to the cloud path. Failures inside the
            // local login callbacks also fall back to the cloud path from within
            // attemptLocalLogin.
            if (nvrHolder.nvr.getDeviceId() != null) {
                // This NVR has a device ID. Take appropriate action for a logged in cloud user.
                if (BuildConfig.FORCE_WEBRTC_WHEN_LOCAL) {
                    getCloudLoginHelper().attemptCloudLogin(nvrHolder);
                } else if (!attemptLocalLogin(nvrHolder)) {
                    // We were unable to connect on the local network to the controller, so make the
                    // connection with WebRTC.
                    getCloudLoginHelper().attemptCloudLogin(nvrHolder);
                }
            } else {
                // A controller without a device ID is opened for editing, with the pending UUID
                // and destination intent forwarded.
                Bundle bundle = new Bundle();
                bundle.putParcelable("NVR", nvrHolder.nvr);
                bundle.putString("NVR_UUID", mPendingNvrUuid);
                bundle.putParcelable("DESTINATION_PENDINGINTENT", mPendingIntent);
                mUIBus.post(new ShowFragmentEvent(EditNvrFragment.newInstance(bundle)));
            }
        }
    };

    /**
     * Creates a helper when the field is null, for example after onPause has released it, so
     * callers never get null.
     */
    private CloudLoginHelper getCloudLoginHelper() {
        if (mCloudLoginHelper == null) {
            mCloudLoginHelper = new CloudLoginHelper();
        }

        return mCloudLoginHelper;
    }

    @Subscribe
    public void onDataEvent(DataEvent event) {
        // Camera data ends the sign-in flow. Any toast is cancelled and MainMenuActivity is opened
        // on the camera view in a cleared task, so back does not return to this screen.
        if (event.getDataType() == DataEvent.DATA_TYPE.CAMERAS) {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).cancelToast();
            }

            Intent intent = new Intent(getActivity(), MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fragmentActive", ViewCameraFragment.class.getName());
            startActivity(intent);
        } else if (event.getDataType() == DataEvent.DATA_TYPE.NVRS) {
            // Replaces the discovered list with the event's results and redraws it; Otto delivers
            // the event on the posting thread, and loadData runs there.
            ArrayList<NVR> nvrs = event.getExtras().getParcelableArrayList("DISCOVERED_NVRS");

            synchronized (mDiscoveredNvrs) {
                mDiscoveredNvrs.clear();
                mDiscoveredNvrs.addAll(nvrs);
            }

            loadData.run();
        }
    }

    @Subscribe
    public void onWebRtcEvent(WebRtcEvent event) {
        Timber.d("WebRtcEvent received: " + event.toString());

        // Only controller connections are reported: OPEN shows a short toast, CONNECTING a long
        // one, DISCONNECTED is only logged, and any other type or status is ignored.
        if (event.getConnectionType() == WebRtcEvent.CONNECTION_TYPE.CONTROLLER) {

            // Report the controller connection status to the user.

            if (event.getStatus() == WebRtcEvent.STATUS.OPEN) {
                mUIBus.post(
                        new ShowToastEvent(
                                ShowToastEvent.TOAST_TYPE.DEFAULT,
                                getString(R.string.sign_in_connection_status),
                                getString(R.string.sign_in_connected),
                                Toast.LENGTH_SHORT
                        )
                );
            } else if (event.getStatus() == WebRtcEvent.STATUS.CONNECTING) {
                mUIBus.post(
                        new ShowToastEvent(
                                ShowToastEvent.TOAST_TYPE.DEFAULT,
                                getString(R.string.sign_in_connection_status),
                                getString(R.string.sign_in_connecting),
                                Toast.LENGTH_LONG
                        )
                );
            } else if (event.getStatus() == WebRtcEvent.STATUS.DISCONNECTED) {
                // Only log that the controller has disconnected.
                Timber.w("Detected controller disconnected message.");
            }
        }
    }

    /**
     * Returns true once the token request has started, not when login succeeds; later failures in
     * the success path fall back to cloud login, while a failed token request only shows an error
     * toast. Returns false when there is no active Wi-Fi, the address has no dot, or no adapter
     * entry matches.
     */
    private boolean attemptLocalLogin(final NvrViewHolder holder) {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        Timber.d("networkInfo: %s", networkInfo);

        // Only proceed with local network logging in if there is an active WIFI connection.
        if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiMgr.getConnectionInfo().getIpAddress();

        // formatIpAddress gives the dotted form of the Wi-Fi address; cutting after the last dot
        // keeps the first three parts, so a.b.c.d becomes the prefix a.b.c. with its trailing dot.
        String cellularIpAddress = Formatter.formatIpAddress(ipAddress);
        int lastDotIndex = cellularIpAddress.lastIndexOf('.');

        if (lastDotIndex > 0) {
            cellularIpAddress = cellularIpAddress.substring(0, lastDotIndex + 1);

            String uuidString = "";
            if (holder.nvr.getUuid() != null) {
                uuidString = holder.nvr.getUuid();
            }

            // Looks in the adapter for an entry whose uuid or id equals the tapped controller's
            // uuid and whose IP starts with that prefix. Because of the trailing dot, x.y.1.
            // matches x.y.1.7 but not x.y.11.7.
            for (int i = 0; i < mNvrAdapter.getCount(); i++) {
                final NVR nvr = mNvrAdapter.getItem(i);

                boolean sameAsCellular = (uuidString.equals(nvr.getUuid()) || uuidString.equals(nvr.getId())) && nvr.getIpAddress() != null && nvr.getIpAddress().startsWith(cellularIpAddress);
                if (sameAsCellular) {
                    Timber.d("Attempting local network connection.");

                    // Force NVR to allow self-signed certificates from now on.
                    Context ctx = getActivity();
                    // The self-signed flag is stored in the app's package-named preferences, and
                    // commit writes it at once, so it is already set before the token request and
                    // login below run.
                    SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(Constants.SSL_IS_SELF_SIGNED, true);
                    editor.commit();

                    try {
                        JSONObject loginParams = new JSONObject();
                        // The token is requested with the tapped cloud controller's device ID,
                        // while the login URL below comes from the matched local entry.
                        loginParams.put("device_id", holder.nvr.getDeviceId());

                        // Swaps the select icon for a spinner on the tapped row, as the cloud path
                        // also does.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.selectNvrIcon.setVisibility(View.GONE);
                                holder.cloudConnectProgress.setVisibility(View.VISIBLE);
                            }
                        });

                        mUIBus.post(
                                new ShowToastEvent(
                                        ShowToastEvent.TOAST_TYPE.DEFAULT,
                                        getString(R.string.sign_in_connection_status),
                                        getString(R.string.sign_in_connecting),
                                        Toast.LENGTH_LONG));

                        // For local login, we need to look up the session token from the server.
                        mDeviceService
                                .getLoginToken(JSONUtils.convertToTypedInput(loginParams))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Action1<retrofit.client.Response>() {
                                    @Override
                                    public void call(retrofit.client.Response retrofitResponse) {
                                        // Now actually log in.
                                        try {
                                            // The request runs on the io scheduler and this
                                            // callback on the main thread; the whole body is read
                                            // into one string and parsed as the JSON auth token.
                                            BufferedReader reader = new BufferedReader(new InputStreamReader(retrofitResponse.getBody().in()));
                                            StringBuilder out = new StringBuilder();
                                            String line;

                                            while ((line = reader.readLine()) != null) {
                                                out.append(line);
                                            }

                                            String response = out.toString();
                                            String userUrl = null;

                                            // The login URL is the matched entry's stored URL,
                                            // else one built by DomainParser from its IP; if both
                                            // are null, userUrl is passed as null.
                                            if (nvr.getUrl() != null) {
                                                userUrl = nvr.getUrl();
                                            } else if (nvr.getIpAddress() != null ) {
                                                userUrl = DomainParser.getUserProtocolandPort(nvr.getIpAddress());
                                            }

                                            JSONObject authToken = new JSONObject(response);
                                            // onConnected shows a toast, onSuccess opens the main
                                            // menu in a cleared task, and onError retries the same
                                            // holder through the cloud helper.
                                            SessionUtils.login(getActivity(), userUrl, authToken, new SessionUtils.LoginCallback() {
                                                @Override
                                                public void onConnected() {
                                                    Timber.d("CONNECTED!");

                                                    mUIBus.post(
                                                            new ShowToastEvent(
                                                                    ShowToastEvent.TOAST_TYPE.DEFAULT,
                                                                    getString(R.string.sign_in_connection_status),
                                                                    getString(R.string.sign_in_connected),
                                                                    Toast.LENGTH_SHORT
                                                            )
                                                    );
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    Timber.d("SUCCESS!");

                                                    Intent intent = new Intent(getActivity(), MainMenuActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    intent.putExtra("fragmentActive", ViewCameraFragment.class.getName());
                                                    startActivity(intent);
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    Timber.d("ERROR! %s", e.getMessage());

                                                    getCloudLoginHelper().attemptCloudLogin(holder);
                                                }
                                            });
                                        } catch (Exception e) {
                                            Timber.w(e, "Could not read local session token from response. %s", e.getMessage());

                                            // Any read or parse error in the token response also
                                            // falls back to cloud login.
                                            getCloudLoginHelper().attemptCloudLogin(holder);
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    // A failed token request shows a generic error toast and does
                                    // not fall back to cloud login.
                                    @Override
                                    public void call(Throwable error) {
                                        mUIBus.post(
                                                new ShowToastEvent(
                                                        ShowToastEvent.TOAST_TYPE.ALERT,
                                                        getResources().getString(R.string.application_error),
                                                        getResources().getString(R.string.error_unable_to_perform_action),
                                                        Toast.LENGTH_SHORT
                                                )
                                        );

                                        Timber.w(error, "Error retrieving local session token. %s", error.getMessage());
                                    }
                                });

                        // Tells the click listener a local attempt is running, so it does not
                        // start a cloud login itself.
                        return true;
                    } catch (Exception e) {
                        // The catch is inside the loop, so after a failure the scan goes on to the
                        // next matching entry; if none is left, false is returned and the caller
                        // uses the cloud path.
                        Timber.w(e, "Could not request local session token. %s", e.getMessage());
                    }
                }
            }
        }

        return false;
    }

    @Override
    public BaseFragment.TAB getTab() {
        return null;
    }

    /**
     * Runs one WebRTC login at a time, in 30-second windows. The counter starts at 0 and each
     * window that ends without a connection adds one and retries; at 3 it gives up, so a failing
     * login gets four windows, about two minutes, before the failure toast.
     */
    class CloudLoginHelper {
        /**
         * The row being connected; stopCloudLogin and retries read it, so attemptCloudLogin must
         * set it first.
         */
        NvrViewHolder mNvrHolder;

        private Subscription mConnectionSubscription;

        private int connectingCounter = 0; //We will try a few times then stop trying to connect

        public void release() {
            stopWaitingForConnection();
        }

        /**
         * True while the polling subscription is live; the click listener uses it to ignore taps
         * during an attempt.
         */
        public boolean isAttemptingLogin() {
            return (mConnectionSubscription != null && !mConnectionSubscription.isUnsubscribed());
        }

        /**
         * Polling and bus registration start before connectToController, so a connection state or
         * NetworkErrorEvent that follows the connect call is already being watched.
         */
        public void attemptCloudLogin(final NvrViewHolder nvrHolder) {
            // Log into the NVR via the cloud.
            mNvrHolder = nvrHolder;

            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mNvrHolder.selectNvrIcon.setVisibility(View.GONE);
                        mNvrHolder.cloudConnectProgress.setVisibility(View.VISIBLE);
                    }
                });

                mUIBus.post(
                        new ShowToastEvent(
                                ShowToastEvent.TOAST_TYPE.DEFAULT,
                                getString(R.string.sign_in_connection_status),
                                getString(R.string.sign_in_connecting),
                                Toast.LENGTH_LONG));

                startWaitingForConnection();
                mWebRtcConnectionFactory.connectToController(mNvrHolder.nvr);
            } catch (Exception e) {
                // A failure to start resets the retry counter so the next attempt gets the full
                // number of windows.
                connectingCounter = 0;
                Timber.w(e, "Error in attemptCloudLogin. %s", e.getMessage());
            }
        }

        /**
         * Received only between startWaitingForConnection and stopWaitingForConnection. For
         * example, a response of {"result":"error","errors":[{"error_code":"device_offline"}]}
         * shows an offline alert, stops the login and refreshes the cloud list so the controller
         * is drawn grayed. An error entry without error_code throws, and the exception is logged
         * below.
         */
        @Subscribe
        public void onNetworkErrorEvent(NetworkErrorEvent event) {
            //If the response is an error for offline device, notify the user that the controller
            //is offline and refresh the device list.
            try {
                if (event.getResponse() != null) {
                    JSONObject response = new JSONObject(event.getResponse());
                    if ("error".equals(response.optString("result"))) {
                        JSONArray errors = response.getJSONArray("errors");

                        for (int i = 0; i < errors.length(); i++) {
                            if(("device_offline").equals(errors.getJSONObject(i).getString("error_code"))) {
                                AlertUtils.showToast(
                                        getActivity(),
                                        AlertUtils.ALERT_TYPE.ALERT,
                                        getString(R.string.error_network_error),
                                        getString(R.string.error_controller_is_offline)
                                );

                                stopCloudLogin();
                                retrieveCloudDeviceList();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.w(e, "Could not process Network Error Event.");
            }
        }

        /**
         * Resets the counter, closes the WebRTC connections, restores the row icon and stops
         * polling; the icon change is sent to the UI thread because this is also called from timer
         * callbacks.
         */
        protected void stopCloudLogin() {
            connectingCounter = 0;

            mWebRtcConnectionFactory.closeOpenConnections();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNvrHolder.selectNvrIcon.setVisibility(View.VISIBLE);
                    mNvrHolder.cloudConnectProgress.setVisibility(View.GONE);
                }
            });

            stopWaitingForConnection();
        }

        /**
         * interval(0, 500 ms) ticks at once and then every half second, about 60 checks in the 30
         * seconds before take completes. RxJava runs these ticks on its computation scheduler, not
         * the main thread.
         */
        protected void startWaitingForConnection() {
            mUIBus.register(this);

            Timber.d("startWaitingForConnection attempt cloud login:%d", connectingCounter);

            mConnectionSubscription = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                    .take(30, TimeUnit.SECONDS)
                    .subscribe(new Subscriber<Long>() {
                        @Override
                        public void onCompleted() {
                            Timber.d("onCompleted");

                            // Below 3 the window ends in a retry; at 3 the attempt gives up, and
                            // setting the counter to 3 on success means any later completion also
                            // gives up.
                            if (connectingCounter >= 3) {
                                // Give up and alert of connection error
                                stopCloudLogin();

                                AlertUtils.showToast(
                                        getActivity(),
                                        AlertUtils.ALERT_TYPE.ALERT,
                                        "Connection failed",
                                        "Could not contact controller." // TODO: Localize.
                                );
                            } else {
                                // Try to connect again
                                mWebRtcConnectionFactory.closeOpenConnections();
                                // The old window is torn down before attemptCloudLogin registers
                                // and subscribes again, so only one timer and one bus registration
                                // are active.
                                stopWaitingForConnection();

                                Timber.d("startWaitingForConnection attempt cloud login:%d", connectingCounter);
                                connectingCounter++;
                                attemptCloudLogin(mNvrHolder);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Long aLong) {
                            // Success needs all three: the controller state is CONNECTED, the API
                            // data channel is open and the session is signed in.
                            if (mWebRtcConnectionFactory.getControllerConnectionState() == UBNTWebRTCConnectionFactory.STATE.CONNECTED &&
                                    mWebRtcConnectionFactory.isApiDataChannelOpen() &&
                                    mSession.isSignedIn()) {
                                // Unsubscribing here stops further ticks, and the completion that
                                // would start a retry never arrives.
                                stopWaitingForConnection();

                                // Controller is connected, so load cameras.
                                connectingCounter = 3;

                                mUIBus.post(
                                        new ShowToastEvent(
                                                ShowToastEvent.TOAST_TYPE.DEFAULT,
                                                getString(R.string.sign_in_connection_status),
                                                getString(R.string.sign_in_loading),
                                                Toast.LENGTH_SHORT
                                        )
                                );

                                if (mNvrManager != null) {
                                    Timber.d("Retrieving cameras.");

                                    // Camera loading continues in NVRManager; onDataEvent opens
                                    // the main menu when a CAMERAS DataEvent arrives.
                                    mNvrManager.retrieveCameras(true, false);
                                }
                            }
                        }
                    });
        }

        /**
         * Otto throws when unregistering an object that is not registered, so the exception is
         * swallowed and this can be called more than once, for example by stopCloudLogin and then
         * release.
         */
        protected void stopWaitingForConnection() {
            try {
                mUIBus.unregister(this);
            } catch(Exception e) {
                // Not registered.
            }

            if (mConnectionSubscription != null) {
                mConnectionSubscription.unsubscribe();
            }
        }
    }

    /**
     * Needs the SSO token; the request runs on the io scheduler, and results and errors are
     * handled on the main thread.
     */
    private void retrieveCloudDeviceList() {
        if (mSession.getSsoAuthenticationToken() == null) {
            Timber.d("No SSO authentication token, cannot retrieve cloud device list.");

            return;
        }

        mDeviceService
                .getDevices()
                .compose(this.<retrofit.client.Response>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<retrofit.client.Response>() {
                    @Override
                    public void call(retrofit.client.Response response) {
                        try {
                            JSONArray json = NetworkUtils.getResponseBodyAsJSONArray(response, true);

                            SQLiteDatabase writableDB = null;
                            try {
                                // The device table is replaced in one transaction: remove all,
                                // then save each device. If any entry fails to parse or save, the
                                // transaction ends without success so the old rows stay,
                                // mCloudNvrs may be left partly filled, and loadData is not
                                // posted.
                                writableDB = mDbHelper.getReadableDatabase();
                                DeviceDB dd = new DeviceDB(writableDB);
                                writableDB.beginTransaction();

                                DeviceDB.removeAll(writableDB);

                                synchronized (mCloudNvrs) {
                                    mCloudNvrs.clear();

                                    for (int i = 0; i < json.length(); i++) {
                                        JSONObject deviceJSON = json.getJSONObject(i);

                                        NVR cloudNvr = NVR.generateNVRFromCloudJSON(deviceJSON);
                                        mCloudNvrs.add(cloudNvr);

                                        dd.save(new Device(deviceJSON));
                                    }
                                }

                                writableDB.setTransactionSuccessful();
                            } finally {
                                // Runs on both success and failure, so the transaction is always
                                // ended and the database closed.
                                if (writableDB != null) {
                                    writableDB.endTransaction();
                                    UniFiDatabaseHelper.close(writableDB);
                                }
                            }
                            // Posted rather than called, so the list is rebuilt after this
                            // callback has returned.
                            mUIHandler.post(loadData);
                        } catch(Exception e) {
                            Timber.w(e, "Exception caught trying to process device list response. %s", e.getMessage());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        // A failed fetch shows a generic error toast and leaves mCloudNvrs as it
                        // was.
                        mUIBus.post(
                                new ShowToastEvent(
                                        ShowToastEvent.TOAST_TYPE.ALERT,
                                        getResources().getString(R.string.application_error),
                                        getResources().getString(R.string.error_unable_to_perform_action),
                                        Toast.LENGTH_SHORT
                                )
                        );

                        Timber.w(error, "Unable to retrieve device list. %s", error.getMessage());
                    }
                });

    }

    public void kebabClicked() {
        // Anchors the manage menu to the kebab icon.
        showPopup(mKebabMenu);
    }

    public void connectWithUbiquitiClicked() {
        // Opens SsoFragment with no arguments, so unlike onBackPressed it sends no
        // FROM_SELECTNVRFRAGMENT flag.
        mUIBus.post(
                new ShowFragmentEvent(
                        SsoFragment.newInstance(null)
                )
        );
    }

    @Override
    protected void setFonts() {
        // Only the SSO link is set here; row fonts are set in getView as rows are inflated.
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mConnectWithUbiquitiAccount);
    }

    @Override
    public boolean shouldVerifyAccount() {
        return false;
    }
}
