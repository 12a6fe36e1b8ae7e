/*
 * Binds SignInFragment's image, text, terms and version views to its fields. It also routes
 * debounced clicks on the sign-in button and the terms layout to connectDirectlyClicked and
 * termsOfServiceClicked, passing the clicked view. The two clickable views are kept only so unbind
 * can detach their listeners. unbind also nulls the fragment's fields and throws if called a
 * second time.
 */
package com.alvavia.unifivideo.fragment.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SignInFragment_ViewBinding implements Unbinder {
  private SignInFragment target;

  private View view2131231354;

  private View view2131231417;

  /**
   * target is final so the anonymous listeners can capture it; they keep the fragment reachable
   * from the views until unbind removes them.
   */
  public SignInFragment_ViewBinding(final SignInFragment target, View source) {
    this.target = target;

    View view;
    target.mSignInImage = Utils.findRequiredViewAsType(source, R.id.sign_in_image, "field 'mSignInImage'", ImageView.class);
    target.mSignInText = Utils.findRequiredViewAsType(source, R.id.sign_in_text, "field 'mSignInText'", TextView.class);
    target.mTermsOfService = Utils.findRequiredViewAsType(source, R.id.terms_of_service_full_text, "field 'mTermsOfService'", TextView.class);
    target.mAppVersion = Utils.findRequiredViewAsType(source, R.id.app_version_text, "field 'mAppVersion'", TextView.class);
    // Bound only for its click, so no fragment field receives this view.
    view = Utils.findRequiredView(source, R.id.sign_in_button, "method 'connectDirectlyClicked'");
    view2131231354 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.connectDirectlyClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.terms_of_service_layout, "method 'termsOfServiceClicked'");
    view2131231417 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.termsOfServiceClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    SignInFragment target = this.target;
    // A second unbind fails here instead of dereferencing the already-null listener fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSignInImage = null;
    target.mSignInText = null;
    target.mTermsOfService = null;
    target.mAppVersion = null;

    view2131231354.setOnClickListener(null);
    view2131231354 = null;
    view2131231417.setOnClickListener(null);
    view2131231417 = null;
  }
}
