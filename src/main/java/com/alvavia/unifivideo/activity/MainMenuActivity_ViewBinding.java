/*
 * Generated Butter Knife binder for MainMenuActivity. The constructor looks up each required view
 * in the source view, assigns it to the activity's fields, and attaches debouncing click listeners
 * that call the activity's handler methods. Views that carry a listener are also kept in this
 * object's own fields, because unbind() still needs them after it has cleared the activity's
 * references. The binding is single use: construct it once the layout exists, call unbind() once,
 * and a second unbind() throws.
 */
package com.alvavia.unifivideo.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.view.MainRelativeLayout;

public class MainMenuActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; unbind() sets it to null, which is also how a repeated unbind() is
   * detected.
   */
  private MainMenuActivity target;

  /**
   * This and the following view fields each hold a view that received a click listener so unbind()
   * can remove it; the last one has no activity field and is referenced only here.
   */
  private View view2131231406;

  private View view2131231409;

  private View view2131231411;

  private View view2131231407;

  private View view2131231408;

  private View view2131231125;

  private View view2131230895;

  /**
   * Binds against the window's decor view, so the activity's content must already be set;
   * otherwise the required lookups below fail.
   */
  public MainMenuActivity_ViewBinding(MainMenuActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainMenuActivity_ViewBinding(final MainMenuActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not in source, and castView throws if the view is not
    // an ImageView; the quoted text only names the field and method in that error message.
    view = Utils.findRequiredView(source, R.id.tab_nav_cameras_icon, "field 'mCamerasNavTabIcon' and method 'displayHome'");
    target.mCamerasNavTabIcon = Utils.castView(view, R.id.tab_nav_cameras_icon, "field 'mCamerasNavTabIcon'", ImageView.class);
    view2131231406 = view;
    // The debouncing listener drops repeat clicks that arrive before it re-enables itself, so a
    // quick double tap reaches displayHome once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.displayHome();
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_nav_recordings_icon, "field 'mRecordingsNavTabIcon' and method 'displayRecordings'");
    target.mRecordingsNavTabIcon = Utils.castView(view, R.id.tab_nav_recordings_icon, "field 'mRecordingsNavTabIcon'", ImageView.class);
    view2131231409 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.displayRecordings();
      }
    });
    // The settings tab is bound as a ViewGroup and owns the click handler; its icon, looked up
    // next, gets no listener of its own.
    view = Utils.findRequiredView(source, R.id.tab_nav_settings_layout, "field 'mSettingsNavTab' and method 'settingsClicked'");
    target.mSettingsNavTab = Utils.castView(view, R.id.tab_nav_settings_layout, "field 'mSettingsNavTab'", ViewGroup.class);
    view2131231411 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.settingsClicked(clickedView);
      }
    });
    target.mSettingsNavTabIcon = Utils.findRequiredViewAsType(source, R.id.tab_nav_settings_icon, "field 'mSettingsNavTabIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tab_nav_download_recording, "field 'mDownloadRecordingIcon' and method 'downloadRecording'");
    target.mDownloadRecordingIcon = Utils.castView(view, R.id.tab_nav_download_recording, "field 'mDownloadRecordingIcon'", ImageView.class);
    view2131231407 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.downloadRecording(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_nav_magic_zoom, "field 'mMagicZoomIcon' and method 'magicZoom'");
    target.mMagicZoomIcon = Utils.castView(view, R.id.tab_nav_magic_zoom, "field 'mMagicZoomIcon'", ImageView.class);
    view2131231408 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.magicZoom(clickedView);
      }
    });
    // The toolbar and the two connection status views are field-only bindings, so unbind() clears
    // them but has no listener to remove.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.parent, "field 'mMainRelativeLayout' and method 'parentClicked'");
    target.mMainRelativeLayout = Utils.castView(view, R.id.parent, "field 'mMainRelativeLayout'", MainRelativeLayout.class);
    view2131231125 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.parentClicked();
      }
    });
    target.mConnectionStatusLayout = Utils.findRequiredViewAsType(source, R.id.connection_status_layout, "field 'mConnectionStatusLayout'", ViewGroup.class);
    target.mConnectionStatus = Utils.findRequiredViewAsType(source, R.id.connection_status_text, "field 'mConnectionStatus'", TextView.class);
    // Bound only for its click handler, so the view lives in view2131230895 and in no activity
    // field.
    view = Utils.findRequiredView(source, R.id.cancel_reconnect, "method 'cancelReconnect'");
    view2131230895 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.cancelReconnect(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    MainMenuActivity target = this.target;
    // A second unbind() throws instead of passing silently, since target is cleared just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the activity's view references lets the views be collected even if the activity
    // instance outlives its layout.
    target.mCamerasNavTabIcon = null;
    target.mRecordingsNavTabIcon = null;
    target.mSettingsNavTab = null;
    target.mSettingsNavTabIcon = null;
    target.mDownloadRecordingIcon = null;
    target.mMagicZoomIcon = null;
    target.mToolbar = null;
    target.mMainRelativeLayout = null;
    target.mConnectionStatusLayout = null;
    target.mConnectionStatus = null;

    // Each anonymous listener captures target, so leaving it attached would keep the activity
    // reachable from the view; listeners are removed before the references are dropped.
    view2131231406.setOnClickListener(null);
    view2131231406 = null;
    view2131231409.setOnClickListener(null);
    view2131231409 = null;
    view2131231411.setOnClickListener(null);
    view2131231411 = null;
    view2131231407.setOnClickListener(null);
    view2131231407 = null;
    view2131231408.setOnClickListener(null);
    view2131231408 = null;
    view2131231125.setOnClickListener(null);
    view2131231125 = null;
    view2131230895.setOnClickListener(null);
    view2131230895 = null;
  }
}
