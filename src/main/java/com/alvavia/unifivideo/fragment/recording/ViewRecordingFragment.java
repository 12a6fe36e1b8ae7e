/*
 * Shows a list of NVR recordings next to a player pane that plays, describes, locks, deletes and
 * downloads the selected one. retrieveRecordings asks NVRManager for pages of 50 rows. The list is
 * not filled from that call: loadRecordingList re-reads a cursor from RecordingDB, mainly when a
 * RECORDINGS DataEvent arrives on the Otto bus. Selecting a row sets `recording`, playRecording
 * builds a fresh player for it, and loadData fills the detail pane. `recording`, `mCursor`,
 * `mRecordingFilter` and the `refreshRecording` paging gate are shared by the lifecycle methods,
 * the bus subscribers and the list listeners.
 */
package com.alvavia.unifivideo.fragment.recording;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.adapter.RecordingSelectionAdapter;
import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.db.RecordingDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.entity.Recording;
import com.alvavia.unifivideo.entity.RecordingFilter;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.PlayerFragment;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.DownloadFileEvent;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.otto.event.ToolbarEvent;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;
import com.alvavia.unifivideo.player.UnifiEmsPlayer;
import com.alvavia.unifivideo.player.UnifiPlayer;
import com.alvavia.unifivideo.player.exoplayer.UnifiExoPlayer;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.FragmentResultManager;
import com.alvavia.unifivideo.util.OnSwipeTouchListener;
import com.alvavia.unifivideo.util.TrackingUtil;
import com.alvavia.unifivideo.util.nvr.NVRManager;
import com.alvavia.unifivideo.view.UniFiMediaController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import timber.log.Timber;

public class ViewRecordingFragment extends PlayerFragment {

    @Inject
    CameraManager mCameraManager;
    @Inject
    NVRManager mNvrManager;

    @Inject
    @Named("DateTimeFormat")
    DateTimeFormatter mDateTimeFormatter;

    TextView playerCameraLabel;
    TextView playerTypeLabel;
    TextView playerLockedLabel;
    TextView playerDuration;
    TextView playerCamera;
    TextView playerType;
    TextView playerLocked;
    ImageButton lockButton;
    ImageButton deleteButton;
    SwipeRefreshLayout mSwipeLayout;
    ScrollView recordingMediaSettingsLayout;
    LinearLayout removeFilterLayout;
    Button removeFilterButton;
    ImageView removeFilterImage;
    TextView removeFilterInstructions;
    LinearLayout notAvailableVideosLayout;

    TextView mTitle;
    ImageView mFilterIcon;
    StickyListHeadersListView recordingListView;

    ViewGroup mRightPaneMask;

    /**
     * Set when a new filter comes back through FragmentResultManager in onResume;
     * loadRecordingList then scrolls the list to the top and clears it.
     */
    boolean filterChanged;

    private RecordingSelectionAdapter recordingListViewAdapter;

    /**
     * Total recording count reported by the last RECORDINGS DataEvent ("TOTAL_COUNT").
     */
    protected int mTotalCount;

    /**
     * Number of recordings matching the current filter ("FILTERED_COUNT"). The scroll listener
     * compares it with the cursor size to decide whether another page exists.
     */
    protected int mFilteredCount;
    private RecordingFilter mRecordingFilter;

    /**
     * The selected recording. Null means nothing is selected: updateUI shows the right-pane mask
     * and loadData disables the download button.
     */
    private Recording recording;

    /**
     * Records whether playback was starting or running when a download began, so
     * onDownloadFileEvent knows to restart it when the download ends.
     */
    private boolean mRestartStreamOnCompletion;

    /**
     * The download progress dialog. It is created on the UI thread in downloadFile and dismissed
     * by cancel, completion or a network error.
     */
    private AlertDialog mDownloadDialog;
    private ProgressBar mFileDownloadProgressBar;
    /**
     * Target file of the current download. It is kept so that a successful download can be passed
     * to the media scanner.
     */
    private File mDownloadFilename;

    /**
     * Posted through mUIHandler, so the refresh spinner is toggled on the UI thread wherever the
     * request comes from.
     */
    Runnable startRefreshAnimation = new Runnable() {
        @Override
        public void run() {
            mSwipeLayout.setRefreshing(true);
        }
    };

