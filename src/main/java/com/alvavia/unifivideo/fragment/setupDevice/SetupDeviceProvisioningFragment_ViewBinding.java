/*
 * Connects SetupDeviceProvisioningFragment to its layout. The constructor looks up each required
 * view in source by id, stores it in the matching fragment field, and wires two buttons to
 * fragment methods through debounced click listeners. unbind reverses all of this by clearing the
 * fields and listeners, and it may be called only once per binding. A binding holds the fragment
 * reference from construction until unbind, so every construction must be paired with one unbind.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SetupDeviceProvisioningFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first in unbind; null marks a binding that has already been
   * released.
   */
  private SetupDeviceProvisioningFragment target;

  /**
   * Keeps the view-cameras button so unbind can remove the listener set on it.
   */
  private View view2131231278;

  /**
   * Keeps the retry button for the same reason.
   */
  private View view2131231334;

  public SetupDeviceProvisioningFragment_ViewBinding(final SetupDeviceProvisioningFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the field when the id is missing from
    // source or the view has another type. A layout change therefore shows up at bind time rather
    // than as a later null.
    target.mProvisioningCameraTitle = Utils.findRequiredViewAsType(source, R.id.setup_device_configuring_camera, "field 'mProvisioningCameraTitle'", TextView.class);
    // Looked up as a plain View first, because the same view both fills mViewCameras and receives
    // the click listener. The description names both uses, so a missing id reports each of them.
    view = Utils.findRequiredView(source, R.id.setup_device_button_view_cameras, "field 'mViewCameras' and method 'onViewCameras'");
    target.mViewCameras = Utils.castView(view, R.id.setup_device_button_view_cameras, "field 'mViewCameras'", TextView.class);
    view2131231278 = view;
    // DebouncingOnClickListener drops further clicks until the main thread's next pass, so a quick
    // double tap calls onViewCameras once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewCameras(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.setup_device_retry, "field 'mRetryButton' and method 'onRetry'");
    target.mRetryButton = Utils.castView(view, R.id.setup_device_retry, "field 'mRetryButton'", TextView.class);
    view2131231334 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Unlike onViewCameras, onRetry takes no argument, so the clicked view is not passed on.
        target.onRetry();
      }
    });
    target.mConfiguringCameraText = Utils.findRequiredViewAsType(source, R.id.configuring_camera_text, "field 'mConfiguringCameraText'", TextView.class);
    target.mConfiguringCameraProgress = Utils.findRequiredViewAsType(source, R.id.configuring_camera_progress, "field 'mConfiguringCameraProgress'", ProgressBar.class);
    target.mConfiguringCameraImage = Utils.findRequiredViewAsType(source, R.id.configuring_camera_status, "field 'mConfiguringCameraImage'", ImageView.class);
    target.mReconnectToNetworkText = Utils.findRequiredViewAsType(source, R.id.reconnect_to_network_text, "field 'mReconnectToNetworkText'", TextView.class);
    target.mReconnectToNetworkProgress = Utils.findRequiredViewAsType(source, R.id.reconnect_to_network_progress, "field 'mReconnectToNetworkProgress'", ProgressBar.class);
    target.mReconnectToNetworkImage = Utils.findRequiredViewAsType(source, R.id.reconnect_to_network_status, "field 'mReconnectToNetworkImage'", ImageView.class);
    target.mCameraRegisteredText = Utils.findRequiredViewAsType(source, R.id.camera_registered_on_network_text, "field 'mCameraRegisteredText'", TextView.class);
    target.mCameraRegisteredProgress = Utils.findRequiredViewAsType(source, R.id.camera_registered_on_network_progress, "field 'mCameraRegisteredProgress'", ProgressBar.class);
    target.mCameraRegisteredImage = Utils.findRequiredViewAsType(source, R.id.camera_registered_on_network_status, "field 'mCameraRegisteredImage'", ImageView.class);
    target.mManageCameraText = Utils.findRequiredViewAsType(source, R.id.manage_camera_text, "field 'mManageCameraText'", TextView.class);
    target.mManageCameraProgress = Utils.findRequiredViewAsType(source, R.id.manage_camera_progress, "field 'mManageCameraProgress'", ProgressBar.class);
    target.mManageCameraImage = Utils.findRequiredViewAsType(source, R.id.manage_camera_status, "field 'mManageCameraImage'", ImageView.class);
    // This field and the two layout fields below are typed as ViewGroup, so any container class
    // with these ids binds.
    target.mUpgradeFirmwareLayout = Utils.findRequiredViewAsType(source, R.id.setup_device_upgrading_firmware_layout, "field 'mUpgradeFirmwareLayout'", ViewGroup.class);
    target.mUpgradeFirmwareText = Utils.findRequiredViewAsType(source, R.id.upgrade_firmware_text, "field 'mUpgradeFirmwareText'", TextView.class);
    target.mUpgradeFirmwareProgress = Utils.findRequiredViewAsType(source, R.id.upgrade_firmware_progress, "field 'mUpgradeFirmwareProgress'", ProgressBar.class);
    target.mUpgradeFirmwareImage = Utils.findRequiredViewAsType(source, R.id.upgrade_firmware_status, "field 'mUpgradeFirmwareImage'", ImageView.class);
    target.mSuccessImage = Utils.findRequiredViewAsType(source, R.id.setup_device_image_success, "field 'mSuccessImage'", ImageView.class);
    target.mUnprovisionedLayout = Utils.findRequiredViewAsType(source, R.id.unprovisioned_layout, "field 'mUnprovisionedLayout'", ViewGroup.class);
    target.mProvisionedLayout = Utils.findRequiredViewAsType(source, R.id.provisioned_layout, "field 'mProvisionedLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    SetupDeviceProvisioningFragment target = this.target;
    // A second unbind throws here, because the first call nulled the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every bound field lets the fragment drop its view references while it outlives its
    // view.
    target.mProvisioningCameraTitle = null;
    target.mViewCameras = null;
    target.mRetryButton = null;
    target.mConfiguringCameraText = null;
    target.mConfiguringCameraProgress = null;
    target.mConfiguringCameraImage = null;
    target.mReconnectToNetworkText = null;
    target.mReconnectToNetworkProgress = null;
    target.mReconnectToNetworkImage = null;
    target.mCameraRegisteredText = null;
    target.mCameraRegisteredProgress = null;
    target.mCameraRegisteredImage = null;
    target.mManageCameraText = null;
    target.mManageCameraProgress = null;
    target.mManageCameraImage = null;
    target.mUpgradeFirmwareLayout = null;
    target.mUpgradeFirmwareText = null;
    target.mUpgradeFirmwareProgress = null;
    target.mUpgradeFirmwareImage = null;
    target.mSuccessImage = null;
    target.mUnprovisionedLayout = null;
    target.mProvisionedLayout = null;

    // Listeners are removed from the stored views rather than looked up again, since the source
    // view is not kept.
    view2131231278.setOnClickListener(null);
    view2131231278 = null;
    view2131231334.setOnClickListener(null);
    view2131231334 = null;
  }
}
