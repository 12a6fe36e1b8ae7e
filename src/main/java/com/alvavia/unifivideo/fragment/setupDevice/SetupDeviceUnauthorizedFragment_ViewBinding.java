/*
 * Attaches a SetupDeviceUnauthorizedFragment's four view fields to a layout and routes Continue
 * clicks to continueClicked. The constructor finds views by id in the given root. unbind clears
 * the fields and the click listener, so the fragment no longer holds the views.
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

public class SetupDeviceUnauthorizedFragment_ViewBinding implements Unbinder {
  private SetupDeviceUnauthorizedFragment target;

  private View continueButtonView;

  public SetupDeviceUnauthorizedFragment_ViewBinding(final SetupDeviceUnauthorizedFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent or the view has another type, so a layout
    // mismatch shows up at bind time and not as a null field later.
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.setup_device_unauthorized_title, "field 'mTitleText'", TextView.class);
    target.mUsernameText = Utils.findRequiredViewAsType(source, R.id.setup_device_unauthorized_username, "field 'mUsernameText'", EditText.class);
    target.mPasswordText = Utils.findRequiredViewAsType(source, R.id.setup_device_unauthorized_password, "field 'mPasswordText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.setup_device_name_continue_button, "field 'mContinueButton' and method 'continueClicked'");
    target.mContinueButton = Utils.castView(view, R.id.setup_device_name_continue_button, "field 'mContinueButton'", Button.class);
    continueButtonView = view;
    // The debouncing listener drops clicks that come too soon after a handled one. This adds to
    // continueClicked's own guard of disabling the button.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.continueClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SetupDeviceUnauthorizedFragment target = this.target;
    // The target is cleared right after this check, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mUsernameText = null;
    target.mPasswordText = null;
    target.mContinueButton = null;

    continueButtonView.setOnClickListener(null);
    continueButtonView = null;
  }
}
