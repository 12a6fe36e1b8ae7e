/*
 * Connects SetupDeviceSelectCameraFragment to its layout. It looks up each required view by id
 * into the fragment's fields and routes taps on the next button to onNext through a debounced
 * listener. unbind clears those fields and the listener, and it throws if called twice.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SetupDeviceSelectCameraFragment_ViewBinding implements Unbinder {
  private SetupDeviceSelectCameraFragment target;

  /**
   * Keeps the next button so unbind can detach its listener without needing the source view.
   */
  private View view2131231107;

  public SetupDeviceSelectCameraFragment_ViewBinding(final SetupDeviceSelectCameraFragment target,
      View source) {
    this.target = target;

    View view;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    // Fetched as a plain View so one lookup serves both the mNext field and the click listener.
    view = Utils.findRequiredView(source, R.id.next, "field 'mNext' and method 'onNext'");
    target.mNext = Utils.castView(view, R.id.next, "field 'mNext'", TextView.class);
    view2131231107 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNext(v);
      }
    });
    // The field is the support-library SwipeRefreshLayout, so the layout must declare that class
    // at this id or binding throws.
    target.mSwipeLayout = Utils.findRequiredViewAsType(source, R.id.setup_device_swipe_refresh_layout, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.setup_device_select_network_title, "field 'mTitleText'", TextView.class);
    target.mSubTitleText = Utils.findRequiredViewAsType(source, R.id.setup_device_select_network_sub_title, "field 'mSubTitleText'", TextView.class);
    target.mNetworkList = Utils.findRequiredViewAsType(source, R.id.setup_device_network_list, "field 'mNetworkList'", ListView.class);
    target.mImageText = Utils.findRequiredViewAsType(source, R.id.setup_device_select_network_instructions, "field 'mImageText'", TextView.class);
    target.mSearchingText = Utils.findRequiredViewAsType(source, R.id.setup_device_searching_for_cameras, "field 'mSearchingText'", TextView.class);
  }

  @Override
  public void unbind() {
    SetupDeviceSelectCameraFragment target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mNext = null;
    target.mSwipeLayout = null;
    target.mTitleText = null;
    target.mSubTitleText = null;
    target.mNetworkList = null;
    target.mImageText = null;
    target.mSearchingText = null;

    // Detaching the listener stops further taps from reaching the cleared fragment.
    view2131231107.setOnClickListener(null);
    view2131231107 = null;
  }
}