    Runnable stopRefreshAnimation = new Runnable() {
        @Override
        public void run() {
            mSwipeLayout.setRefreshing(false);
        }
    };

    /**
     * Pull-to-refresh always reloads from the first page (offset 0), never from the current end of
     * the list.
     */
    protected SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            retrieveRecordings(0);
        }

    };

    /**
     * Paging gate. The scroll listener clears it when it asks for the next page and
     * loadRecordingList sets it again, so only one page request is open at a time.
     */
    private boolean refreshRecording = true;

    public static BaseFragment newInstance(Bundle arguments) {
        BaseFragment fragment = new ViewRecordingFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public ViewRecordingFragment() {
    }

    /**
     * Saved state takes precedence over the fragment arguments. Both are read with the same
     * "RECORDING_FILTER" and "RECORDING_ID" keys that onSaveInstanceState writes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String recordingId = null;

        if (savedInstanceState != null) {
            mRecordingFilter = savedInstanceState.getParcelable("RECORDING_FILTER");
            recordingId = savedInstanceState.getString("RECORDING_ID");
        } else if (getArguments() != null) {
            mRecordingFilter = getArguments().getParcelable("RECORDING_FILTER");
            recordingId = getArguments().getString("RECORDING_ID");
        }

        // Only the id is stored, so the selected recording is rebuilt from the local database,
        // which needs the connection opened first.
        if (recordingId != null) {
            openDatabaseConnection();
            recording = new RecordingDB(mDb).findRecording(recordingId);
        }

        // Without a saved or passed filter, an empty filter in the session's time zone is used, so
        // later code can call hasFilters() without a null check.
        if (mRecordingFilter == null) {
            mRecordingFilter = new RecordingFilter(mSession.getTimeZone());
        }
    }

    /**
     * The view fields are used straight after super.onCreateView, so this method stops early when
     * super returns no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view == null) {
            return null;
        }

        removeFilterImage.setColorFilter(getResources().getColor(R.color.white));
        removeFilterLayout.setVisibility(View.GONE);

        mSwipeLayout.setOnRefreshListener(swipeRefreshListener);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The adapter starts on whatever cursor is current. loadRecordingList later swaps in fresh
        // cursors through changeCursor.
        recordingListViewAdapter = new RecordingSelectionAdapter(this, mCursor);
        recordingListView.setAdapter(recordingListViewAdapter);
        recordingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The previous player is released before the selection changes, because
                // playRecording creates a new player instead of reusing the old one.
                player.releasePlayer();
                recording = recordingListViewAdapter.getRecording(position);

                // Keeps the played index in step with the tapped row, so the swipe navigation in
                // loopRecordingPlayerFragment continues from here.
                setCurrentPlayedIndex(position);

                Timber.d("recording selected: %s", recording);
                playRecording();
                loadData();
            }
        });

        recordingListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is the last loaded row. If more rows match the
                // filter, it requests the next page at an offset equal to the rows already loaded.
                // Example: 50 loaded and 120 matching gives offset 50.
                if (mCursor != null && (firstVisibleItem + visibleItemCount == mCursor.getCount()) && totalItemCount > 0) {
                    if (refreshRecording && mCursor.getCount() < mFilteredCount) {
                        refreshRecording = false;
                        retrieveRecordings(mCursor.getCount());
                    }
                }
            }
        });

        // A horizontal swipe on the list, or on the whole view below, returns to the home screen
        // rather than changing the recording.
        recordingListView.setOnTouchListener(new OnSwipeTouchListener(recordingListView.getContext(), false) {
            public void onSwipeRight() {
                Timber.d("onFling Left to Right");
                ((MainMenuActivity) getActivity()).displayHome();
            }

            public void onSwipeLeft() {
                Timber.d("onFling Right to Left");
                ((MainMenuActivity) getActivity()).displayHome();
            }
        });

        zoomableTextureViewGroup.addSurfaceListener(this);

        view.setOnTouchListener(new OnSwipeTouchListener(view.getContext(), false) {
            public void onSwipeRight() {
                Timber.d("onFling Left to Right");
                ((MainMenuActivity) getActivity()).displayHome();
            }

            public void onSwipeLeft() {
                Timber.d("onFling Right to Left");
                ((MainMenuActivity) getActivity()).displayHome();
            }
        });

        return view;
    }

    /**
     * Reopens the paging gate in case a page request was left pending when the fragment stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        refreshRecording = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null label means the views were never bound. The user is sent to NVR selection instead
        // of running code that would touch those views.
        if (playerCameraLabel == null) {
            navigateToNvrSelectionPage();
            return;
        }

        openDatabaseConnection();

        // Refreshes the first page from the NVR. The cached rows are shown by
        // loadRecordingList(false) at the end without stopping the spinner started here.
        retrieveRecordings(0);

        loadData();

        // When a recording was restored in onCreate or kept across a pause, its playback and
        // detail pane are rebuilt.
        if (recording != null) {
            playRecording();
            loadData();
        }

        // RecordingFilterFragment hands back its filter under this fragment's simple class name,
        // the key passed as "FRAGMENT_FOR_RESULT" in onFilterClicked. A returned filter updates
        // the icon and restarts paging from offset 0.
        if (getActivity() instanceof FragmentResultManager) {
            Bundle result = ((FragmentResultManager) getActivity()).getFragmentResult(ViewRecordingFragment.class.getSimpleName());
            if (result != null && result.containsKey("RECORDING_FILTER")) {
                mRecordingFilter = result.getParcelable("RECORDING_FILTER");
                filterChanged = true;
                refreshRecording = true;
                if (mRecordingFilter != null) {
                    mFilterIcon.setImageDrawable(getFilterIcon(mRecordingFilter.hasFilters()));
                }
                retrieveRecordings(0);
            }
        }

        setSwipeGestureListener();

        loadRecordingList(false);
    }

    /**
     * Turns off the activity's download and magic-zoom buttons, which belong to this screen only
     * while it is showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MainMenuActivity) getActivity()).enableDownloadButton(false, false);
        ((MainMenuActivity) getActivity()).enableMagicZoom(false, false);
    }

    /**
     * The cursor is closed and cleared before the database helper closes the connection it reads
     * from.
     */
    @Override
    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        UniFiDatabaseHelper.close(mDb);

        super.onDestroy();
    }

    /**
     * Steps the played index by one and clamps it into the list. SWIPE_LEFT steps back and stops
     * at 0. Any other direction steps forward and stops at count - 1. The range check also catches
     * an empty adapter, where the index cannot be clamped into range, and returns without touching
     * the player. Exceptions are logged, not thrown.
     */
    public void loopRecordingPlayerFragment(GESTURE_DIRECTION gesture_direction) {
        try {
            if (gesture_direction == GESTURE_DIRECTION.SWIPE_LEFT) {
                currentPlayedIndex--;
                if (currentPlayedIndex == -1) {
                    currentPlayedIndex = 0;
                }
            } else {
                currentPlayedIndex++;
                if (currentPlayedIndex == recordingListViewAdapter.getCount()) {
                    currentPlayedIndex = recordingListViewAdapter.getCount() - 1;
                }
            }

            if (currentPlayedIndex < 0 || currentPlayedIndex >= recordingListViewAdapter.getCount()) {
                return;
            }

            player.releasePlayer();
            recording = recordingListViewAdapter.getRecording(currentPlayedIndex);
            Timber.d("recording selected: %s", recording);
            playRecording();
            loadData();
        } catch (Exception e) {
            Timber.e(e, null);
        }
    }

    /**
     * Only the recording id and the filter are saved; onCreate restores the recording from the
     * database using that id.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("RECORDING_ID", recording != null ? recording.getId() : null);
        outState.putParcelable("RECORDING_FILTER", mRecordingFilter);
    }

    @Override
    public TAB getTab() {
        return TAB.RECORDINGS;
    }

    @Override
    public String getTitle() {
        return getString(R.string.recordings);
    }

    @Override
    public void restartCamera() {
        // NOP
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_view_recording;
    }

    @Override
    protected void initUI() {
        // NOP, use onCreateView instead
    }

    public boolean hasRecordingFilters() {
        return (mRecordingFilter != null && mRecordingFilter.hasFilters());
    }

    public Recording getSelectedRecording() {
        return recording;
    }

    /**
     * Request code 1 is the storage permission request made in onToolbarEvent. A granted
     * permission resumes the download that was waiting for it, and a denial only logs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Timber.d("onRequestPermissionsResult called, requestCode=%d", requestCode);

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("Permissiosn granted to write to SD storage.");
                    downloadFile();
                } else {
                    Timber.d("Permission was not granted to write to SD storage.");
                }
                break;
            }
        }
    }

    @Override
    protected UniFiMediaController getUniFiMediaController() {
        return new UniFiMediaController(getActivity(), false);
    }

    /**
     * True only while a player exists and has a surface attached.
     */
    public boolean isPlayingRecord() {
        return (player != null) && player.hasSurface();
    }

    /**
     * Assumes a recording is selected. The local lock state and UI change first, then the change
     * goes to the NVR. V3_1 firmware takes the flag under "archived", other firmware under
     * "locked". A failed update is logged, and the UI is not rolled back.
     */
    public void lockClicked(View v) {
        if (recording.isLocked()) {
            lockButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_lockopen));
            recording.setLocked(false);
            playerLocked.setText(R.string.no);
            TrackingUtil.trackUIEvent(mTracker, "ui_action", "unlock_recording", null, null);
        } else {
            lockButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock));
            recording.setLocked(true);
            playerLocked.setText(R.string.yes);
            TrackingUtil.trackUIEvent(mTracker, "ui_action", "lock_recording", null, null);
        }
        try {
            JSONObject jobj = new JSONObject();
            if (mNvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
                jobj.put("archived", recording.isLocked());
            } else {
                jobj.put("locked", recording.isLocked());
            }

            mNvrManager.updateRecording(recording, jobj, true);

        } catch (Exception e) {
            Timber.e(e, null);
        }
    }

    /**
     * Locked recordings are never deleted; the click is ignored. After confirmation the delete
     * goes to NVRManager, and the selection is cleared when the DELETE DataEvent for this id
     * arrives.
     */
    public void deleteClicked(View v) {
        if (!recording.isLocked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.recording_delete_question))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mNvrManager.deleteRecording(recording);

                            TrackingUtil.trackUIEvent(mTracker, "ui_action", "delete_recording", null, null);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create();
            builder.show();
        }
    }

    /**
     * Replaces the filter with an empty one in the session's time zone, resets the empty-state
     * views and reloads from the first page.
     */
    public void removeFilter() {
        mRecordingFilter = new RecordingFilter(mSession.getTimeZone());
        mFilterIcon.setImageDrawable(getFilterIcon(false));
        mSwipeLayout.setVisibility(View.VISIBLE);
        notAvailableVideosLayout.setVisibility(View.GONE);
        removeFilterLayout.setVisibility(View.GONE);

        retrieveRecordings(0);
    }


    /**
     * Opens the filter screen with the current filter and the result key that onResume later reads
     * back.
     */
    public void onFilterClicked() {
        Bundle args = new Bundle();
        args.putString("FRAGMENT_FOR_RESULT", ViewRecordingFragment.class.getSimpleName());
        args.putParcelable("RECORDING_FILTER", mRecordingFilter);
        ShowFragmentEvent event = new ShowFragmentEvent(RecordingFilterFragment.newInstance(args));

        mUIBus.post(event);
    }

    /**
     * RECORDINGS events carry fresh counts and refresh the list and layout. RECORDING events
     * refresh the list and react only when they concern the selected recording: a DELETE with its
     * id deselects it, and an UPDATE with its id reloads the pane. NVR_UPDATE only redraws the
     * rows.
     */
    @Subscribe
    public void onDataEvent(DataEvent dataEvent) {
        if (dataEvent.getDataType() == DataEvent.DATA_TYPE.RECORDINGS) {
            Bundle extras = dataEvent.getExtras();
            mFilteredCount = extras.getInt("FILTERED_COUNT", 0);
            mTotalCount = extras.getInt("TOTAL_COUNT", 0);

            loadRecordingList(true);

            updateUI(getResources().getConfiguration());

        } else if (dataEvent.getDataType() == DataEvent.DATA_TYPE.RECORDING) {
            loadRecordingList(true);

            if (recording != null) {
                Bundle extras = dataEvent.getExtras();
                DataEvent.ACTION_TYPE action = (DataEvent.ACTION_TYPE) extras.getSerializable("EXTRA_ACTION");
                if (action == DataEvent.ACTION_TYPE.DELETE) {
                    String recordingId = extras.getString("RECORDING_ID");
                    if (recording.getId().equals(recordingId)) {
                        deselectItem();
                    }
                } else if (action == DataEvent.ACTION_TYPE.UPDATE) {
                    Recording updatedRecording = extras.getParcelable("RECORDING");
                    if (updatedRecording != null && recording.getId().equals(updatedRecording.getId())) {
                        Timber.d("update was successful.");
                        loadData();
                    }
                }
            }
        } else if (dataEvent.getDataType() == DataEvent.DATA_TYPE.NVR_UPDATE) {
            recordingListViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * A reopened controller connection refetches only when the list is missing or empty, so loaded
     * rows are not replaced.
     */
    @Subscribe
    public void onWebRtcEvent(WebRtcEvent webRtcEvent) {
        Timber.d("received WebRtcEvent %s", webRtcEvent);

        // if we have reconnected to the controller, retrieve the recording list
        if (webRtcEvent.getConnectionType() == WebRtcEvent.CONNECTION_TYPE.CONTROLLER &&
                webRtcEvent.getStatus() == WebRtcEvent.STATUS.OPEN) {

            if (mCursor == null || mCursor.getCount() == 0) {
                retrieveRecordings(0);
            }
        }

    }

    /**
     * Stops the spinner. If a download was in progress, it re-enables the download button, closes
     * the dialog and reports the failure.
     */
    @Subscribe
    public void onNetworkErrorEvent(NetworkErrorEvent networkErrorEvent) {
        Timber.d("received NetworkErrorEvent %s", networkErrorEvent);

        mUIHandler.post(stopRefreshAnimation);
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            ((MainMenuActivity) getActivity()).enableDownloadButton(true, true);
            mDownloadDialog.dismiss();
            mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT, getString(R.string.error), getString(R.string.recording_unable_to_download), 0));
        }
    }

    /**
     * Every ToolbarEvent is handled as a download request for the selected recording. Without
     * write-storage permission it asks with request code 1, and onRequestPermissionsResult
     * continues the download. Any exception re-enables the download button.
     */
    @Subscribe
    public void onToolbarEvent(ToolbarEvent toolbarEvent) {
        Timber.d("received ToolbarEvent %s", toolbarEvent);

        try {
            if (recording != null) {
                // Below API 23 the activity is used as the context for the permission check; from
                // API 23 getContext() is used.
                if (ActivityCompat.checkSelfPermission((Build.VERSION.SDK_INT < 23)
                        ? getActivity() : getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                } else {
                    downloadFile();
                }
            } else {
                Timber.w("download recording clicked but no recording has been selected.");
            }
        } catch (Exception e) {
            Timber.w(e, null);
            ((MainMenuActivity) getActivity()).enableDownloadButton(true, true);
        }
    }

    /**
     * Progress events only move the bar. Any other status closes the dialog and resumes playback
     * if downloadFile paused it. SUCCESS then runs the media scanner on mDownloadFilename and
     * shows a success toast; every other final status shows an error toast.
     */
    @Subscribe
    public void onDownloadFileEvent(DownloadFileEvent downloadFileEvent) {
        ((MainMenuActivity) getActivity()).enableDownloadButton(true, true);
        if (downloadFileEvent.getStatus() == DownloadFileEvent.STATUS.IN_PROGRESS) {
            mFileDownloadProgressBar.setProgress(downloadFileEvent.getPercentCompleted());
        } else {
            mDownloadDialog.dismiss();
            if (mRestartStreamOnCompletion) {
                player.start();
                updatePlayerControls();
            }

            if (downloadFileEvent.getStatus() == DownloadFileEvent.STATUS.SUCCESS) {
                // make the file visible to the OS
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mDownloadFilename)));

                // show success message
                mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.HAPPY, getString(R.string.success_exclamation), getString(R.string.recording_download_successful), 0));
            } else {
                mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT, getString(R.string.error), getString(R.string.recording_unable_to_download), 0));
            }
        }
    }

    /**
     * Draws the filter icon tinted light blue, optionally with a badge overlapping its top-right
     * corner. For a 48x48 icon and a 20x20 badge the canvas is 60x58, the icon sits at y=10 and
     * the badge at x=40, y=0.
     */
    public Drawable getFilterIcon(boolean dot) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon_filter);
        Bitmap dotBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.badge_checkgreendark);

        Paint paint = new Paint();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.light_blue), PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(filter);

        Bitmap resultBitmap = Bitmap.createBitmap(icon.getWidth() + (int) (dotBitmap.getWidth() * 0.6), icon.getHeight() + dotBitmap.getHeight() / 2, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(resultBitmap);
        mCanvas.drawBitmap(icon, 0, dotBitmap.getHeight() / 2, paint);
        if (dot) {
            mCanvas.drawBitmap(dotBitmap, icon.getWidth() - (int) (dotBitmap.getWidth() * 0.4), 0, null);
        }
        mCanvas.save();
        return new BitmapDrawable(getResources(), resultBitmap);
    }

    /**
     * Does nothing while no recording is selected, because getContentUri needs the recording's id.
     */
    @Override
    protected void preparePlayer() {
        Timber.d("preparePlayer called.");
        if (recording != null) {
            player.setContentUri(getContentUri().toString());
            player.preparePlayer();
        }
    }

    /**
     * V3_1 firmware plays through ExoPlayer in recording mode. Other firmware gets an EMS player
     * built for the selected recording and the active network, which is then injected before use.
     */
    @Override
    protected UnifiPlayer createUnifiPlayer() {
        if (mNvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
            return new UnifiExoPlayer(getActivity(), this, mediaController, mCamera, UnifiExoPlayer.VIEWING_MODE.RECORDING);
        } else {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            UnifiEmsPlayer player = UnifiEmsPlayer.generateUnifiEmsPlayer(getActivity(), this, mediaController, mCamera, recording, 1000, 1001, networkInfo, "Single Recoding Player");
            inject(player);
            return player;
        }
    }

    /**
     * The HLS playlist URL is built from the session endpoint, the session mobile key and the
     * recording id, for example "<endpoint>/api/2.0/playlist/<key>/<id>/playlist.m3u8". A
     * recording must be selected.
     */
    @Override
    protected Uri getContentUri() {
        return Uri.parse(mSession.getEndpoint() + "/api/2.0/playlist/" + mSession.getMobileKey() + "/" + recording.getId() + "/playlist.m3u8");
    }

    @Override
    protected boolean isItemSelected() {
        return recording != null;
    }

    /**
     * Clears the selection, then refreshes the pane and the layout so that the mask appears and
     * downloading is disabled.
     */
    @Override
    protected void deselectItem() {
        recording = null;
        loadData();
        updateUI(getResources().getConfiguration());
    }

    /**
     * Picks one of three list states. With rows, the list shows. With no rows but an active
     * filter, the remove-filter prompt shows. With no rows and no filter, the no-videos message
     * shows.
     */
    @Override
    protected void updateUI(Configuration configuration) {
        super.updateUI(configuration);
        mRightPaneMask.setVisibility((recording == null) ? View.VISIBLE : View.GONE);

        mFilterIcon.setImageDrawable(getFilterIcon(mRecordingFilter.hasFilters()));

        if (mCursor != null && mCursor.getCount() > 0) {
            mSwipeLayout.setVisibility(View.VISIBLE);
            notAvailableVideosLayout.setVisibility(View.GONE);
            removeFilterLayout.setVisibility(View.GONE);
        } else if (mRecordingFilter.hasFilters()) {
            mSwipeLayout.setVisibility(View.VISIBLE);
            notAvailableVideosLayout.setVisibility(View.GONE);
            removeFilterLayout.setVisibility(View.VISIBLE);
        } else {
            mSwipeLayout.setVisibility(View.VISIBLE);
            notAvailableVideosLayout.setVisibility(View.VISIBLE);
            removeFilterLayout.setVisibility(View.GONE);
        }

        // Lock and delete follow the session's rights for the current camera: without the right a
        // button stops responding to clicks and is tinted gray.
        if (mCamera != null) {
            boolean canModifyRecordings = mSession.canModifyRecordings(mCamera.getUuid());
            boolean canDeleteRecordings = mSession.canDeleteRecordings(mCamera.getUuid());

            if (lockButton != null) {
                lockButton.setClickable(canModifyRecordings);
                lockButton.setColorFilter(canModifyRecordings ? getResources().getColor(R.color.black) : getResources().getColor(R.color.gray));
            }

            if (deleteButton != null) {
                deleteButton.setClickable(canDeleteRecordings);
                deleteButton.setColorFilter(canDeleteRecordings ? getResources().getColor(R.color.black) : getResources().getColor(R.color.gray));
            }
        }
    }

    @Override
    protected void setFonts() {
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, playerCameraLabel, playerTypeLabel, playerLockedLabel, playerDuration, playerCamera, playerType, playerLocked, removeFilterInstructions, removeFilterButton);
    }

    /**
     * Loads the data for the recording on the right side.
     */
    private void loadData() {
        // Duration is end minus start in whole seconds, split into minutes and seconds. For
        // example, 125 s shows as 2 min 5 s, and 45 s uses the seconds-only string. Event types
        // other than full-time and motion leave the type blank.
        if (recording != null) {

            int seconds = (int) ((recording.getEndTime().getTime() - recording.getStartTime().getTime()) / 1000);
            int minutes = seconds / 60;
            seconds %= 60;

            if (minutes > 0) {
                playerDuration.setText(getString(R.string.recording_minutes_seconds, minutes, seconds));
            } else {
                playerDuration.setText(getString(R.string.recording_seconds, seconds));
            }

            playerCamera.setText((mCamera != null) ? mCamera.getName() : "");

            if (recording.getEventType() == Recording.EVENT_TYPE.FULL_TIME) {
                playerType.setText(getString(R.string.record_mode_always));
            } else if (recording.getEventType() == Recording.EVENT_TYPE.MOTION) {
                playerType.setText(getString(R.string.record_mode_on_motion));
            } else {
                playerType.setText("");
            }

            if (recording.isLocked()) {
                lockButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock));
                playerLocked.setText(R.string.yes);
            } else {
                lockButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_lockopen));
                playerLocked.setText(R.string.no);
            }
            ((MainMenuActivity) getActivity()).enableDownloadButton(true, true);
        } else {
            ((MainMenuActivity) getActivity()).enableDownloadButton(false, false);
        }
    }

    /**
     * Requests up to 50 recordings from `offset`, newest start time first, for the current filter
     * and cameras. The spinner starts only when NVRManager returns true. The data itself arrives
     * later as a DataEvent.
     */
    protected void retrieveRecordings(int offset) {
        if (mNvrManager.retrieveRecordings(mRecordingFilter, "startTime", "desc", offset, 50, mCameraManager.getCameras(), true)) {
            mUIHandler.post(startRefreshAnimation);
        }
    }

    /**
     * Swiping right on the player or the settings pane goes to the previous recording
     * (SWIPE_LEFT), and swiping left goes to the next one.
     */
    private void setSwipeGestureListener() {
        if (zoomableTextureViewGroup == null) {
            return;
        }

        OnSwipeTouchListener gestureListener = new OnSwipeTouchListener(zoomableTextureViewGroup.getContext(), true) {
            public void onSwipeRight() {
                Timber.d("onFling Left to Right");
                loopRecordingPlayerFragment(GESTURE_DIRECTION.SWIPE_LEFT);
            }

            public void onSwipeLeft() {
                Timber.d("onFling Right to Left");
                loopRecordingPlayerFragment(GESTURE_DIRECTION.SWIPE_RIGHT);
            }
        };

        zoomableTextureViewGroup.setOnTouchListener(gestureListener);
        zoomableTextureViewGroup.setSwipeTouchGestureListener(gestureListener);
        recordingMediaSettingsLayout.setOnTouchListener(gestureListener);
    }

    private void downloadFile() {
        // File name is the camera name without spaces, newlines or slashes, then the MAC without colons,
        // then "camera". The start time follows in yyyyMMdd.HHmmss and the name ends in .mp4, for
        // example "FrontDoor.<yyyyMMdd.HHmmss>.mp4". The format uses the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.US);
        String cameraNameForFIle;
        // The camera name is used when present. Otherwise the MAC without colons is used, and
        // "camera" only when the MAC is also missing.
        if(mCamera.getName()!=null) {
            cameraNameForFIle = mCamera.getName().replace(" ", "").replace("\n", "").replace("/", "");
        } else if (mCamera.getMac()==null){
            cameraNameForFIle = "camera";
        } else {
            cameraNameForFIle = mCamera.getMac().replace(":","");
        }
        final String filename = String.format("%s.%s.mp4", cameraNameForFIle, sdf.format(recording.getStartTime()));
        ((MainMenuActivity) getActivity()).enableDownloadButton(true, false);

        // pause playback while downloading
        mRestartStreamOnCompletion = (((mPlaybackState == PLAYBACK_STATE.STARTING)) || (mPlaybackState == PLAYBACK_STATE.STARTED));
        // Playback is paused during the download and resumed when it ends, successfully or not,
        // when mRestartStreamOnCompletion is set.
        player.pause();
        // Refreshes the controls so they match the paused state.
        updatePlayerControls();

        TrackingUtil.trackUIEvent(mTracker, "ui_action", "download_recording", null, null);
        // The dialog is built on the UI thread. Its cancel button stops the transfer in NVRManager
        // and closes the dialog.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);

                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_download_file, null);
                builder.setView(dialogView);

                mFileDownloadProgressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
                mFileDownloadProgressBar.setProgress(0);

                TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel_button);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingUtil.trackUIEvent(mTracker, "ui_action", "download_recording", "canceled", 1l);
                        mNvrManager.cancelFileDownload();
                        mDownloadDialog.dismiss();
                    }
                });

                mDownloadDialog = builder.create();
                mDownloadDialog.show();

            }
        });

        // The file goes into the session's download directory. It is stored in a field because
        // onDownloadFileEvent needs it on success.
        mDownloadFilename = new File(mSession.getDownloadDirectory(), filename);

        mNvrManager.downloadRecording(recording.getId(), mDownloadFilename);


    }


    /**
     * On closed controller connections it starts a reconnect and marks playback as starting
     * instead of playing. When the connections are open it plays directly.
     */
    private void playRecordingIfConnected() {
        if (!(mWebRTCConnectionFactory.areControllerConnectionsOpen())) {
            mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.DEFAULT, getString(R.string.toast_connection_status), getString(R.string.toast_video_connection_attempting_reconnect), 0));

            playbackIsStarting(true, true);
            mWebRTCConnectionFactory.connectToController(mSession.getNvr());
        } else {
            playRecording();
        }
    }
    
    /**
     * Requires a selected recording. On a cloud connection with closed controller connections it
     * shows a toast and starts reconnecting, then continues setting up anyway. The camera is
     * looked up by id, or by UUID when the id is missing. The zoom is reset before a new player is
     * built.
     */
    private void playRecording() {
        if (mSession.isCloudConnection() && !(mWebRTCConnectionFactory.areControllerConnectionsOpen())) {
            mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.DEFAULT, getString(R.string.toast_connection_status), getString(R.string.toast_video_connection_attempting_reconnect), 0));

            playbackIsStarting(true, false);
            mWebRTCConnectionFactory.connectToController(mSession.getNvr());
        }

        CameraDB db = new CameraDB(mDb);
        if (recording.getCameraId() != null) {
            mCamera = db.findCamera(recording.getCameraId());
        }else{
            mCamera = db.findCameraByUuid(recording.getCameraUuid());
        }

        zoomableTextureViewGroup.reset();
        player = createUnifiPlayer();

        // Runs after the camera lookup, so the lock and delete buttons reflect this recording's
        // camera.
        updateUI(getResources().getConfiguration());

        player.setContentUri(getContentUri().toString());
        player.preparePlayer();

        // The surface is attached now only if one already exists.
        if (mSurface != null) {
            player.setSurface(mSurface);
        }

    }

    /**
     * Re-reads matching recordings from the local database. The boolean passed to findCursor
     * follows the NVR's firmware: true for V3_1. mCursor is assigned after the swap, so the scroll
     * listener and updateUI see the new row count. The paging gate is reopened here.
     */
    private void loadRecordingList(boolean hideRefresh) {
        openDatabaseConnection();

        Cursor cursor = null;
        if (mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
            cursor = RecordingDB.findCursor(mDb, mRecordingFilter, true);
        } else {
            cursor = RecordingDB.findCursor(mDb, mRecordingFilter, false);
        }
        recordingListViewAdapter.changeCursor(cursor);

        recordingListViewAdapter.notifyDataSetChanged();
        mCursor = cursor;

        if (filterChanged) {
            recordingListView.setSelection(0);
            filterChanged = false;
        }

        refreshRecording = true;
        // Only calls triggered by arriving data stop the spinner. onResume passes false so that
        // its own fetch keeps the spinner running.
        if (hideRefresh) {
            mUIHandler.post(stopRefreshAnimation);
        }
    }

}
