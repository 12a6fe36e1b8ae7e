/*
 * Shows the NVR's cameras in a swipe-to-refresh list backed by a database cursor. A tap plays the
 * camera in a ViewCameraFragment when one is in the container; otherwise, when a multi-camera slot
 * index is set, it stores the camera in shared preferences for that slot and goes back. onResume
 * opens the readable database, reloads the cursor when a network is active and asks the NVRManager
 * to fetch cameras. Bus events then reload the cursor, refetch or stop the spinner. The selected
 * camera lives in mCamera and is restored from saved state, arguments or a fragment result, then
 * mirrored into the adapter's highlight.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.BuildConfig;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.adapter.CameraSelectionAdapter;
import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceFragment;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.FragmentResultManager;
import com.alvavia.unifivideo.util.OnSwipeTouchListener;
import com.alvavia.unifivideo.util.ThumbnailBufferManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import javax.inject.Inject;

import rx.Subscription;

import timber.log.Timber;

public class CameraSelectionFragment extends BaseFragment {
    private Subscription mThumbnailRefreshSubscription;

    // Bound in CameraSelectionFragment_ViewBinding
    TextView notAvailableCamerasLayout;
    SwipeRefreshLayout mSwipeLayout;
    ListView cameraListView;
    ImageView mAddIcon;
    ImageView mMultiCameraIcon;
    TextView mTitle;

    @Inject
    NVRManager mNVRManager;

    @Inject
    CameraManager mCameraManager;

    @Inject
    ConnectivityManager mConnectivityManager;

    @Inject
    UniFiDatabaseHelper mDbHelper;

    /**
     * Posted through mUIHandler by retrieveCameras, so the spinner only starts when a fetch was
     * actually begun. It assumes the views are bound.
     */
    Runnable startRefreshAnimation = new Runnable() {
        @Override
        public void run() {
            mSwipeLayout.setRefreshing(true);
        }
    };

    /**
     * A user pull forces a foreground fetch (true), unlike the background fetches from onResume
     * and WebRTC events.
     */
    protected SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            retrieveCameras(true);
        }
    };

    /**
     * Posted after every loadCameraList attempt and on network errors, so the spinner stops
     * whether the load succeeded or failed.
     */
    Runnable stopRefreshAnimation = new Runnable() {
        @Override
        public void run() {
            mSwipeLayout.setRefreshing(false);
        }
    };

    /**
     * Created in onCreateView. updateUI, loadCameraList, onDataEvent and the selection helpers
     * dereference it, so they depend on the view having been created.
     */
    private CameraSelectionAdapter cameraListViewAdapter;

    private Camera mCamera;
    private SQLiteDatabase mDb;
    /**
     * The cursor last handed to the adapter. It is null until the first loadCameraList and is
     * closed in onDestroy.
     */
    private Cursor mCameraCursor;
    /**
     * -1 means the fragment is not choosing for a multi-camera slot. Any other value becomes part
     * of the preference key written on a tap.
     */
    private Integer mCameraIndex = -1;

    public static BaseFragment newInstance(final Bundle args) {
        final BaseFragment fragment = new CameraSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShouldSetAsPrimaryFragment = false;

        // Saved state takes precedence over the original arguments, and both use the same keys
        // that onSaveInstanceState writes.
        Bundle bundle = savedInstanceState;
        if(savedInstanceState == null) {
            bundle = getArguments();
        }

        if (bundle != null) {
            String restoredCameraId = bundle.getString("CAMERA_ID", null);
            String restoredUUID = bundle.getString("CAMERA_UUID", null);
            // Either id or UUID is null when its key is absent from the bundle.
            mCamera = mCameraManager.getCamera(restoredCameraId, restoredUUID);

            mCameraIndex = bundle.getInt("EXTRA_MULTI_CAMERA_INDEX", -1);

        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera keys are written only when a camera is selected, but the slot index is always
        // written. A restore therefore keeps the slot even without a camera.
        if (mCamera != null) {
            outState.putString("CAMERA_ID", mCamera.getId());
            outState.putString("CAMERA_UUID", mCamera.getUuid());
        }
        outState.putInt("EXTRA_MULTI_CAMERA_INDEX", mCameraIndex);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_camera_selection_list, container, false);
        ButterKnife.bind(this, view);
        mSwipeLayout.setOnRefreshListener(swipeRefreshListener);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // On first creation mCameraCursor is still null. loadCameraList later supplies a real
        // cursor through changeCursor.
        cameraListViewAdapter = new CameraSelectionAdapter(getActivity(), mCameraCursor, 
                FontManager.getInstance(this.getContext()));
        inject(cameraListViewAdapter);

        //Set adapter to listview and set listener for item clicked events
        cameraListView.setAdapter(cameraListViewAdapter);
        cameraListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View itemView, int position, long id) {
                // The list position is mapped to a Camera by the adapter, and the result becomes
                // the fragment's current selection.
                mCamera = cameraListViewAdapter.getCamera(position);

                // What happens on a tap depends on the fragment currently occupying
                // R.id.container.
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment != null && fragment instanceof ViewCameraFragment) {
                    ViewCameraFragment cameraFragment = (ViewCameraFragment)fragment;
                    // The player receives the tapped list position as its current index.
                    cameraFragment.setCurrentPlayedIndex(position);

                    CameraSelectionAdapter.ViewHolder holder = (CameraSelectionAdapter.ViewHolder)itemView.getTag();
                    // The tapped row's current thumbnail is cached under the camera id before
                    // playback starts. This is skipped when the row has no ViewHolder tag or the
                    // fragment is detached.
                    if (holder != null && getActivity() != null) {
                        ThumbnailBufferManager.from(getActivity()).addObjectToCache(
                                mCamera.getId(), holder.cameraImage.getDrawable());

                    }
                    cameraFragment.playCamera(mCamera);
                }
                else if (fragment != null && mCameraIndex != -1) {
                    // Remember the chosen camera for this multi-camera slot, then go back
                    String nvrId = mSession.getNvr().getId();
                    Context context = getContext();
                    SharedPreferences pref =
                            context.getSharedPreferences(context.getPackageName(),
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // Example: NVR id "abc" and slot 2 give the key
                    // "abcEXTRA_MULTI_CAMERA_INDEX2". The value is the camera's JSON text, stored
                    // in a private preference file named after the package.
                    editor.putString(nvrId + "EXTRA_MULTI_CAMERA_INDEX" + String.valueOf(mCameraIndex),
                            mCamera.getJson().toString());
                    // commit writes synchronously, so the entry is stored before onBackPressed
                    // leaves this screen.
                    editor.commit();

                    getActivity().onBackPressed();
                }
            }
        });

        // A horizontal swipe in either direction opens recordings. The cast requires the host
        // activity to be a MainMenuActivity.
        cameraListView.setOnTouchListener(new OnSwipeTouchListener(cameraListView.getContext(), false) {

            @Override
            public void onSwipeRight() {
                Timber.d("onFling Left to Right");
                ((MainMenuActivity) getActivity()).displayRecordings();
            }

            @Override
            public void onSwipeLeft() {
                Timber.d("onFling Right to Left");
                ((MainMenuActivity) getActivity()).displayRecordings();
            }
        });
        // The custom header appears only when the arguments carry a title resource id.
        boolean showHeader = getArguments() != null && getArguments().containsKey("SELECT_CAMERA_TITLE_ID");
        // Multi-camera needs a session whose NVR reports support for it. Without a session it is
        // treated as unavailable.
        boolean multiCameraAvailable = mSession != null && mSession.getNvr().showMultiCamera();
        if (showHeader) {
            mTitle.setText(getString(getArguments().getInt("SELECT_CAMERA_TITLE_ID"), R.string.cameras));
        }

        // The add icon is shown only when the arguments flag is set; onInflate computes that flag
        // for layout-inflated instances.
        if (getArguments() != null && getArguments().getBoolean("EXTRA_ENABLE_CAMERA_ADD", false)) {
            mAddIcon.setVisibility(View.VISIBLE);
            mAddIcon.setColorFilter(getResources().getColor(R.color.light_blue), PorterDuff.Mode.SRC_ATOP);
        }

        // The multi-camera icon appears only on the plain list without a custom header. Otherwise
        // it is GONE and takes no space.
        if (!showHeader && multiCameraAvailable) {
            mMultiCameraIcon.setVisibility(View.VISIBLE);
            mMultiCameraIcon.setColorFilter(getResources().getColor(R.color.light_blue));
        }
        else {
            mMultiCameraIcon.setVisibility(View.GONE);
        }


        // The same swipe handling on the root view lets swipes outside the list rows also reach
        // recordings.
        view.setOnTouchListener(new OnSwipeTouchListener(view.getContext(), false) {

             @Override
             public void onSwipeRight() {
                 Timber.d("onFling Left to Right");
                 ((MainMenuActivity) getActivity()).displayRecordings();

             }

             @Override
             public void onSwipeLeft() {
                 Timber.d("onFling Right to Left");
                 ((MainMenuActivity) getActivity()).displayRecordings();
             }
         });
         return view;
    }

            @Override
    public void onResume() {
        super.onResume();
        mNVRManager.startPrimingTimer();
        // mDb is null on first resume and may have been closed by onDestroy, so it is reopened as
        // needed.
        if (mDb == null || !mDb.isOpen()) {
            mDb = mDbHelper.getReadableDatabase();
        }

        // The local cursor reloads only when a network is active, but the NVRManager is still
        // asked for a background fetch either way.
        if (networkAvailable()) {
            loadCameraList();
        }
        retrieveCameras(false);

        FragmentResultManager fragmentResultManager = null;
        // A camera returned by ViewCameraFragment through the activity's result store overrides
        // the current selection.
        if (getActivity() instanceof FragmentResultManager) {
            fragmentResultManager = (FragmentResultManager) getActivity();
            Bundle bundle = fragmentResultManager.getFragmentResult(ViewCameraFragment.class.getSimpleName());
            if (bundle != null && bundle.containsKey("CAMERA")) {
                mCamera = bundle.getParcelable("CAMERA");
            }
        }
        // updateSelectedCamera runs afterwards. Whenever mCamera has an id, its highlight replaces
        // the cleared one that updateUI sets outside landscape.
        updateUI(getResources().getConfiguration());

        updateSelectedCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The cursor is closed before the database it reads from and nulled so it cannot be handed
        // to a new adapter.
        if (mCameraCursor != null) {
            mCameraCursor.close();
            mCameraCursor = null;
        }
        UniFiDatabaseHelper.close(mDb);

        super.onDestroy();
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public void onInflate(final Context context, final AttributeSet attrs, final Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Arguments are only rewritten when the fragment is not yet added.
        if (!this.isAdded()) {
            // Injection runs before mSession is read in the flag expression below.
            inject(this);
            Bundle bundle = getArguments();
            // Existing arguments are kept and extended rather than replaced.
            bundle = (bundle == null) ? new Bundle() : bundle;
            // The non-short-circuit & evaluates every operand. A cloud connection alone makes the
            // flag false even for an admin.
            bundle.putBoolean("EXTRA_ENABLE_CAMERA_ADD", BuildConfig.ENABLE_ADD_NEW_CAMERA
                    & context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)
                    & !mSession.isCloudConnection()
                    & (mSession.isAdmin() || mSession.isSuperAdmin()));
            setArguments(bundle);
        }
    }

    // region UI events

    public void onAddCamera() {
        // Both icon handlers are wired in the view binding. They only post a ShowFragmentEvent on
        // the UI bus, leaving the transaction to whoever subscribes.
        this.mUIBus.post(new ShowFragmentEvent(SetupDeviceFragment.newInstance(null)));
    }

    public void onMultiCamera() {
        this.mUIBus.post(new ShowFragmentEvent(ViewMultiCameraLiveFeedFragment.newInstance(null)));
    }


    public boolean networkAvailable() {
        // This only checks that some network is active, not that the NVR is reachable.
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            Timber.e("Network is down. Aborting loadCameraList().");
            return false;
        }
        return true;
    }

    public void updateLastSelectedCamera(String cameraId) {
        // notifyDataSetInvalidated makes the list redraw every row so the new highlight appears.
        cameraListViewAdapter.selectCameraID(cameraId);
        cameraListViewAdapter.notifyDataSetInvalidated();
    }

    @Subscribe
    public void onDataEvent(DataEvent event) {
        // Camera changes reload the cursor. NVR_UPDATE only redraws rows from the existing cursor,
        // and other data types are ignored.
        if (event.getDataType() == DataEvent.DATA_TYPE.CAMERAS ||
                event.getDataType() == DataEvent.DATA_TYPE.CAMERA) {
            loadCameraList();
        } else if (event.getDataType() == DataEvent.DATA_TYPE.NVR_UPDATE) {
            cameraListViewAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onWebRtcEvent(WebRtcEvent event) {
        Timber.d("received WebRtcEvent %s",event);
        // Only the opening of the controller WebRTC connection triggers a background refetch.
        if (event.getConnectionType() == WebRtcEvent.CONNECTION_TYPE.CONTROLLER &&
                event.getStatus() == WebRtcEvent.STATUS.OPEN) {
            retrieveCameras(false);
        }
    }

    @Subscribe
    public void onNetworkErrorEvent(NetworkErrorEvent event) {
        // Without this the spinner would keep running after a failed fetch.
        mUIHandler.post(stopRefreshAnimation);
    }

    // endregion

    // region Utilities

    protected void updateUI(final Configuration config) {
        // The selected camera is highlighted only in landscape and only when it has an id. Every
        // other case clears the highlight.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE && mCamera != null && mCamera.getId() != null) {
            cameraListViewAdapter.selectCameraID(mCamera.getId());
            cameraListViewAdapter.notifyDataSetInvalidated();
        } else {
            cameraListViewAdapter.selectCameraID(null);
            cameraListViewAdapter.notifyDataSetInvalidated();
        }
    }

    protected void loadCameraList() {
        try {
            // This needs mDb opened by onResume. The returned cursor is stored so onDestroy can
            // close it.
            Cursor cursor = CameraDB.findManagedCursor(mDb);
            cameraListViewAdapter.changeCursor(cursor);
            mCameraCursor = cursor;

            // An empty result shows the "no cameras" text instead of a blank list.
            if(cursor.getCount() > 0) {
                notAvailableCamerasLayout.setVisibility(View.GONE);
            } else {
                notAvailableCamerasLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Any failure, including a closed database, is only logged, and the stop-spinner post
            // below still runs.
            Timber.e(e, null);
        }
        mUIHandler.post(stopRefreshAnimation);
    }

    protected void retrieveCameras(boolean foregroundUpdate) {
        // The NVRManager's boolean result decides whether the spinner starts, so a fetch that did
        // not begin leaves it off.
        if (mNVRManager.retrieveCameras(false, foregroundUpdate)) {
            mUIHandler.post(startRefreshAnimation);
        }
    }

    // endregion

    // region OnItemClickListener

    void onItemClicked(int position) {
        // Called from the item-click listener attached in the view binding. It only updates the
        // selection and highlight, without playing anything.
        mCamera = cameraListViewAdapter.getCamera(position);
        updateSelectedCamera();
    }

    private void updateSelectedCamera() {
        // Nothing changes when there is no selected camera or it lacks an id.
        if (mCamera != null) {
            if (mCamera.getId() != null) {
                cameraListViewAdapter.selectCameraID(mCamera.getId());
                cameraListViewAdapter.notifyDataSetInvalidated();
            }
        }
    }
    // endregion
}
