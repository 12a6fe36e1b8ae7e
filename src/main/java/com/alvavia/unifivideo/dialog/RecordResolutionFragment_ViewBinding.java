/*
 * Looks up the dialog's three required radio buttons in the inflated view and assigns them to the
 * fragment's fields. It also installs checked-change listeners that forward the checked flag to
 * onHighChecked, onMediumChecked or onLowChecked. unbind reverses both steps and may run only
 * once.
 */
package com.alvavia.unifivideo.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class RecordResolutionFragment_ViewBinding implements Unbinder {
  private RecordResolutionFragment target;

  /**
   * Kept so unbind can remove the listeners after the fragment's fields have been cleared.
   */
  private View highView;
  private View lowView;
  private View mediumView;

  @UiThread
  public RecordResolutionFragment_ViewBinding(final RecordResolutionFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from the layout, naming the field and method
    // in its message.
    view = Utils.findRequiredView(source, R.id.record_resolution_high, "field 'layoutHigh' and method 'onHighChecked'");
    target.layoutHigh = Utils.castView(view, R.id.record_resolution_high, "field 'layoutHigh'", RadioButton.class);
    highView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onHighChecked(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.record_resolution_medium, "field 'layoutMedium' and method 'onMediumChecked'");
    target.layoutMedium = Utils.castView(view, R.id.record_resolution_medium, "field 'layoutMedium'", RadioButton.class);
    mediumView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onMediumChecked(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.record_resolution_low, "field 'layoutLow' and method 'onLowChecked'");
    target.layoutLow = Utils.castView(view, R.id.record_resolution_low, "field 'layoutLow'", RadioButton.class);
    lowView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onLowChecked(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RecordResolutionFragment target = this.target;
    // A second call throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutHigh = null;
    target.layoutMedium = null;
    target.layoutLow = null;

    ((CompoundButton) highView).setOnCheckedChangeListener(null);
    highView = null;
    ((CompoundButton) mediumView).setOnCheckedChangeListener(null);
    mediumView = null;
    ((CompoundButton) lowView).setOnCheckedChangeListener(null);
    lowView = null;
  }
}
