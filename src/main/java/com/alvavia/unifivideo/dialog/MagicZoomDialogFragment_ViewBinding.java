/*
 * ButterKnife view binding for MagicZoomDialogFragment. The constructor finds the title, four text
 * lines and two buttons in the inflated layout, stores them in the fragment's fields, and routes
 * clicks on the OK and cancel buttons to onOkButton and onCancelClick. It keeps the target and
 * both clickable views so unbind can clear the fields and remove the listeners, and unbind works
 * only once.
 */
package com.alvavia.unifivideo.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class MagicZoomDialogFragment_ViewBinding implements Unbinder {
  private MagicZoomDialogFragment target;

  private View view2131231121;

  private View view2131230894;

  public MagicZoomDialogFragment_ViewBinding(final MagicZoomDialogFragment target, View source) {
    this.target = target;

    View view;
    // Throws when the id is absent or has another view type, and names the field in the message.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mLine0 = Utils.findRequiredViewAsType(source, R.id.magic_zoom_line0, "field 'mLine0'", TextView.class);
    target.mLine1 = Utils.findRequiredViewAsType(source, R.id.magic_zoom_line1, "field 'mLine1'", TextView.class);
    target.mLine2 = Utils.findRequiredViewAsType(source, R.id.magic_zoom_line2, "field 'mLine2'", TextView.class);
    target.mLine3 = Utils.findRequiredViewAsType(source, R.id.magic_zoom_line3, "field 'mLine3'", TextView.class);
    // The button is found once and then cast, so the same View fills the field and gets the
    // listener; it is kept for unbind.
    view = Utils.findRequiredView(source, R.id.ok_button, "field 'mOkButton' and method 'onOkButton'");
    target.mOkButton = Utils.castView(view, R.id.ok_button, "field 'mOkButton'", TextView.class);
    view2131231121 = view;
    // The debouncing listener drops clicks that come before its posted re-enable runs, so a quick
    // double tap calls onOkButton once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_button, "field 'mCancelButton' and method 'onCancelClick'");
    target.mCancelButton = Utils.castView(view, R.id.cancel_button, "field 'mCancelButton'", TextView.class);
    view2131230894 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    MagicZoomDialogFragment target = this.target;
    // The target is cleared right after this check, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mLine0 = null;
    target.mLine1 = null;
    target.mLine2 = null;
    target.mLine3 = null;
    target.mOkButton = null;
    target.mCancelButton = null;

    view2131231121.setOnClickListener(null);
    view2131231121 = null;
    view2131230894.setOnClickListener(null);
    view2131230894 = null;
  }
}
