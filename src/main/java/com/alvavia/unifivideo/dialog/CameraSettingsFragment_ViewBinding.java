/*
 * Binds CameraSettingsFragment's six view fields to views in its inflated layout by id. It also
 * sends clicks on the OK, cancel and image settings views to the matching fragment methods. Each
 * lookup is required, so a missing id or a wrong view type throws at bind time, with the quoted
 * field or method name in the message. unbind clears the fields and listeners and can run only
 * once.
 */
package com.alvavia.unifivideo.dialog;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class CameraSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind finds null and throws.
   */
  private CameraSettingsFragment target;

  /**
   * The click views are kept so that unbind can remove their listeners.
   */
  private View okButton;

  private View cancelButton;

  private View imageSettingsButton;

  public CameraSettingsFragment_ViewBinding(final CameraSettingsFragment target, View source) {
    this.target = target;

    target.mSoundMotionToggle = Utils.findRequiredViewAsType(source, R.id.sound_motion_alert, "field 'mSoundMotionToggle'", ToggleButton.class);
    target.mSoundMotionLabel = Utils.findRequiredViewAsType(source, R.id.sound_motion_alert_label, "field 'mSoundMotionLabel'", TextView.class);
    target.mSoundMotionDivider = Utils.findRequiredView(source, R.id.sound_motion_divider, "field 'mSoundMotionDivider'");
    target.mCameraLEDToggle = Utils.findRequiredViewAsType(source, R.id.camera_led, "field 'mCameraLEDToggle'", ToggleButton.class);
    target.mCameraLEDLabel = Utils.findRequiredViewAsType(source, R.id.camera_led_label, "field 'mCameraLEDLabel'", TextView.class);
    target.mCameraLEDDivider = Utils.findRequiredView(source, R.id.led_divider, "field 'mCameraLEDDivider'");
    View view;
    view = Utils.findRequiredView(source, R.id.ok_button, "method 'onOKClick'");
    okButton = view;
    // The debouncing listener ignores further clicks until a re-enable step posted on the view has
    // run, so a quick double tap calls onOKClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_button, "method 'onCancelClick'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.image_settings, "method 'onImageSettingsClick'");
    imageSettingsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageSettingsClick();
      }
    });
  }

  @Override
  public void unbind() {
    CameraSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSoundMotionToggle = null;
    target.mSoundMotionLabel = null;
    target.mSoundMotionDivider = null;
    target.mCameraLEDToggle = null;
    target.mCameraLEDLabel = null;
    target.mCameraLEDDivider = null;

    // Removing the listeners stops clicks from reaching the fragment after unbind.
    okButton.setOnClickListener(null);
    okButton = null;
    cancelButton.setOnClickListener(null);
    cancelButton = null;
    imageSettingsButton.setOnClickListener(null);
    imageSettingsButton = null;
  }
}
