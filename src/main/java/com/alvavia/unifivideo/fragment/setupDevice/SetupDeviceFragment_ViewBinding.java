/*
 * Binds the setup-device intro fragment to its layout. The title, next and five text views are
 * looked up by id under source and stored on target, and a click on next calls target.onNext with
 * the clicked view. unbind nulls those fields, removes the click listener and can run only once.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SetupDeviceFragment_ViewBinding implements Unbinder {
  private SetupDeviceFragment target;

  private View view2131231107;

  public SetupDeviceFragment_ViewBinding(final SetupDeviceFragment target, View source) {
    this.target = target;

    View view;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    // Unlike the network and name screens, next here is wired to onNext, and the clicked view is
    // passed through.
    view = Utils.findRequiredView(source, R.id.next, "field 'mNext' and method 'onNext'");
    target.mNext = Utils.castView(view, R.id.next, "field 'mNext'", TextView.class);
    view2131231107 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNext(p0);
      }
    });
    target.mTitle1 = Utils.findRequiredViewAsType(source, R.id.setup_device_title_1, "field 'mTitle1'", TextView.class);
    target.mTitle2 = Utils.findRequiredViewAsType(source, R.id.setup_device_title_2, "field 'mTitle2'", TextView.class);
    target.mTitle3 = Utils.findRequiredViewAsType(source, R.id.setup_device_title_3, "field 'mTitle3'", TextView.class);
    target.mSubtitle = Utils.findRequiredViewAsType(source, R.id.setup_device_subtitle, "field 'mSubtitle'", TextView.class);
    target.mInstructions = Utils.findRequiredViewAsType(source, R.id.setup_device_instructions, "field 'mInstructions'", TextView.class);
  }

  @Override
  public void unbind() {
    SetupDeviceFragment target = this.target;
    // A second unbind throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mNext = null;
    target.mTitle1 = null;
    target.mTitle2 = null;
    target.mTitle3 = null;
    target.mSubtitle = null;
    target.mInstructions = null;

    // Detaching the listener stops the view from holding the fragment through the anonymous click
    // handler.
    view2131231107.setOnClickListener(null);
    view2131231107 = null;
  }
}
