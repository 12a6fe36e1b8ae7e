/*
 * Connects a RecordingFilterFragment to the views of its inflated layout. The constructor looks up
 * each required view by resource id inside the given root view and assigns it to the matching
 * field of the fragment; unbind later sets every one of those fields back to null. Lookups run in
 * order and stop at the first missing or wrongly typed view with an exception, which leaves the
 * later fields unassigned. The binding holds the fragment until unbind runs, and unbind succeeds
 * only once per instance, so the owner must call it exactly once after construction.
 */
package com.alvavia.unifivideo.fragment.recording;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

/**
 * Implements ButterKnife's Unbinder, so the owner can keep this object as a plain handle and
 * release the views through unbind without knowing the fragment's field list.
 */
public class RecordingFilterFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields were filled. It is non-null from construction until the first unbind
   * and null afterwards, which is how a repeated unbind is detected.
   */
  private RecordingFilterFragment target;

  /**
   * source must be the root that contains every id listed below. Lookups search inside it, so a
   * view that sits in another hierarchy, such as a dialog or a separately inflated layout, counts
   * as missing.
   */
  public RecordingFilterFragment_ViewBinding(RecordingFilterFragment target, View source) {
    this.target = target;

    // Each findRequiredViewAsType call finds the id under source and throws IllegalStateException
    // naming the quoted field if nothing is found; it also throws if the view cannot be cast to
    // the given class. The four tab ids are numbered one to four and map to the date, cameras,
    // type and locked fields in that order. The same numbering carries through the image, check,
    // layout and text groups that follow.
    target.recordingTabDate = Utils.findRequiredViewAsType(source, R.id.recording_tab_one, "field 'recordingTabDate'", RelativeLayout.class);
    target.recordingTabCameras = Utils.findRequiredViewAsType(source, R.id.recording_tab_two, "field 'recordingTabCameras'", RelativeLayout.class);
    target.recordingTabType = Utils.findRequiredViewAsType(source, R.id.recording_tab_three, "field 'recordingTabType'", RelativeLayout.class);
    target.recordingTabLocked = Utils.findRequiredViewAsType(source, R.id.recording_tab_four, "field 'recordingTabLocked'", RelativeLayout.class);
    target.recordingTabDateImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_image, "field 'recordingTabDateImage'", ImageView.class);
    target.recordingTabDateImageCheck = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_image_check, "field 'recordingTabDateImageCheck'", ImageView.class);
    target.recordingTabCamerasImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_two_image, "field 'recordingTabCamerasImage'", ImageView.class);
    target.recordingTabCamerasImageCheck = Utils.findRequiredViewAsType(source, R.id.recording_tab_two_image_check, "field 'recordingTabCamerasImageCheck'", ImageView.class);
    target.recordingTabTypeImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_three_image, "field 'recordingTabTypeImage'", ImageView.class);
    target.recordingTabTypeImageCheck = Utils.findRequiredViewAsType(source, R.id.recording_tab_three_image_check, "field 'recordingTabTypeImageCheck'", ImageView.class);
    target.recordingTabLockedImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_four_image, "field 'recordingTabLockedImage'", ImageView.class);
    target.recordingTabLockedImageCheck = Utils.findRequiredViewAsType(source, R.id.recording_tab_four_image_check, "field 'recordingTabLockedImageCheck'", ImageView.class);
    // The date tab's panel is bound only as a ViewGroup, so the layout may use any container
    // there, while the other three panels below must be LinearLayout or the cast fails.
    target.recordingTabDateLayout = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_layout, "field 'recordingTabDateLayout'", ViewGroup.class);
    target.recordingTabCamerasLayout = Utils.findRequiredViewAsType(source, R.id.recording_tab_two_layout, "field 'recordingTabCamerasLayout'", LinearLayout.class);
    target.recordingTabTypeLayout = Utils.findRequiredViewAsType(source, R.id.recording_tab_three_layout, "field 'recordingTabTypeLayout'", LinearLayout.class);
    target.recordingTabLockedLayout = Utils.findRequiredViewAsType(source, R.id.recording_tab_four_layout, "field 'recordingTabLockedLayout'", LinearLayout.class);
    target.recordingTabDateText = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_text, "field 'recordingTabDateText'", TextView.class);
    target.recordingTabCamerasText = Utils.findRequiredViewAsType(source, R.id.recording_tab_two_text, "field 'recordingTabCamerasText'", TextView.class);
    target.recordingTabTypeText = Utils.findRequiredViewAsType(source, R.id.recording_tab_three_text, "field 'recordingTabTypeText'", TextView.class);
    target.recordingTabLockedText = Utils.findRequiredViewAsType(source, R.id.recording_tab_four_text, "field 'recordingTabLockedText'", TextView.class);
    // Rows one to four of the date tab become the today, last week, last month and custom image
    // fields, while their text fields keep the numeric names. A row's image and text share the
    // same row number in their ids.
    target.recordingTabDateRowTodayDateImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_row_one_image, "field 'recordingTabDateRowTodayDateImage'", ImageView.class);
    target.recordingTabDateRowLastWeekDateImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_row_two_image, "field 'recordingTabDateRowLastWeekDateImage'", ImageView.class);
    target.recordingTabDateRowLastMonthDateImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_row_three_image, "field 'recordingTabDateRowLastMonthDateImage'", ImageView.class);
    target.recordingTabDateRowCustomDateImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_row_four_image, "field 'recordingTabDateRowCustomDateImage'", ImageView.class);
    target.recordingTabDateRowOneDateText = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_row_one_date, "field 'recordingTabDateRowOneDateText'", TextView.class);
    target.recordingTabDateRowTwoDateText = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_row_two_date, "field 'recordingTabDateRowTwoDateText'", TextView.class);
    target.recordingTabDateRowThreeDateText = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_row_three_date, "field 'recordingTabDateRowThreeDateText'", TextView.class);
    target.recordingTabDateRowFourDateText = Utils.findRequiredViewAsType(source, R.id.recording_tab_one_row_four_date, "field 'recordingTabDateRowFourDateText'", TextView.class);
    // Custom range views come as a from part and a to part, each with its own layout and image.
    target.recordingCustomLayout = Utils.findRequiredViewAsType(source, R.id.recording_filter_custom_layout, "field 'recordingCustomLayout'", LinearLayout.class);
    target.recordingCustomToLayout = Utils.findRequiredViewAsType(source, R.id.recording_filter_custom_to_layout, "field 'recordingCustomToLayout'", LinearLayout.class);
    target.recordingCustomFromLayout = Utils.findRequiredViewAsType(source, R.id.recording_filter_custom_from_layout, "field 'recordingCustomFromLayout'", LinearLayout.class);
    target.recordingCustomToImage = Utils.findRequiredViewAsType(source, R.id.recording_filter_custom_to_image, "field 'recordingCustomToImage'", ImageView.class);
    target.recordingCustomFromImage = Utils.findRequiredViewAsType(source, R.id.recording_filter_custom_from_image, "field 'recordingCustomFromImage'", ImageView.class);
    // fromDate and toDate are the text views for the from and to values, kept apart from the
    // layouts and images bound above.
    target.fromDate = Utils.findRequiredViewAsType(source, R.id.recording_filter_custom_from_date, "field 'fromDate'", TextView.class);
    target.toDate = Utils.findRequiredViewAsType(source, R.id.recording_filter_custom_to_date, "field 'toDate'", TextView.class);
    // The calendar, time picker, date and time inputs and their buttons are all required, so the
    // layout must include them even if they are hidden.
    target.calendarContainer = Utils.findRequiredViewAsType(source, R.id.layout_calendar_container, "field 'calendarContainer'", LinearLayout.class);
    target.calendarButton = Utils.findRequiredViewAsType(source, R.id.calendar_container_btn, "field 'calendarButton'", Button.class);
    target.calendarCancelButton = Utils.findRequiredViewAsType(source, R.id.btn_cancel_calender, "field 'calendarCancelButton'", Button.class);
    target.timePicker = Utils.findRequiredViewAsType(source, R.id.time_picker_container, "field 'timePicker'", TimePicker.class);
    target.calendarView = Utils.findRequiredViewAsType(source, R.id.calendar_container, "field 'calendarView'", CalendarView.class);
    target.dateEditText = Utils.findRequiredViewAsType(source, R.id.in_date, "field 'dateEditText'", EditText.class);
    target.timeEditText = Utils.findRequiredViewAsType(source, R.id.in_time, "field 'timeEditText'", EditText.class);
    target.dateEditButton = Utils.findRequiredViewAsType(source, R.id.btn_date, "field 'dateEditButton'", Button.class);
    target.timeEditButton = Utils.findRequiredViewAsType(source, R.id.btn_time, "field 'timeEditButton'", Button.class);
    target.cameraListView = Utils.findRequiredViewAsType(source, R.id.recording_tab_two_cameras_list, "field 'cameraListView'", ListView.class);
    target.tabCamerasTitleText = Utils.findRequiredViewAsType(source, R.id.recording_tab_two_title_cameras_text, "field 'tabCamerasTitleText'", TextView.class);
    target.tabCamerasTitleImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_two_title_cameras_image, "field 'tabCamerasTitleImage'", ImageView.class);
    // Type tab choices come as image and text pairs, one pair for motion and one for full time.
    // The locked tab below follows the same pairing for locked and unlocked.
    target.modeMotionImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_three_record_mode_motion_image, "field 'modeMotionImage'", ImageView.class);
    target.modeMotionText = Utils.findRequiredViewAsType(source, R.id.recording_tab_three_record_mode_motion_text, "field 'modeMotionText'", TextView.class);
    target.modeFullTimeImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_three_record_mode_fulltime_image, "field 'modeFullTimeImage'", ImageView.class);
    target.modeFullTimeText = Utils.findRequiredViewAsType(source, R.id.recording_tab_three_record_mode_fulltime_text, "field 'modeFullTimeText'", TextView.class);
    target.lockedText = Utils.findRequiredViewAsType(source, R.id.recording_tab_four_locked_text, "field 'lockedText'", TextView.class);
    target.lockedImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_four_locked_image, "field 'lockedImage'", ImageView.class);
    target.unLockedText = Utils.findRequiredViewAsType(source, R.id.recording_tab_four_unlocked_text, "field 'unLockedText'", TextView.class);
    target.unLockedImage = Utils.findRequiredViewAsType(source, R.id.recording_tab_four_unlocked_image, "field 'unLockedImage'", ImageView.class);
  }

  /**
   * Clears every field the constructor set, so the fragment stops holding these views. It does not
   * detach or change the views themselves.
   */
  @Override
  public void unbind() {
    RecordingFilterFragment target = this.target;
    // A second unbind on the same instance fails here instead of silently doing nothing, which
    // exposes a double release in the owner.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the binding's own reference before the field writes is what makes the check above
    // trip on any later call.
    this.target = null;

    // Field order mirrors the constructor. A field added there must be nulled here too, or the
    // fragment keeps that view reachable after unbind.
    target.recordingTabDate = null;
    target.recordingTabCameras = null;
    target.recordingTabType = null;
    target.recordingTabLocked = null;
    target.recordingTabDateImage = null;
    target.recordingTabDateImageCheck = null;
    target.recordingTabCamerasImage = null;
    target.recordingTabCamerasImageCheck = null;
    target.recordingTabTypeImage = null;
    target.recordingTabTypeImageCheck = null;
    target.recordingTabLockedImage = null;
    target.recordingTabLockedImageCheck = null;
    target.recordingTabDateLayout = null;
    target.recordingTabCamerasLayout = null;
    target.recordingTabTypeLayout = null;
    target.recordingTabLockedLayout = null;
    target.recordingTabDateText = null;
    target.recordingTabCamerasText = null;
    target.recordingTabTypeText = null;
    target.recordingTabLockedText = null;
    target.recordingTabDateRowTodayDateImage = null;
    target.recordingTabDateRowLastWeekDateImage = null;
    target.recordingTabDateRowLastMonthDateImage = null;
    target.recordingTabDateRowCustomDateImage = null;
    target.recordingTabDateRowOneDateText = null;
    target.recordingTabDateRowTwoDateText = null;
    target.recordingTabDateRowThreeDateText = null;
    target.recordingTabDateRowFourDateText = null;
    target.recordingCustomLayout = null;
    target.recordingCustomToLayout = null;
    target.recordingCustomFromLayout = null;
    target.recordingCustomToImage = null;
    target.recordingCustomFromImage = null;
    target.fromDate = null;
    target.toDate = null;
    target.calendarContainer = null;
    target.calendarButton = null;
    target.calendarCancelButton = null;
    target.timePicker = null;
    target.calendarView = null;
    target.dateEditText = null;
    target.timeEditText = null;
    target.dateEditButton = null;
    target.timeEditButton = null;
    target.cameraListView = null;
    target.tabCamerasTitleText = null;
    target.tabCamerasTitleImage = null;
    target.modeMotionImage = null;
    target.modeMotionText = null;
    target.modeFullTimeImage = null;
    target.modeFullTimeText = null;
    target.lockedText = null;
    target.lockedImage = null;
    target.unLockedText = null;
    target.unLockedImage = null;
  }
}
