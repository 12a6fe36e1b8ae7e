/*
 * Connects SsoFragment to its layout. The constructor resolves 32 views by id and assigns them to
 * the fragment's fields. It attaches debounced click listeners to eight views, which forward to
 * the fragment's handlers for sign-in, registration, environment choice, direct connection, terms
 * and the two section headers. Views bound only for clicks are kept in fields solely so unbind can
 * detach them. unbind must run once: it nulls every bound field on the fragment, removes all eight
 * listeners and throws on a second call.
 */
package com.alvavia.unifivideo.fragment.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SsoFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value is how unbind detects that it
   * already ran.
   */
  private SsoFragment target;

  /**
   * Each view field below holds a clickable view only so unbind can clear its listener; none is
   * read elsewhere in this class.
   */
  private View view2131231354;

  private View view2131231218;

  private View view2131231388;

  private View view2131231132;

  private View view2131231355;

  private View view2131231417;

  private View view2131231363;

  private View view2131231227;

  /**
   * Lookups run in the order shown, and the first missing or mistyped view throws
   * IllegalStateException, leaving earlier fragment fields already assigned.
   */
  public SsoFragment_ViewBinding(final SsoFragment target, View source) {
    this.target = target;

    View view;
    // The container id is cast to ScrollView; a layout where that id is another type fails the
    // cast check.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.container, "field 'mScrollView'", ScrollView.class);
    target.mSignInLayout = Utils.findRequiredViewAsType(source, R.id.sign_in_layout, "field 'mSignInLayout'", ViewGroup.class);
    target.mSignInIndicator = Utils.findRequiredViewAsType(source, R.id.sign_in_indicator, "field 'mSignInIndicator'", ImageView.class);
    // Looked up as a plain View with no cast, so any view type at this id is accepted.
    target.mSignInFakeFocus = Utils.findRequiredView(source, R.id.sign_in_hocus_focus, "field 'mSignInFakeFocus'");
    // This id is both a field and a click target: findRequiredView fetches it once, castView
    // checks it is a ViewGroup, and the same instance gets the listener.
    view = Utils.findRequiredView(source, R.id.sign_in_button, "field 'signInButton' and method 'signInClicked'");
    target.signInButton = Utils.castView(view, R.id.sign_in_button, "field 'signInButton'", ViewGroup.class);
    view2131231354 = view;
    // The listener calls signInClicked with the clicked view, which is the sign-in button itself.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.signInClicked(clicked);
      }
    });
    // The following fields are plain lookups with no listener, so unbind only needs to null them.
    target.mKeepAccountCheckBox = Utils.findRequiredViewAsType(source, R.id.keep_account_checkbox, "field 'mKeepAccountCheckBox'", CheckBox.class);
    target.signInImage = Utils.findRequiredViewAsType(source, R.id.sign_in_image, "field 'signInImage'", ImageView.class);
    target.signInText = Utils.findRequiredViewAsType(source, R.id.sign_in_text, "field 'signInText'", TextView.class);
    target.termsOfService = Utils.findRequiredViewAsType(source, R.id.terms_of_service_full_text, "field 'termsOfService'", TextView.class);
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.app_version_text, "field 'appVersion'", TextView.class);
    target.mUsername = Utils.findRequiredViewAsType(source, R.id.sign_in_username, "field 'mUsername'", EditText.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.sign_in_password, "field 'mPassword'", EditText.class);
    target.m2fa = Utils.findRequiredViewAsType(source, R.id.sign_in_2fa, "field 'm2fa'", EditText.class);
    target.mSignInLabel = Utils.findRequiredViewAsType(source, R.id.sign_in_label, "field 'mSignInLabel'", TextView.class);
    target.mRegisterLabel = Utils.findRequiredViewAsType(source, R.id.register_label, "field 'mRegisterLabel'", TextView.class);
    target.mSignInLayoutBottom = Utils.findRequiredViewAsType(source, R.id.sign_in_layout_bottom, "field 'mSignInLayoutBottom'", ViewGroup.class);
    // Two progress bars are bound, one for sign-in and one for registration, each paired by name
    // with its own cancel image.
    target.mSignInSpinner = Utils.findRequiredViewAsType(source, R.id.progress_login, "field 'mSignInSpinner'", ProgressBar.class);
    target.mCancelLogin = Utils.findRequiredViewAsType(source, R.id.login_cancel_image, "field 'mCancelLogin'", ImageView.class);
    target.mRegisterLayout = Utils.findRequiredViewAsType(source, R.id.register_layout, "field 'mRegisterLayout'", ViewGroup.class);
    target.mRegisterIndicator = Utils.findRequiredViewAsType(source, R.id.register_indicator, "field 'mRegisterIndicator'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.register_button, "field 'mRegisterButton' and method 'registerClicked'");
    target.mRegisterButton = Utils.castView(view, R.id.register_button, "field 'mRegisterButton'", ViewGroup.class);
    view2131231218 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.registerClicked(clicked);
      }
    });
    target.mRegisterFirstName = Utils.findRequiredViewAsType(source, R.id.register_first_name, "field 'mRegisterFirstName'", TextView.class);
    target.mRegisterLastName = Utils.findRequiredViewAsType(source, R.id.register_last_name, "field 'mRegisterLastName'", TextView.class);
    target.mRegisterUsername = Utils.findRequiredViewAsType(source, R.id.register_username, "field 'mRegisterUsername'", TextView.class);
    target.mRegisterEmail = Utils.findRequiredViewAsType(source, R.id.register_email, "field 'mRegisterEmail'", TextView.class);
    target.mRegisterPassword = Utils.findRequiredViewAsType(source, R.id.register_password, "field 'mRegisterPassword'", TextView.class);
    target.mRegisterText = Utils.findRequiredViewAsType(source, R.id.register_text, "field 'mRegisterText'", TextView.class);
    target.mRegisterCancelButton = Utils.findRequiredViewAsType(source, R.id.register_cancel_image, "field 'mRegisterCancelButton'", ImageView.class);
    target.mRegisterSpinner = Utils.findRequiredViewAsType(source, R.id.progress_register, "field 'mRegisterSpinner'", ProgressBar.class);
    target.mEnvironmentLayout = Utils.findRequiredViewAsType(source, R.id.environment_layout, "field 'mEnvironmentLayout'", ViewGroup.class);
    // The staging and production handlers take no arguments, unlike the others here, so the
    // clicked view is dropped.
    view = Utils.findRequiredView(source, R.id.staging, "field 'mStagingView' and method 'stagingEnvironmentSelected'");
    target.mStagingView = Utils.castView(view, R.id.staging, "field 'mStagingView'", TextView.class);
    view2131231388 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.stagingEnvironmentSelected();
      }
    });
    // Same pattern as staging: bound both as a TextView field and as a click target.
    view = Utils.findRequiredView(source, R.id.production, "field 'mProductionView' and method 'productionEnvironmentSelected'");
    target.mProductionView = Utils.castView(view, R.id.production, "field 'mProductionView'", TextView.class);
    view2131231132 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.productionEnvironmentSelected();
      }
    });
    // From here on the views are bound only for clicks; the description string names just the
    // method, and no fragment field is set.
    view = Utils.findRequiredView(source, R.id.sign_in_connect_directly, "method 'connectDirectlyClicked'");
    view2131231355 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.connectDirectlyClicked(clicked);
      }
    });
    // The terms layout id is also used by SignInFragment's binding, and both fragments use the
    // same handler name for it.
    view = Utils.findRequiredView(source, R.id.terms_of_service_layout, "method 'termsOfServiceClicked'");
    view2131231417 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.termsOfServiceClicked(clicked);
      }
    });
    // Tapping the sign-in or register section header calls signInLabelClicked or
    // registerLabelClicked with the section layout as the argument.
    view = Utils.findRequiredView(source, R.id.sign_in_section_layout, "method 'signInLabelClicked'");
    view2131231363 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.signInLabelClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.register_section_layout, "method 'registerLabelClicked'");
    view2131231227 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.registerLabelClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be nulled first while the fragment's fields are still
    // cleared through the local.
    SsoFragment target = this.target;
    // Throws on a second call instead of reaching the listener fields below, which are null after
    // the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these stops the fragment from holding these views after unbind.
    target.mScrollView = null;
    target.mSignInLayout = null;
    target.mSignInIndicator = null;
    target.mSignInFakeFocus = null;
    target.signInButton = null;
    target.mKeepAccountCheckBox = null;
    target.signInImage = null;
    target.signInText = null;
    target.termsOfService = null;
    target.appVersion = null;
    target.mUsername = null;
    target.mPassword = null;
    target.m2fa = null;
    target.mSignInLabel = null;
    target.mRegisterLabel = null;
    target.mSignInLayoutBottom = null;
    target.mSignInSpinner = null;
    target.mCancelLogin = null;
    target.mRegisterLayout = null;
    target.mRegisterIndicator = null;
    target.mRegisterButton = null;
    target.mRegisterFirstName = null;
    target.mRegisterLastName = null;
    target.mRegisterUsername = null;
    target.mRegisterEmail = null;
    target.mRegisterPassword = null;
    target.mRegisterText = null;
    target.mRegisterCancelButton = null;
    target.mRegisterSpinner = null;
    target.mEnvironmentLayout = null;
    target.mStagingView = null;
    target.mProductionView = null;

    // Each anonymous listener captures target, so clearing them ends the views' reference to the
    // fragment; the fields are then nulled as well.
    view2131231354.setOnClickListener(null);
    view2131231354 = null;
    view2131231218.setOnClickListener(null);
    view2131231218 = null;
    view2131231388.setOnClickListener(null);
    view2131231388 = null;
    view2131231132.setOnClickListener(null);
    view2131231132 = null;
    view2131231355.setOnClickListener(null);
    view2131231355 = null;
    view2131231417.setOnClickListener(null);
    view2131231417 = null;
    view2131231363.setOnClickListener(null);
    view2131231363 = null;
    view2131231227.setOnClickListener(null);
    view2131231227 = null;
  }
}
