/*
 * Lets the user edit a RecordingFilter across four tabs: date range, cameras, recording type
 * (motion or full-time) and lock state. The filter comes from saved state or from the fragment
 * arguments in onCreate. onCreateView binds the views and builds the camera list, base colours,
 * current tab and listeners, then paints the filter's active choices. Click handlers change
 * mRecordingFilter and then update the views, either directly or by posting updateDateFilterUI or
 * updateLockFilterUI to mUIHandler. A custom date range is entered through an overlay of date and
 * time fields whose OK button parses the text back into a DateTime. On back, the edited filter is
 * handed to the requesting fragment through the activity, and an action-bar event resets the
 * filter to a new one.
 */
package com.alvavia.unifivideo.fragment.recording;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.adapter.RecordingFilterSelectionAdapter;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.RecordingFilter;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.otto.event.ActionBarEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.FragmentResultManager;
import com.alvavia.unifivideo.util.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class RecordingFilterFragment extends BaseFragment{

    // Fragment parameters
    public static final String LOG_TAG = RecordingFilterFragment.class.getSimpleName();

    /**
     * Bundle key under which the visible tab is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String CURRENT_FILTER_FRAGMENT = "CURRENT_FILTER_FRAGMENT";

    /**
     * Each tab has a title in getTitle and a branch in reloadVisibilityTab. A new constant needs
     * both, or reloadVisibilityTab logs a warning and shows no tab.
     */
    protected enum FILTER_FRAGMENT {
        DATE_TIME, CAMERAS, TYPE, LOCKED
    }

    /**
     * The tab whose content layout is visible. It is saved across recreation, and getTitle reads
     * it.
     */
    private FILTER_FRAGMENT mCurrentFilterFragment = FILTER_FRAGMENT.DATE_TIME;

    // Layouts
    @Bind(R.id.logic_fragment_recording_filter_tab_dates) RelativeLayout recordingTabDate;
    /**
     * Each tab has a touch target, an icon, a check mark, a label and a content layout. The check
     * mark is shown when that tab's filter part is active, and the icon and label turn black when
     * the tab is selected.
     */
    @Bind(R.id.logic_fragment_recording_filter_tab_dates_image) ImageView recordingTabDateImage;
    @Bind(R.id.logic_fragment_recording_filter_tab_dates_image_check) ImageView recordingTabDateImageCheck;
    @Bind(R.id.logic_fragment_recording_filter_tab_dates_text) TextView recordingTabDateText;
    @Bind(R.id.logic_fragment_recording_filter_tab_dates_layout) ViewGroup recordingTabDateLayout;
    /**
     * These four row images act like radio buttons. updateDateFilterUI swaps them between the
     * unchecked and checked drawables.
     */
    @Bind(R.id.logic_fragment_recording_filter_date_tab_row_today_image) ImageView recordingTabDateRowTodayDateImage;
    @Bind(R.id.logic_fragment_recording_filter_date_tab_row_last_week_image) ImageView recordingTabDateRowLastWeekDateImage;
    @Bind(R.id.logic_fragment_recording_filter_date_tab_row_last_month_image) ImageView recordingTabDateRowLastMonthDateImage;
    @Bind(R.id.logic_fragment_recording_filter_date_tab_row_custom_image) ImageView recordingTabDateRowCustomDateImage;
    /**
     * Text of the four date rows. onCreateView fills the first three from the filter's preset
     * bounds and leaves the custom row blank.
     */
    @Bind(R.id.logic_fragment_recording_filter_tab_row_one_text) TextView recordingTabDateRowOneDateText;
    @Bind(R.id.logic_fragment_recording_filter_tab_row_two_text) TextView recordingTabDateRowTwoDateText;
    @Bind(R.id.logic_fragment_recording_filter_tab_row_three_text) TextView recordingTabDateRowThreeDateText;
    @Bind(R.id.logic_fragment_recording_filter_tab_row_four_text) TextView recordingTabDateRowFourDateText;

    @Bind(R.id.logic_fragment_recording_filter_tab_cameras) RelativeLayout recordingTabCameras;
    @Bind(R.id.logic_fragment_recording_filter_tab_cameras_image) ImageView recordingTabCamerasImage;
    @Bind(R.id.logic_fragment_recording_filter_tab_cameras_image_check) ImageView recordingTabCamerasImageCheck;
    @Bind(R.id.logic_fragment_recording_filter_tab_cameras_text) TextView recordingTabCamerasText;
    @Bind(R.id.logic_fragment_recording_filter_tab_cameras_layout) LinearLayout recordingTabCamerasLayout;

    @Bind(R.id.logic_fragment_recording_filter_tab_type) RelativeLayout recordingTabType;
    @Bind(R.id.logic_fragment_recording_filter_tab_type_image) ImageView recordingTabTypeImage;
    @Bind(R.id.logic_fragment_recording_filter_tab_type_image_check) ImageView recordingTabTypeImageCheck;
    @Bind(R.id.logic_fragment_recording_filter_tab_type_text) TextView recordingTabTypeText;
    @Bind(R.id.logic_fragment_recording_filter_tab_type_layout) LinearLayout recordingTabTypeLayout;

    @Bind(R.id.logic_fragment_recording_filter_tab_locked) RelativeLayout recordingTabLocked;
    @Bind(R.id.logic_fragment_recording_filter_tab_locked_image) ImageView recordingTabLockedImage;
    @Bind(R.id.logic_fragment_recording_filter_tab_locked_image_check) ImageView recordingTabLockedImageCheck;
    @Bind(R.id.logic_fragment_recording_filter_tab_locked_text) TextView recordingTabLockedText;
    @Bind(R.id.logic_fragment_recording_filter_tab_locked_layout) LinearLayout recordingTabLockedLayout;


    /**
     * Shows every known camera, marked against the selected cameras passed to its adapter.
     */
    @Bind(R.id.logic_fragment_recording_filter_listview) ListView cameraListView;
    @Bind(R.id.logic_fragment_recording_filter_cameras_title_text) TextView tabCamerasTitleText;
    @Bind(R.id.logic_fragment_recording_filter_cameras_title_image) ImageView tabCamerasTitleImage;
    @Bind(R.id.logic_fragment_recording_filter_mode_motion_image) ImageView modeMotionImage;
    @Bind(R.id.logic_fragment_recording_filter_mode_fullTime_image) ImageView modeFullTimeImage;
    @Bind(R.id.logic_fragment_recording_filter_mode_motion_text) TextView modeMotionText;
    @Bind(R.id.logic_fragment_recording_filter_mode_full_time_text) TextView modeFullTimeText;
    @Bind(R.id.logic_fragment_recording_filter_locked_image) ImageView lockedImage;
    @Bind(R.id.logic_fragment_recording_filter_unlocked_image) ImageView unLockedImage;
    @Bind(R.id.logic_fragment_recording_filter_locked_text) TextView lockedText;
    @Bind(R.id.logic_fragment_recording_filter_unlocked_text) TextView unLockedText;

    /**
     * Overlay for entering one custom bound. While it is visible, the first back press only hides
     * it.
     */
    @Bind(R.id.custom_calendar_container) LinearLayout calendarContainer;

    /**
     * Shown only while the date filter is CUSTOM. It holds the from and to columns whose taps open
     * the calendar overlay.
     */
    @Bind(R.id.logic_fragment_recording_custom_layout) LinearLayout recordingCustomLayout;
    @Bind(R.id.logic_fragment_recording_custom_column_from_layout) LinearLayout recordingCustomFromLayout;
    @Bind(R.id.logic_fragment_recording_custom_column_to_layout) LinearLayout recordingCustomToLayout;
    @Bind(R.id.logic_fragment_recording_filter_custom_column_from_image) ImageView recordingCustomFromImage;
    @Bind(R.id.logic_fragment_recording_filter_custom_column_to_image) ImageView recordingCustomToImage;
    @Bind(R.id.logic_fragment_recording_filter_custom_column_from_text) TextView fromDate;
    @Bind(R.id.logic_fragment_recording_filter_custom_column_to_text) TextView toDate;

    /**
     * The OK button parses the text in dateEditText and timeEditText. The picker dialogs write
     * those fields as "d-M-yyyy" and "H:m", without zero padding.
     */
    @Bind(R.id.custom_calendar_button) Button calendarButton;
    @Bind(R.id.custom_calendar_cancel_button) Button calendarCancelButton;
    @Bind(R.id.date_edit_text_date) EditText dateEditText;
    @Bind(R.id.time_edit_text) EditText timeEditText;
    @Bind(R.id.date_edit_button) Button dateEditButton;
    @Bind(R.id.time_edit_button) Button timeEditButton;
    @Bind(R.id.timePicker) TimePicker timePicker;
    @Bind(R.id.calendarView) CalendarView calendarView;

    /**
     * Kept in fields so onConfigurationChanged can tell that a dialog is showing and replace it.
     */
    TimePickerDialog timePickerDialog;
    DatePickerDialog datePickerDialog;

    /**
     * True while the overlay edits the "from" bound and false while it edits the "to" bound. The
     * from and to column listeners set it, and the OK button reads it to choose setDateFrom or
     * setDateTo.
     */
    private boolean calendarBool;


    /**
     * Every camera known to CameraManager. setListCameras rebuilds it, and titleCamerasAction
     * compares the selection's size with it.
     */
    private ArrayList<Camera> allCameras;

    // Logic
    private List<Camera> listCamera;

    /**
     * A new adapter is created and set each time the selection changes, instead of the old one
     * being notified.
     */
    private RecordingFilterSelectionAdapter cameraListViewAdapter;
    /**
     * The filter being edited. It is parcelled under "RECORDING_FILTER" in saved state and in the
     * back-press result.
     */
    private RecordingFilter mRecordingFilter;

    /**
     * Filled by RecordingFilterFragment$$InjectAdapter before the fragment is used.
     */
    @Inject CameraManager mCameraManager;
    /**
     * The "DateTimeFormat" formatter is used for the custom from and to bounds. The "DateFormat"
     * formatter below is used for the preset row texts.
     */
    @Inject @Named("DateTimeFormat") DateTimeFormatter mDateTimeFormatter;
    @Inject @Named("DateFormat") DateTimeFormatter mDateFormatter;


    /**
     * The bundle is stored as the fragment arguments. onCreate reads the filter from it under
     * "RECORDING_FILTER".
     */
    public static RecordingFilterFragment newInstance(Bundle bundle){

        RecordingFilterFragment fragment = new RecordingFilterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments, so edits made before a recreation survive
        // it instead of being replaced by the initial filter.
        if (savedInstanceState != null) {
            mCurrentFilterFragment = (FILTER_FRAGMENT) savedInstanceState.getSerializable(CURRENT_FILTER_FRAGMENT);
            mRecordingFilter = savedInstanceState.getParcelable("RECORDING_FILTER");
        }
        else {

            if (getArguments() != null) {
                mRecordingFilter = getArguments().getParcelable("RECORDING_FILTER");
            }

            // A first creation always opens on the date tab.
            mCurrentFilterFragment = FILTER_FRAGMENT.DATE_TIME;
        }

        // From here on the code assumes mRecordingFilter is non-null, so a fragment created
        // without a filter in its arguments or saved state fails at this call.
        listCamera = mRecordingFilter.getCameras();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recording_filter, container, false);
        // Every @Bind field stays null until this bind, so every call below must come after it.
        ButterKnife.bind(this, view);

        // setListCameras fills allCameras and the adapter first, because reloadRecordingFilter
        // (later) reuses allCameras when it builds a new adapter.
        setListCameras();
        // setColor greys every tab, and reloadVisibilityTab then turns the current tab black.
        // Reversing these two calls would leave the current tab grey.
        setColor();
        reloadVisibilityTab(mCurrentFilterFragment);
        addListeners();

        // Only one date is shown for today. The week and month rows both end at getTodayEnd() and
        // are formatted with the date-only formatter.
        recordingTabDateRowOneDateText.setText(mRecordingFilter.getTodayEnd().toString(mDateFormatter));
        recordingTabDateRowTwoDateText.setText(mRecordingFilter.getLastWeekStart().toString(mDateFormatter) + " - " + mRecordingFilter.getTodayEnd().toString(mDateFormatter));
        recordingTabDateRowThreeDateText.setText(mRecordingFilter.getLastMonthStart().toString(mDateFormatter) + " - " + mRecordingFilter.getTodayEnd().toString(mDateFormatter));
        recordingTabDateRowFourDateText.setText("");

        // All check marks are hidden first, so reloadRecordingFilter only has to switch on those
        // whose filter part is active.
        setVisibilityCheck();
        reloadRecordingFilter();

        // Swipe detection
        view.setOnTouchListener(new OnSwipeTouchListener(view.getContext(), true) {
            @Override
            public void onSwipeLeft() {
                Timber.d("onFling Right to Left");
            }

            @Override
            public void onSwipeRight() {
                Timber.d("onFling Left to Right");
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys that onCreate reads, so the tab and the filter are restored
        // together.
        outState.putSerializable(CURRENT_FILTER_FRAGMENT, mCurrentFilterFragment);
        outState.putParcelable("RECORDING_FILTER", mRecordingFilter);
    }

    @Override
    public String getTitle() {

        // The title follows the current tab. The return after the switch covers any constant the
        // switch does not list.
        switch (mCurrentFilterFragment) {
            case DATE_TIME:
                return getString(R.string.date_range_title);

            case CAMERAS:
                return getString(R.string.cameras);

            case TYPE:
                return getString(R.string.recording_type_title);

            case LOCKED:
                return getString(R.string.locked_title);
        }

        return getString(R.string.date_range_title);

    }

    @Override
    public TAB getTab() {
        return TAB.RECORDINGS;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A dialog that is showing is dismissed and rebuilt for the new configuration. The new
        // dialog starts at the current time, so any value turned in the old dialog but not yet
        // confirmed is lost.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
            timePickerDialog=null;

            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
             timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfDay) {
                    // No zero padding is added. For example, 9 and 5 become "9:5", which the OK
                    // button parses back to hour 9 and minute 5.
                    timeEditText.setText(hourOfDay + ":" + minuteOfDay);
                }
            },hour,minute,false);
            timePickerDialog.show();

        }

        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog=null;

            Calendar calendar = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    final Calendar c = Calendar.getInstance();
                    c.set(year, month, dayOfMonth);
                    // The picker's month is zero-based, so 1 is added. For example, month 0 and
                    // day 7 become "7-1-" followed by the year, matching the day-month-year order
                    // the OK button expects.
                    dateEditText.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                }
            },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();

        }

    }

    // Get camera UUID
    public ArrayList<String> getCamerasUuid(List<Camera> intCamera){

        // Returns the UUIDs in the same order as the cameras; an empty list gives an empty result.
        // Adding at index i on each pass is the same as appending.
        ArrayList<String> listUuidCamera=new ArrayList<>(intCamera.size());

        // Get all UUID
        for (int i = 0; i < intCamera.size(); i++) {
            listUuidCamera.add(i,intCamera.get(i).getUuid());
        }


        return listUuidCamera;
    }

    /**
     * A dialog fragment that opens on today's date. Its onDateSet has no body, so a date picked in
     * it changes nothing.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
        }
    }

    /**
     * Unlike the inline time dialogs, which pass false for 12-hour mode, this one follows the
     * device's 24-hour setting.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        }
    }

    @Override
    public boolean onBackPressed() {

        // The first back press only closes the calendar overlay and returns true to consume the
        // event. The filter is not returned at that point.
        if (calendarContainer.getVisibility()==LinearLayout.VISIBLE){
            calendarContainer.setVisibility(LinearLayout.GONE);
            return true;
        }

        // The filter is handed back only when a requesting fragment is recorded and the activity
        // implements FragmentResultManager. Returning false afterwards lets normal back handling
        // continue.
        if (fragmentForResult != null && getActivity() instanceof FragmentResultManager) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("RECORDING_FILTER", mRecordingFilter);

            ((FragmentResultManager) getActivity()).setFragmentResult(fragmentForResult, bundle);
        }

        return false;
    }

    @Subscribe
    public void onActionBarEvent(ActionBarEvent event) {

        // Only the TEXT_RIGHT_1 button resets. The new filter takes the session time zone, and the
        // camera list, colours and check marks are redrawn from it.
        if (event.getButtonType() == ActionBarEvent.BUTTON_TYPE.TEXT_RIGHT_1) {
            mRecordingFilter = new RecordingFilter(mSession.getTimeZone());
            listCamera = mRecordingFilter.getCameras();

            setListCameras();
            setColorRecordMode();
            // The lock and type views go back to white here, because reloadRecordingFilter is not
            // called on reset.
            setStartColorLocked();
            setResetVibility();
            setVisibilityCheck();
            recordingCustomLayout.setVisibility(View.GONE);
            calendarContainer.setVisibility(LinearLayout.GONE);
        }
    }

    @Override
    protected void setFonts() {

        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, tabCamerasTitleText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, recordingTabDateText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, recordingTabCamerasText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, recordingTabTypeText);
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, recordingTabLockedText);
    }

    private void setListCameras(){
        // A new list filled from the manager, so later selection changes and the clone in
        // titleCamerasAction work on this fragment's own list.
        allCameras=new ArrayList<>();
        allCameras.addAll(mCameraManager.getCameras());
        cameraListViewAdapter = new RecordingFilterSelectionAdapter(allCameras, getActivity(), listCamera);
        cameraListView.setAdapter(cameraListViewAdapter);

        // Swipe detection
        cameraListView.setOnTouchListener(new OnSwipeTouchListener(cameraListView.getContext(), false) {
            @Override
            public void onSwipeLeft() {
                Timber.d("onFling Right to Left");
            }

            @Override
            public void onSwipeRight() {
                Timber.d("onFling Left to Right");
            }

        });

        // Title text built from a format string and the total number of cameras, not the number
        // selected.
        tabCamerasTitleText.setText(getString(R.string.cameras_quantity, allCameras.size()));

    }

    /**
     * Sets the base colours. Every tab is grey and every type and lock option is white, and later
     * calls raise only the selected ones.
     */
    private void setColor(){

        setColorGone();
        tabCamerasTitleImage.setColorFilter(getResources().getColor(R.color.light_blue));

        recordingCustomToImage.setColorFilter(getResources().getColor(R.color.white));
        recordingCustomFromImage.setColorFilter(getResources().getColor(R.color.white));

        setColorRecordMode();
        setStartColorLocked();
    }

    private void setStartColorLocked(){
        unLockedImage.setColorFilter(getResources().getColor(R.color.white));
        unLockedText.setTextColor(getResources().getColor(R.color.white));
        lockedImage.setColorFilter(getResources().getColor(R.color.white));
        lockedText.setTextColor(getResources().getColor(R.color.white));
    }
    /**
     * White means the mode is not selected; the selected mode is drawn light blue.
     */
    private void setColorRecordMode(){

        modeMotionImage.setColorFilter(getResources().getColor(R.color.white));
        modeMotionText.setTextColor(getResources().getColor(R.color.white));
        modeFullTimeImage.setColorFilter(getResources().getColor(R.color.white));
        modeFullTimeText.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Marks all four date rows unchecked. On reset this clears the old selection, because
     * updateDateFilterUI is not run there.
     */
    private void setResetVibility(){
        Drawable drawableUnselectedState = getResources().getDrawable(R.drawable.control_selectunchecked);
        recordingTabDateRowCustomDateImage.setImageDrawable(drawableUnselectedState);
        recordingTabDateRowTodayDateImage.setImageDrawable(drawableUnselectedState);
        recordingTabDateRowLastWeekDateImage.setImageDrawable(drawableUnselectedState);
        recordingTabDateRowLastMonthDateImage.setImageDrawable(drawableUnselectedState);
    }

    private void setColorGone(){
        recordingTabDateImage.setColorFilter(getResources().getColor(R.color.gray));
        recordingTabCamerasImage.setColorFilter(getResources().getColor(R.color.gray));
        recordingTabTypeImage.setColorFilter(getResources().getColor(R.color.gray));
        recordingTabLockedImage.setColorFilter(getResources().getColor(R.color.gray));

        recordingTabDateText.setTextColor(getResources().getColor(R.color.gray));
        recordingTabCamerasText.setTextColor(getResources().getColor(R.color.gray));
        recordingTabTypeText.setTextColor(getResources().getColor(R.color.gray));
        recordingTabLockedText.setTextColor(getResources().getColor(R.color.gray));

    }

    private void setVisibilityCheck(){

        recordingTabDateImageCheck.setVisibility( View.GONE);
        recordingTabCamerasImageCheck.setVisibility(View.GONE);
        recordingTabTypeImageCheck.setVisibility(View.GONE);
        recordingTabLockedImageCheck.setVisibility(View.GONE);
    }

    /**
     * Only switches states on and relies on the resets done before it. The camera adapter is
     * rebuilt only when the filter has a camera selection.
     */
    private void reloadRecordingFilter(){

        updateDateFilterUI.run();

        if (mRecordingFilter.hasCameraFilter()){
            listCamera = mRecordingFilter.getCameras();
            recordingTabCamerasImageCheck.setVisibility(View.VISIBLE);

            cameraListViewAdapter = new RecordingFilterSelectionAdapter(allCameras, getActivity(), listCamera);
            cameraListView.setAdapter(cameraListViewAdapter);

        }
        // Full-time and motion are checked separately. If either one is set, the type tab shows
        // its check mark.
        if (mRecordingFilter.isFullTimeRecord()){
            modeFullTimeImage.setColorFilter(getResources().getColor(R.color.light_blue));
            modeFullTimeText.setTextColor(getResources().getColor(R.color.light_blue));
            recordingTabTypeImageCheck.setVisibility(View.VISIBLE);
        }
        if (mRecordingFilter.isMotionRecord()){
            modeMotionImage.setColorFilter(getResources().getColor(R.color.light_blue));
            modeMotionText.setTextColor(getResources().getColor(R.color.light_blue));
            recordingTabTypeImageCheck.setVisibility(View.VISIBLE);
        }

        updateLockFilterUI.run();
    }

    /**
     * Recomputes both lock options every time, so running it directly or posted to mUIHandler
     * gives the same result. Both options are read from the single lock value, so at most one of
     * them can be blue.
     */
    Runnable updateLockFilterUI = new Runnable() {
        @Override
        public void run() {
            lockedImage.setColorFilter(mRecordingFilter.isLocked() ? getResources().getColor(R.color.blue) : getResources().getColor(R.color.white));
            lockedText.setTextColor(mRecordingFilter.isLocked() ? getResources().getColor(R.color.blue) : getResources().getColor(R.color.white));
            unLockedImage.setColorFilter(mRecordingFilter.isUnlocked() ? getResources().getColor(R.color.blue) : getResources().getColor(R.color.white));
            unLockedText.setTextColor(mRecordingFilter.isUnlocked() ? getResources().getColor(R.color.blue) : getResources().getColor(R.color.white));

            recordingTabLockedImageCheck.setVisibility(mRecordingFilter.hasLockFilter() ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Resets all four rows and hides the custom layout, then checks the row that matches the
     * filter. With no date filter, only the tab check mark is hidden.
     */
    Runnable updateDateFilterUI = new Runnable() {
        @Override
        public void run() {
            Drawable drawableUnselectedState = getResources().getDrawable(R.drawable.control_selectunchecked);
            recordingTabDateRowTodayDateImage.setImageDrawable(drawableUnselectedState);
            recordingTabDateRowLastWeekDateImage.setImageDrawable(drawableUnselectedState);
            recordingTabDateRowLastMonthDateImage.setImageDrawable(drawableUnselectedState);
            recordingTabDateRowCustomDateImage.setImageDrawable(drawableUnselectedState);

            recordingCustomLayout.setVisibility(View.GONE);

            if (mRecordingFilter.getDateFilter()!=null) {
                Drawable drawableSelectedState = getResources().getDrawable(R.drawable.control_selectcheck);

                switch (mRecordingFilter.getDateFilter()) {
                    case TODAY:
                        recordingTabDateRowTodayDateImage.setImageDrawable(drawableSelectedState);
                        // The preset choices close the calendar overlay. The CUSTOM branch leaves
                        // its visibility unchanged.
                        calendarContainer.setVisibility(LinearLayout.GONE);
                        break;
                    case LAST_WEEK:
                        recordingTabDateRowLastWeekDateImage.setImageDrawable(drawableSelectedState);
                        calendarContainer.setVisibility(LinearLayout.GONE);
                        break;
                    case LAST_MONTH:
                        recordingTabDateRowLastMonthDateImage.setImageDrawable(drawableSelectedState);
                        calendarContainer.setVisibility(LinearLayout.GONE);
                        break;
                    case CUSTOM:
                        recordingTabDateRowCustomDateImage.setImageDrawable(drawableSelectedState);
                        recordingCustomLayout.setVisibility(View.VISIBLE);

                        // An unset bound shows as empty text instead of a formatted date.
                        DateTime from = mRecordingFilter.getDateFrom();
                        if (from != null) {
                            fromDate.setText(from.toString(mDateTimeFormatter));
                        } else {
                            fromDate.setText("");
                        }

                        DateTime to = mRecordingFilter.getDateTo();
                        if (to != null) {
                            toDate.setText(to.toString(mDateTimeFormatter));
                        } else {
                            toDate.setText("");
                        }
                        break;
                }

                recordingTabDateImageCheck.setVisibility(View.VISIBLE);
            }
            else{
                recordingTabDateImageCheck.setVisibility(View.GONE);
            }
        }
    };

    private void addListeners(){

        // A touch listener runs on every MotionEvent of a gesture (down, moves, up), so
        // reloadVisibilityTab runs several times per tap. Each run resets everything first, so the
        // result is the same.
        recordingTabDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                reloadVisibilityTab(FILTER_FRAGMENT.DATE_TIME);
                return true;
            }
        });

        recordingTabCameras.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                reloadVisibilityTab(FILTER_FRAGMENT.CAMERAS);
                return true;
            }
        });

        recordingTabType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                reloadVisibilityTab(FILTER_FRAGMENT.TYPE);
                return true;
            }
        });

        recordingTabLocked.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                reloadVisibilityTab(FILTER_FRAGMENT.LOCKED);
                return true;
            }
        });

        recordingTabDateRowTodayDateImage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // Tapping a row that is not selected chooses that row and replaces the previous
                // preset. Tapping the selected row clears the date filter to null. The redraw is
                // posted to mUIHandler and runs after the click returns.
                if (mRecordingFilter.getDateFilter()!= RecordingFilter.DATE_FILTER.TODAY){
                    mRecordingFilter.setDateFilter(RecordingFilter.DATE_FILTER.TODAY);
                }
                else{
                   mRecordingFilter.setDateFilter(null);
                }
                mUIHandler.post(updateDateFilterUI);
            }
        });

        recordingTabDateRowLastWeekDateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle rule as the today row.
                if (mRecordingFilter.getDateFilter()!= RecordingFilter.DATE_FILTER.LAST_WEEK){
                    mRecordingFilter.setDateFilter(RecordingFilter.DATE_FILTER.LAST_WEEK);
                }
                else{
                    mRecordingFilter.setDateFilter(null);
                }
                mUIHandler.post(updateDateFilterUI);
            }
        });

        recordingTabDateRowLastMonthDateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle rule as the today row.
                if (mRecordingFilter.getDateFilter()!= RecordingFilter.DATE_FILTER.LAST_MONTH){
                    mRecordingFilter.setDateFilter(RecordingFilter.DATE_FILTER.LAST_MONTH);
                }
                else{
                    mRecordingFilter.setDateFilter(null);
                }
                mUIHandler.post(updateDateFilterUI);
            }
        });

        recordingTabDateRowCustomDateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Choosing CUSTOM leaves the existing from and to bounds unchanged, and
                // updateDateFilterUI shows them.
                if (mRecordingFilter.getDateFilter()!= RecordingFilter.DATE_FILTER.CUSTOM){
                    mRecordingFilter.setDateFilter(RecordingFilter.DATE_FILTER.CUSTOM);
                }
                else{
                    mRecordingFilter.setDateFilter(null);
                }
                mUIHandler.post(updateDateFilterUI);
            }
        });
        // A tap on a row adds that camera to the selection or removes it.
        cameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               cameraListViewAction(position);
            }
        });

        // Selects all cameras, or clears the selection when every camera is already selected.
        tabCamerasTitleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleCamerasAction();
            }
        });

        // Legato filter motion
        modeMotionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Motion and full-time are independent flags. For example, with both on, turning
                // motion off keeps the type check mark because full-time is still set.
                if (mRecordingFilter.isMotionRecord()) {
                    mRecordingFilter.setMotionRecord(false);
                    modeMotionImage.setColorFilter(getResources().getColor(R.color.white));
                    modeMotionText.setTextColor(getResources().getColor(R.color.white));

                    // Type recording filter check
                    if (mRecordingFilter.isFullTimeRecord()) {
                        recordingTabTypeImageCheck.setVisibility(View.VISIBLE);

                    } else {
                        recordingTabTypeImageCheck.setVisibility(View.GONE);

                    }
                } else {
                    mRecordingFilter.setMotionRecord(true);

                    modeMotionImage.setColorFilter(getResources().getColor(R.color.light_blue));
                    modeMotionText.setTextColor(getResources().getColor(R.color.light_blue));

                    recordingTabTypeImageCheck.setVisibility(View.VISIBLE);
                }
            }
        });

        // Legato filter fulltime
        modeFullTimeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirror of the motion toggle, with the roles of the two flags swapped.
                if(mRecordingFilter.isFullTimeRecord()){
                    mRecordingFilter.setFullTimeRecord(false);

                    modeFullTimeImage.setColorFilter(getResources().getColor(R.color.white));
                    modeFullTimeText.setTextColor(getResources().getColor(R.color.white));

                    // Type recording filter check
                    if (mRecordingFilter.isMotionRecord()){
                        recordingTabTypeImageCheck.setVisibility(View.VISIBLE);

                    }else{
                        recordingTabTypeImageCheck.setVisibility(View.GONE);

                    }
                }

                else {
                    mRecordingFilter.setFullTimeRecord(true);

                    modeFullTimeImage.setColorFilter(getResources().getColor(R.color.light_blue));
                    modeFullTimeText.setTextColor(getResources().getColor(R.color.light_blue));

                    recordingTabTypeImageCheck.setVisibility(View.VISIBLE);

                }

            }
        });

        // Locked recording filter lock
        lockedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping LOCKED while it is active clears the lock filter to null. Otherwise it
                // sets LOCKED, which also replaces UNLOCKED.
                mRecordingFilter.setLockFilter(mRecordingFilter.isLocked()? null : RecordingFilter.LOCK_FILTER.LOCKED);
                mUIHandler.post(updateLockFilterUI);
            }
        });

        // Locked recording filter unlock
        unLockedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the locked option, for UNLOCKED.
                mRecordingFilter.setLockFilter(mRecordingFilter.isUnlocked() ? null : RecordingFilter.LOCK_FILTER.UNLOCKED);
                mUIHandler.post(updateLockFilterUI);
            }
        });

        // Listener calendar from
        recordingCustomFromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks the overlay as editing the "from" bound and clears both fields, so an old
                // entry is not saved by mistake. The listeners below are registered again on every
                // tap, replacing whichever side registered last.
                calendarBool=true;

                dateEditText.setText("");
                timeEditText.setText("");

                // The date dialog opens when the field gains focus and returns early if the
                // fragment is no longer attached to an activity.
                dateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus){
                            if (getActivity()==null){
                                return;
                            }

                            Calendar calendar = Calendar.getInstance();
                            datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    final Calendar c = Calendar.getInstance();
                                    c.set(year, month, dayOfMonth);
                                    dateEditText.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                                }
                            },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.show();

                        }
                    }
                });

                // The button opens the same dialog as focusing the field, so the user can open it
                // again while the field already has focus.
                dateEditButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getActivity()==null){
                            return;
                        }

                        final Calendar c = Calendar.getInstance();

                        datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                final Calendar c = Calendar.getInstance();
                                c.set(year, month, dayOfMonth);
                                dateEditText.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                            }
                        },c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();

                    }
                });

                // Time dialogs are built with false, meaning 12-hour mode, and start at the
                // current time.
                timeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus){
                            if (getActivity()==null) {return;}

                            Calendar calendar = Calendar.getInstance();
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfDay) {
                                    timeEditText.setText(hourOfDay + ":" + minuteOfDay);
                                }
                            },hour,minute,false);
                            timePickerDialog.show();


                        }
                    }
                });

                timeEditButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getActivity()==null){
                            return;
                        }

                        Calendar calendar = Calendar.getInstance();
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfDay) {
                                timeEditText.setText(hourOfDay + ":" + minuteOfDay);
                            }
                        },hour,minute,false);
                        timePickerDialog.show();

                    }
                });

                // The overlay is shown only after its listeners are wired to the "from" side.
                calendarContainer.setVisibility(LinearLayout.VISIBLE);

            }
        });

        // Listener calendar to
        recordingCustomToLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks the overlay as editing the "to" bound. Apart from this flag, the wiring
                // below matches the "from" side.
                calendarBool=false;

                dateEditText.setText("");
                timeEditText.setText("");

                dateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus){
                            if (getActivity()==null){
                                return;
                            }

                            Calendar calendar = Calendar.getInstance();
                            datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    final Calendar c = Calendar.getInstance();
                                    c.set(year, month, dayOfMonth);
                                    dateEditText.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                                }
                            },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.show();

                        }
                    }
                });

                dateEditButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getActivity()==null){
                            return;
                        }

                        final Calendar c = Calendar.getInstance();

                        datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                final Calendar c = Calendar.getInstance();
                                c.set(year, month, dayOfMonth);
                                dateEditText.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                            }
                        },c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();

                    }
                });

                timeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus){
                            if (getActivity()==null) {return;}

                            Calendar calendar = Calendar.getInstance();
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfDay) {
                                    timeEditText.setText(hourOfDay + ":" + minuteOfDay);
                                }
                            },hour,minute,false);
                            timePickerDialog.show();


                        }
                    }
                });

                timeEditButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getActivity()==null){
                            return;
                        }

                        Calendar calendar = Calendar.getInstance();
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfDay) {
                                timeEditText.setText(hourOfDay + ":" + minuteOfDay);
                            }
                        },hour,minute,false);
                        timePickerDialog.show();
                    }
                });



                // The overlay is shown only after its listeners are wired to the "to" side.
                calendarContainer.setVisibility(LinearLayout.VISIBLE);

            }
        });

        // Calendar button cancel
        calendarCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancelling does not change the filter. It only makes the date check mark reflect
                // whether either custom bound is set.
                if (mRecordingFilter.getDateFrom()==null && mRecordingFilter.getDateTo()==null){
                    recordingTabDateImageCheck.setVisibility(View.GONE);
                }
                else {
                    recordingTabDateImageCheck.setVisibility(View.VISIBLE);
                }
                calendarContainer.setVisibility(LinearLayout.GONE);
            }
        });

        // Calendar button ok
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Text with no "-" (an empty field, for example) skips all the steps below and
                // leaves the overlay open.
                if (dateEditText.getText()!=null){
                    String date=dateEditText.getText().toString();
                    // Index 0 is the day, 1 the month and 2 the year, matching the "d-M-yyyy" text
                    // the pickers write. Anything other than three numeric parts leaves the overlay open.
                    int dayMonthYear[]={0,0,0};

                    // Control date "-" position
                    if (date.contains("-")){
                        String[] splitDate;
                        // Exactly three parts are required. For example, "5-11" gives two parts
                        // and returns without saving anything.
                        splitDate=date.split("-");

                        // Control date 3 value (day,month,year)
                        if (splitDate.length==3){
                            try {
                                dayMonthYear[0]=Integer.parseInt(splitDate[0]);
                                dayMonthYear[1]=Integer.parseInt(splitDate[1]);
                                dayMonthYear[2]=Integer.parseInt(splitDate[2]);
                            } catch (NumberFormatException e) {
                                return;
                            }

                        } else {
                            return;
                        }

                        // The time falls back to 0:00. Text with no ":", or with other than two
                        // parts, keeps that default, while two parts that are not both numbers
                        // abort the save.
                        int hourMinute[]={0,0};

                        // Enter time in edit element
                        if (timeEditText.getText()!=null){
                            String time=timeEditText.getText().toString();

                            // Control time ":" position
                            if (time.contains(":")){
                                String[] splitTime;
                                splitTime=time.split(":");

                                // Control time 2 value (hour,minute)
                                if (splitTime.length==2){
                                    try {
                                        hourMinute[0]=Integer.parseInt(splitTime[0]);
                                        hourMinute[1]=Integer.parseInt(splitTime[1]);
                                    } catch (NumberFormatException e) {
                                        return;
                                    }
                                }
                            }
                        }

                        // The fields are year, month, day, hour, minute, second and millisecond.
                        // The month is already one-based because the text stores the picker month
                        // plus 1. The time is read in the session's time zone, not the device's.
                        MutableDateTime mutableDateTime = new MutableDateTime(dayMonthYear[2], dayMonthYear[1], dayMonthYear[0], hourMinute[0], hourMinute[1], 0, 0, DateTimeZone.forTimeZone(mSession.getTimeZone()));

                        DateTime dateTime;

                        if (calendarBool) {

                            // A new "from" must fall strictly before an existing "to". An equal
                            // time is rejected with a warning toast, and the overlay stays open.
                            if (mRecordingFilter.getDateTo()==null || mutableDateTime.isBefore(mRecordingFilter.getDateTo())) {
                                dateTime = mutableDateTime.toDateTime();

                            } else {
                                mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.WARNING, getString(R.string.date_title), getString(R.string.date_warning), 1));
                                return;
                            }

                            mRecordingFilter.setDateFrom(dateTime);
                            fromDate.setText(mutableDateTime.toString(mDateTimeFormatter));

                        } else {
                            // A new "to" must fall strictly after an existing "from". The warning
                            // toast and early return match the "from" case.
                            if (mRecordingFilter.getDateFrom()==null || mRecordingFilter.getDateFrom().isBefore(mutableDateTime)) {
                                dateTime = mutableDateTime.toDateTime();
                            }
                            else {
                                mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.WARNING, getString(R.string.date_title), getString(R.string.date_warning), 1));
                                return;
                            }

                                mRecordingFilter.setDateTo(dateTime);
                                toDate.setText(mutableDateTime.toString(mDateTimeFormatter));
                        }

                        // The check mark is recomputed after the bound is stored, then the overlay
                        // closes.
                        if (mRecordingFilter.getDateFrom()==null && mRecordingFilter.getDateTo()==null){
                            recordingTabDateImageCheck.setVisibility(View.GONE);
                        }
                        else {
                            recordingTabDateImageCheck.setVisibility(View.VISIBLE);
                        }

                        calendarContainer.setVisibility(LinearLayout.GONE);

                    }
                }
            }
        });

    }

    // Get Camera nach UUID
    private Camera getCameraToUuid(String uuid){
        // Linear scan by UUID. If several entries share a UUID the last one wins, and null is
        // returned when none matches.
        Camera camera=null;

        for (int i = 0; i < listCamera.size(); i++) {
            if (uuid.equals(listCamera.get(i).getUuid())) {
                camera = listCamera.get(i);
            }
        }

        return camera;
    }


    /**
     * Hides every content layout and the calendar overlay and greys every tab, then shows and
     * blackens the chosen tab. The tab is recorded before the switch, so getTitle and saved state
     * follow it.
     */
    private void reloadVisibilityTab(FILTER_FRAGMENT f) {

        setColorGone();
        recordingTabDateLayout.setVisibility(View.GONE);
        recordingTabCamerasLayout.setVisibility(View.GONE);
        recordingTabTypeLayout.setVisibility(View.GONE);
        recordingTabLockedLayout.setVisibility(View.GONE);
        calendarContainer.setVisibility(LinearLayout.GONE);

        mCurrentFilterFragment = f;

        ViewGroup tabLayout;
        TextView tabText;
        ImageView tabImage;

        switch (f) {
            case DATE_TIME:
                tabLayout = recordingTabDateLayout;
                tabText = recordingTabDateText;
                tabImage = recordingTabDateImage;
                break;

            case CAMERAS:
                tabLayout = recordingTabCamerasLayout;
                tabText = recordingTabCamerasText;
                tabImage = recordingTabCamerasImage;
                break;

            case TYPE:
                tabLayout = recordingTabTypeLayout;
                tabText = recordingTabTypeText;
                tabImage = recordingTabTypeImage;
                break;

            case LOCKED:
                tabLayout = recordingTabLockedLayout;
                tabText = recordingTabLockedText;
                tabImage = recordingTabLockedImage;
                break;

            default:
                Timber.w("Unknown filter fragment specified.");
                return;
        }

        tabLayout.setVisibility(View.VISIBLE);
        tabText.setTextColor(getResources().getColor(R.color.black));
        tabImage.setColorFilter(getResources().getColor(R.color.black));
    }

    private void cameraListViewAction(int position){

        // Membership is checked by UUID, not object identity. The adapter's items come from
        // allCameras, which may be different objects from the entries in listCamera.
        Camera camera = (Camera) cameraListViewAdapter.getItem(position);

        // CAmeras UUID
		ArrayList<String> listCameraUuids = null;
		if (listCamera != null) {
			listCameraUuids = getCamerasUuid(listCamera);
		}

        if ((listCameraUuids!=null && listCameraUuids.contains(camera.getUuid()))){

            Camera cameraToRemove=getCameraToUuid(camera.getUuid());
            // Removes the entry that matched by UUID, so the object removed is the one actually
            // held in listCamera.
            listCamera.remove(cameraToRemove);

            // The check mark stays visible while at least one camera remains selected.
            if (listCamera.size()>0){
                recordingTabCamerasImageCheck.setVisibility(View.VISIBLE);
            }else {
                recordingTabCamerasImageCheck.setVisibility(View.GONE);
            }

            cameraListViewAdapter = new RecordingFilterSelectionAdapter(allCameras, getActivity(), listCamera);
            cameraListView.setAdapter(cameraListViewAdapter);

        }
        else {

            // When a selection list exists, the camera is appended and the list is passed to
            // setCameras. With no list, a one-item list is created and listCamera is read back
            // from the filter.
            if (listCamera!=null) {

                listCamera.add(camera);
                mRecordingFilter.setCameras(listCamera);

                recordingTabCamerasImageCheck.setVisibility(View.VISIBLE);

                cameraListViewAdapter = new RecordingFilterSelectionAdapter(allCameras, getActivity(), listCamera);
                cameraListView.setAdapter(cameraListViewAdapter);

            }
            else{

                List<Camera> listCamIntent = new ArrayList<>();
                listCamIntent.add(camera);
                mRecordingFilter.setCameras(listCamIntent);

                listCamera=mRecordingFilter.getCameras();
                recordingTabCamerasImageCheck.setVisibility(View.VISIBLE);

                cameraListViewAdapter = new RecordingFilterSelectionAdapter(allCameras, getActivity(), listCamera);
                cameraListView.setAdapter(cameraListViewAdapter);

            }
        }

    }

    private void titleCamerasAction(){

        // Only the counts are compared. For example, with 3 cameras known, 3 selected clears the
        // selection to an empty list, while 2 selected becomes all 3.
        if (listCamera!=null && listCamera.size()==allCameras.size()){

            ArrayList<Camera> intCamera=new ArrayList<>();
            mRecordingFilter.setCameras(intCamera);
            listCamera=mRecordingFilter.getCameras();

            recordingTabCamerasImageCheck.setVisibility(View.GONE);

            cameraListViewAdapter = new RecordingFilterSelectionAdapter(allCameras, getActivity(), listCamera);
            cameraListView.setAdapter(cameraListViewAdapter);

        }
        else {

            // ArrayList.clone is shallow, so the filter gets its own list that holds the same
            // Camera objects as allCameras.
            @SuppressWarnings("unchecked")
            List<Camera> listCam = (ArrayList<Camera>) allCameras.clone();
            mRecordingFilter.setCameras(listCam);
            listCamera = mRecordingFilter.getCameras();

            recordingTabCamerasImageCheck.setVisibility(View.VISIBLE);

            cameraListViewAdapter = new RecordingFilterSelectionAdapter(allCameras, getActivity(), listCamera);
            cameraListView.setAdapter(cameraListViewAdapter);

        }
    }


}
