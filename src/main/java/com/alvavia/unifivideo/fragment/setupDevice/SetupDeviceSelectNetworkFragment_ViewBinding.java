/*
 * ButterKnife view binding for SetupDeviceSelectNetworkFragment. The constructor looks up each
 * annotated view in the inflated layout and assigns it to the fragment's fields. It wires the two
 * click targets to onCancel and myNetworkIsNotListed through debouncing listeners. A missing id
 * makes findRequiredView throw, so the layout must contain every id used here. unbind reverses all
 * of this by nulling the fragment's view fields and removing the listeners, and it may run only
 * once per binding.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SetupDeviceSelectNetworkFragment_ViewBinding implements Unbinder {
  private SetupDeviceSelectNetworkFragment target;

  /**
   * The clickable views are kept so unbind can detach their listeners; the not-listed layout has
   * no field on the fragment.
   */
  private View mNextView;
  private View mNetworkNotListedView;

  @UiThread
  public SetupDeviceSelectNetworkFragment_ViewBinding(final SetupDeviceSelectNetworkFragment target,
      View source) {
    this.target = target;

    View view;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    // R.id.next is both a field and a click target, so it is looked up once, cast for mNext and
    // then given its listener.
    view = Utils.findRequiredView(source, R.id.next, "field 'mNext' and method 'onCancel'");
    target.mNext = Utils.castView(view, R.id.next, "field 'mNext'", TextView.class);
    mNextView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap does not run onCancel
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    target.titleText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_title, "field 'titleText'", TextView.class);
    target.mNetworkList = Utils.findRequiredViewAsType(source, R.id.setup_device_network_list, "field 'mNetworkList'", ListView.class);
    target.subTitleText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_subtitle, "field 'subTitleText'", TextView.class);
    target.mLoadingNetworks = Utils.findRequiredViewAsType(source, R.id.loading_networks, "field 'mLoadingNetworks'", TextView.class);
    view = Utils.findRequiredView(source, R.id.network_not_listed_layout, "method 'myNetworkIsNotListed'");
    mNetworkNotListedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.myNetworkIsNotListed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SetupDeviceSelectNetworkFragment target = this.target;
    // target is nulled on the first call, so a second unbind reaches this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.mTitle = null;
    target.mNext = null;
    target.titleText = null;
    target.mNetworkList = null;
    target.subTitleText = null;
    target.mLoadingNetworks = null;

    // Removing the listeners stops the views from keeping references to the fragment after unbind.
    mNextView.setOnClickListener(null);
    mNextView = null;
    mNetworkNotListedView.setOnClickListener(null);
    mNetworkNotListedView = null;
  }
}
