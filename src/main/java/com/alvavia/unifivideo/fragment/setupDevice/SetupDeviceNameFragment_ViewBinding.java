/*
 * Binds the camera-name fragment to its layout and wires two clicks: the top-bar next view calls
 * onCancel and the continue button calls continueClicked. Both clicked views are kept in fields so
 * that unbind, after nulling the fragment's view fields, can remove their listeners. unbind can
 * run only once.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SetupDeviceNameFragment_ViewBinding implements Unbinder {
  private SetupDeviceNameFragment target;

  private View view2131231107;
  /**
   * Stored view for the continue button. unbind clears the listeners on both stored views, which
   * the constructor always sets to non-null values.
   */
  private View view2131231283;

  public SetupDeviceNameFragment_ViewBinding(final SetupDeviceNameFragment target, View source) {
    this.target = target;

    View view;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.next, "field 'mNext' and method 'onCancel'");
    target.mNext = Utils.castView(view, R.id.next, "field 'mNext'", TextView.class);
    view2131231107 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.setup_device_name_title, "field 'mTitleText'", TextView.class);
    target.mInstructionsText = Utils.findRequiredViewAsType(source, R.id.setup_device_name_instructions, "field 'mInstructionsText'", TextView.class);
    // No listener is attached to mCameraEdiText here; its text and key handling come from the
    // fragment's addListener.
    target.mCameraEdiText = Utils.findRequiredViewAsType(source, R.id.setup_device_name_camera_edit_text, "field 'mCameraEdiText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.setup_device_name_continue_button, "field 'mContinueButton' and method 'continueClicked'");
    target.mContinueButton = Utils.castView(view, R.id.setup_device_name_continue_button, "field 'mContinueButton'", Button.class);
    view2131231283 = view;
    // Button clicks pass through the debouncing listener, but Enter in the name field calls
    // continueClicked directly, so only the button path filters out repeats.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SetupDeviceNameFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mNext = null;
    target.mTitleText = null;
    target.mInstructionsText = null;
    target.mCameraEdiText = null;
    target.mContinueButton = null;

    // Both listeners are removed so neither view keeps the fragment reachable through its handler.
    view2131231107.setOnClickListener(null);
    view2131231107 = null;
    view2131231283.setOnClickListener(null);
    view2131231283 = null;
  }
}
