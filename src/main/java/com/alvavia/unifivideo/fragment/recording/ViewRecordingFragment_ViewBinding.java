/*
 * Binds a ViewRecordingFragment to its layout on top of the bindings made by
 * PlayerFragment_ViewBinding. The superclass constructor runs first; this one then looks up each
 * required view, and four of those views also get click listeners that call the matching fragment
 * method. Those four views are kept in fields so unbind can remove their listeners before handing
 * over to the superclass.
 */
package com.alvavia.unifivideo.fragment.recording;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.PlayerFragment_ViewBinding;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ViewRecordingFragment_ViewBinding extends PlayerFragment_ViewBinding {
  /**
   * Each level of the binding hierarchy keeps its own private target, so this field and the
   * superclass's are cleared separately.
   */
  private ViewRecordingFragment target;

  /**
   * These are kept only so unbind can remove the click listeners. Each is the same view object
   * that is assigned to the matching fragment field.
   */
  private View removeFilterButtonListenerView;
  private View filterIconListenerView;
  private View deleteButtonListenerView;
  private View lockButtonListenerView;

  /**
   * target is final because the anonymous listeners below capture this parameter rather than
   * this.target. Clearing the field alone therefore would not stop a click from reaching the
   * fragment.
   */
  public ViewRecordingFragment_ViewBinding(final ViewRecordingFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mSwipeLayout = Utils.findRequiredViewAsType(source, R.id.recordings_available_layout, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
    target.notAvailableVideosLayout = Utils.findRequiredViewAsType(source, R.id.recordings_not_available_layout, "field 'notAvailableVideosLayout'", LinearLayout.class);
    target.recordingListView = Utils.findRequiredViewAsType(source, R.id.recordings_available_cameras_list, "field 'recordingListView'", StickyListHeadersListView.class);
    target.removeFilterLayout = Utils.findRequiredViewAsType(source, R.id.recordings_remove_filter_layout, "field 'removeFilterLayout'", LinearLayout.class);
    target.removeFilterImage = Utils.findRequiredViewAsType(source, R.id.recordings_remove_filter_relative_image, "field 'removeFilterImage'", ImageView.class);
    // For views that carry a listener, the lookup and the cast are split: findRequiredView returns
    // the plain View for the listener, and the description names both the field and the method, so
    // a missing id reports both.
    View view;
    view = Utils.findRequiredView(source, R.id.recordings_remove_filter_relative_button, "field 'removeFilterButton' and method 'removeFilter'");
    target.removeFilterButton = Utils.castView(view, R.id.recordings_remove_filter_relative_button, "field 'removeFilterButton'", Button.class);
    removeFilterButtonListenerView = view;
    // DebouncingOnClickListener forwards a click to doClick only while clicks are enabled, then
    // disables them until a posted task re-enables them. A burst of taps, even across different
    // debounced views, therefore produces one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.removeFilter();
      }
    });
    target.removeFilterInstructions = Utils.findRequiredViewAsType(source, R.id.remove_filter_instructions, "field 'removeFilterInstructions'", TextView.class);
    view = Utils.findRequiredView(source, R.id.icon_filter, "field 'mFilterIcon' and method 'onFilterClicked'");
    target.mFilterIcon = Utils.castView(view, R.id.icon_filter, "field 'mFilterIcon'", ImageView.class);
    filterIconListenerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onFilterClicked();
      }
    });
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mRightPaneMask = Utils.findRequiredViewAsType(source, R.id.right_pane_mask, "field 'mRightPaneMask'", ViewGroup.class);
    target.recordingMediaSettingsLayout = Utils.findRequiredViewAsType(source, R.id.recording_media_control_layout_scrollview, "field 'recordingMediaSettingsLayout'", ScrollView.class);
    target.playerCameraLabel = Utils.findRequiredViewAsType(source, R.id.recording_player_camera, "field 'playerCameraLabel'", TextView.class);
    target.playerTypeLabel = Utils.findRequiredViewAsType(source, R.id.recording_player_type, "field 'playerTypeLabel'", TextView.class);
    target.playerLockedLabel = Utils.findRequiredViewAsType(source, R.id.recording_player_locked, "field 'playerLockedLabel'", TextView.class);
    target.playerDuration = Utils.findRequiredViewAsType(source, R.id.recording_player_duration_value, "field 'playerDuration'", TextView.class);
    target.playerCamera = Utils.findRequiredViewAsType(source, R.id.recording_player_camera_value, "field 'playerCamera'", TextView.class);
    target.playerType = Utils.findRequiredViewAsType(source, R.id.recording_player_type_value, "field 'playerType'", TextView.class);
    target.playerLocked = Utils.findRequiredViewAsType(source, R.id.recording_player_locked_value, "field 'playerLocked'", TextView.class);
    view = Utils.findRequiredView(source, R.id.recording_player_delete_icon, "field 'deleteButton' and method 'deleteClicked'");
    target.deleteButton = Utils.castView(view, R.id.recording_player_delete_icon, "field 'deleteButton'", ImageButton.class);
    deleteButtonListenerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // Unlike removeFilter and onFilterClicked, deleteClicked and lockClicked receive the
        // clicked view, which is the delete or lock button itself.
        target.deleteClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.recording_player_lock_icon, "field 'lockButton' and method 'lockClicked'");
    target.lockButton = Utils.castView(view, R.id.recording_player_lock_icon, "field 'lockButton'", ImageButton.class);
    lockButtonListenerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.lockClicked(clicked);
      }
    });
  }

  /**
   * Order matters here: the state check runs before anything is touched, and this level's fields
   * and listeners are cleared before super.unbind.
   */
  @Override
  public void unbind() {
    ViewRecordingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeLayout = null;
    target.notAvailableVideosLayout = null;
    target.recordingListView = null;
    target.removeFilterLayout = null;
    target.removeFilterImage = null;
    target.removeFilterButton = null;
    target.removeFilterInstructions = null;
    target.mFilterIcon = null;
    target.mTitle = null;
    target.mRightPaneMask = null;
    target.recordingMediaSettingsLayout = null;
    target.playerCameraLabel = null;
    target.playerTypeLabel = null;
    target.playerLockedLabel = null;
    target.playerDuration = null;
    target.playerCamera = null;
    target.playerType = null;
    target.playerLocked = null;
    target.deleteButton = null;
    target.lockButton = null;

    // Removing each listener breaks the path from the view to the fragment captured in the
    // listener. These fields are non-null whenever the constructor completed, since each was set
    // right after a successful lookup.
    removeFilterButtonListenerView.setOnClickListener(null);
    removeFilterButtonListenerView = null;
    filterIconListenerView.setOnClickListener(null);
    filterIconListenerView = null;
    deleteButtonListenerView.setOnClickListener(null);
    deleteButtonListenerView = null;
    lockButtonListenerView.setOnClickListener(null);
    lockButtonListenerView = null;

    // Runs last, so the superclass clears what it bound only after this level is done.
    super.unbind();
  }
}
