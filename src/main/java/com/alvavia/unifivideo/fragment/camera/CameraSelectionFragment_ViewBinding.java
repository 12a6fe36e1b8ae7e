/*
 * Connects CameraSelectionFragment's view fields to its inflated layout and routes clicks back to
 * it. The constructor looks up each required view by id, casts it and stores it in the target. It
 * also attaches listeners that forward list item clicks to onItemClicked and icon taps to
 * onAddCamera and onMultiCamera. unbind nulls those fields and detaches the listeners, and it can
 * succeed only once.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class CameraSelectionFragment_ViewBinding implements Unbinder {
  /**
   * The target is nulled on unbind, which is how a second unbind is detected.
   */
  private CameraSelectionFragment target;

  /**
   * These keep the raw views so unbind can still detach listeners after the target's fields are
   * nulled.
   */
  private View cameraListViewBinding;

  private View addIconBinding;

  private View multiCameraIconBinding;

  public CameraSelectionFragment_ViewBinding(final CameraSelectionFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has the wrong type. The
    // quoted description names the field in that error.
    target.notAvailableCamerasLayout = Utils.findRequiredViewAsType(source, R.id.error_title_cameras, "field 'notAvailableCamerasLayout'", TextView.class);
    target.mSwipeLayout = Utils.findRequiredViewAsType(source, R.id.swipeContainer, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
    View view;
    // The list view is fetched once and used both for the field and for the item-click listener.
    view = Utils.findRequiredView(source, R.id.cameras_list, "field 'cameraListView' and method 'onItemClicked'");
    target.cameraListView = Utils.castView(view, R.id.cameras_list, "field 'cameraListView'", ListView.class);
    cameraListViewBinding = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.onItemClicked(position);
      }
    });
    view = Utils.findRequiredView(source, R.id.icon_add, "field 'mAddIcon' and method 'onAddCamera'");
    target.mAddIcon = Utils.castView(view, R.id.icon_add, "field 'mAddIcon'", ImageView.class);
    addIconBinding = view;
    // The debouncing listener ignores a second click that arrives before the first has been
    // handled, so a quick double tap posts the add-camera event once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAddCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.icon_multi_camera, "field 'mMultiCameraIcon' and method 'onMultiCamera'");
    target.mMultiCameraIcon = Utils.castView(view, R.id.icon_multi_camera, "field 'mMultiCameraIcon'", ImageView.class);
    multiCameraIconBinding = view;
    // Also debounced, so one tap opens the multi-camera screen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMultiCamera();
      }
    });
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    CameraSelectionFragment target = this.target;
    // A second call finds the target already null and throws instead of touching cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // The target is cleared before its fields, so any later call fails at the guard above.
    this.target = null;

    target.notAvailableCamerasLayout = null;
    target.mSwipeLayout = null;
    target.cameraListView = null;
    target.mAddIcon = null;
    target.mMultiCameraIcon = null;
    target.mTitle = null;

    ((AdapterView<?>) cameraListViewBinding).setOnItemClickListener(null);
    cameraListViewBinding = null;
    // Listeners are removed so the views no longer call back into the unbound fragment.
    addIconBinding.setOnClickListener(null);
    addIconBinding = null;
    multiCameraIconBinding.setOnClickListener(null);
    multiCameraIconBinding = null;
  }
}
