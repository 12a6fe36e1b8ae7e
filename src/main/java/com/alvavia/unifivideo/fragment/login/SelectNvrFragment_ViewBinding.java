/*
 * Wires SelectNvrFragment's views to its fields and click handlers. The constructor looks up the
 * list view, the menu image and the account-connect text in the inflated layout, and assigns them
 * to the fragment. It also attaches debounced click listeners to the last two, which call back
 * into the fragment. unbind reverses this once, clearing the fields and listeners so the fragment
 * and views no longer reference each other.
 */
package com.alvavia.unifivideo.fragment.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SelectNvrFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and the first unbind; unbind uses null to detect a repeated
   * call.
   */
  private SelectNvrFragment target;

  private View view2131230732;

  private View view2131230914;

  /**
   * Each lookup throws if the id is missing or the view has the wrong type, naming the field in
   * the message.
   */
  public SelectNvrFragment_ViewBinding(final SelectNvrFragment target, View source) {
    this.target = target;

    View view;
    target.mNvrListView = Utils.findRequiredViewAsType(source, R.id.nvr_listview, "field 'mNvrListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.action_bar_right_image_1, "field 'mKebabMenu' and method 'kebabClicked'");
    target.mKebabMenu = Utils.castView(view, R.id.action_bar_right_image_1, "field 'mKebabMenu'", ImageView.class);
    view2131230732 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.kebabClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.connect_with_ubiquiti_account, "field 'mConnectWithUbiquitiAccount' and method 'connectWithUbiquitiClicked'");
    target.mConnectWithUbiquitiAccount = Utils.castView(view, R.id.connect_with_ubiquiti_account, "field 'mConnectWithUbiquitiAccount'", TextView.class);
    view2131230914 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.connectWithUbiquitiClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SelectNvrFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNvrListView = null;
    target.mKebabMenu = null;
    target.mConnectWithUbiquitiAccount = null;

    view2131230732.setOnClickListener(null);
    view2131230732 = null;
    view2131230914.setOnClickListener(null);
    view2131230914 = null;
  }
}
