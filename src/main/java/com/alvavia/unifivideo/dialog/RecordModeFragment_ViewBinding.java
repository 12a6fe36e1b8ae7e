/*
 * ButterKnife view binding for RecordModeFragment. The constructor finds the radio group and its
 * three radio buttons, stores them in the fragment's fields, and forwards each button's
 * checked-state changes, with the new checked value, to onNoRecording, onMotionRecording or
 * onFullRecording. The three button views are kept so unbind can clear the fields and detach the
 * listeners; a second unbind throws.
 */
package com.alvavia.unifivideo.dialog;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class RecordModeFragment_ViewBinding implements Unbinder {
  private RecordModeFragment target;

  private View view2131231108;

  private View view2131231076;

  private View view2131230761;

  public RecordModeFragment_ViewBinding(final RecordModeFragment target, View source) {
    this.target = target;

    View view;
    // The group only fills a field and gets no listener; selection is handled on each button.
    target.mGroup = Utils.findRequiredViewAsType(source, R.id.recording_setting, "field 'mGroup'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.no_recording, "field 'mNeverRecording' and method 'onNoRecording'");
    target.mNeverRecording = Utils.castView(view, R.id.no_recording, "field 'mNeverRecording'", RadioButton.class);
    view2131231108 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // Fires on both check and uncheck, also for setChecked calls in code, so the fragment
        // filters on this flag and on its loading state.
        target.onNoRecording(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.motion_recording, "field 'mMotionRecording' and method 'onMotionRecording'");
    target.mMotionRecording = Utils.castView(view, R.id.motion_recording, "field 'mMotionRecording'", RadioButton.class);
    view2131231076 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onMotionRecording(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.always_recording, "field 'mAlwaysRecording' and method 'onFullRecording'");
    target.mAlwaysRecording = Utils.castView(view, R.id.always_recording, "field 'mAlwaysRecording'", RadioButton.class);
    view2131230761 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onFullRecording(p1);
      }
    });
  }

  @Override
  public void unbind() {
    RecordModeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled and listeners detached so neither the fragment nor the views keep the
    // other after unbind.
    target.mGroup = null;
    target.mNeverRecording = null;
    target.mMotionRecording = null;
    target.mAlwaysRecording = null;

    ((CompoundButton) view2131231108).setOnCheckedChangeListener(null);
    view2131231108 = null;
    ((CompoundButton) view2131231076).setOnCheckedChangeListener(null);
    view2131231076 = null;
    ((CompoundButton) view2131230761).setOnCheckedChangeListener(null);
    view2131230761 = null;
  }
}
