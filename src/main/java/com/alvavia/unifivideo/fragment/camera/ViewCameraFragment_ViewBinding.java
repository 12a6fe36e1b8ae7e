/*
 * Connects a camera-view fragment to its inflated layout. The constructor first lets the parent
 * binding wire its own views, then looks up each required view by resource id, casts it to the
 * expected widget type and stores it in a field of the fragment. Two views also get click
 * listeners that forward to fragment methods. unbind reverses this: it nulls every field the
 * constructor set, detaches both listeners and then hands off to the parent's unbind, and a second
 * unbind throws.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.PlayerFragment_ViewBinding;

public class ViewCameraFragment_ViewBinding extends PlayerFragment_ViewBinding {
  /**
   * Kept so unbind can reach the fragment; it is set to null on unbind, which is also how a
   * repeated unbind is detected.
   */
  private ViewCameraFragment target;

  /**
   * Remembered so its click listener can be removed in unbind, because the fragment's own field
   * for this view is cleared before the listeners are detached.
   */
  private View recordModeClickView;

  /**
   * The recent-recordings view is bound only for its click, not to any fragment field, so this is
   * the only reference unbind has for detaching its listener.
   */
  private View recentRecordingsView;

  public ViewCameraFragment_ViewBinding(final ViewCameraFragment target, View source) {
    // The parent binding runs first, so the views and listeners it owns are in place before this
    // class adds its own.
    super(target, source);

    this.target = target;

    View view;
    // Each lookup throws, naming the quoted field, when the id is absent from source or the view
    // is not of the given class, so a layout lacking any of these ids cannot be bound.
    target.mRightPaneMask = Utils.findRequiredViewAsType(source, R.id.right_pane_mask, "field 'mRightPaneMask'", ViewGroup.class);
    target.settingsLayout = Utils.findRequiredViewAsType(source, R.id.camera_settings_layout, "field 'settingsLayout'", LinearLayout.class);
    target.cameraScollSettingLayout = Utils.findRequiredViewAsType(source, R.id.camera_settings_scroll_layout, "field 'cameraScollSettingLayout'", ScrollView.class);
    // One lookup serves both a field and a click method, so the view is fetched untyped first; the
    // next line checks that it is a LinearLayout, while the listener works with the plain View.
    view = Utils.findRequiredView(source, R.id.camera_record_mode_layout, "field 'recordModeLayout' and method 'onRecordModeClicked'");
    target.recordModeLayout = Utils.castView(view, R.id.camera_record_mode_layout, "field 'recordModeLayout'", LinearLayout.class);
    recordModeClickView = view;
    // The debouncing listener ignores a click that arrives before the previous one has been
    // handled, so a quick double tap triggers onRecordModeClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecordModeClicked();
      }
    });
    target.resolutionLayout = Utils.findRequiredViewAsType(source, R.id.camera_resolution_layout, "field 'resolutionLayout'", LinearLayout.class);
    target.settingLayout = Utils.findRequiredViewAsType(source, R.id.camera_setting_layout, "field 'settingLayout'", LinearLayout.class);
    target.mCameraSettingsImage = Utils.findRequiredViewAsType(source, R.id.camera_settings_image, "field 'mCameraSettingsImage'", ImageView.class);
    target.cameraImage = Utils.findRequiredViewAsType(source, R.id.camera_image, "field 'cameraImage'", ImageView.class);
    target.mCameraName = Utils.findRequiredViewAsType(source, R.id.camera_name, "field 'mCameraName'", TextView.class);
    target.cameraStatusImage = Utils.findRequiredViewAsType(source, R.id.camera_status_image, "field 'cameraStatusImage'", ImageView.class);
    target.mCameraStatus = Utils.findRequiredViewAsType(source, R.id.camera_status, "field 'mCameraStatus'", TextView.class);
    target.mCameraStatusLabel = Utils.findRequiredViewAsType(source, R.id.camera_status_label, "field 'mCameraStatusLabel'", TextView.class);
    target.mCameraFirmware = Utils.findRequiredViewAsType(source, R.id.camera_firmware, "field 'mCameraFirmware'", TextView.class);
    target.mCameraFirmwareLabel = Utils.findRequiredViewAsType(source, R.id.camera_firmware_label, "field 'mCameraFirmwareLabel'", TextView.class);
    target.mCameraIpAddress = Utils.findRequiredViewAsType(source, R.id.camera_ip_address, "field 'mCameraIpAddress'", TextView.class);
    target.mCameraIpAddressLabel = Utils.findRequiredViewAsType(source, R.id.camera_ip_address_label, "field 'mCameraIpAddressLabel'", TextView.class);
    target.mMicroMetadataLayout = Utils.findRequiredViewAsType(source, R.id.micro_metadata_layout, "field 'mMicroMetadataLayout'", ViewGroup.class);
    target.mLinkState = Utils.findRequiredViewAsType(source, R.id.camera_link_state, "field 'mLinkState'", TextView.class);
    target.mLinkStateLabel = Utils.findRequiredViewAsType(source, R.id.camera_link_state_label, "field 'mLinkStateLabel'", TextView.class);
    target.mLinkStateImage = Utils.findRequiredViewAsType(source, R.id.camera_link_state_image, "field 'mLinkStateImage'", ImageView.class);
    target.mFrequency = Utils.findRequiredViewAsType(source, R.id.camera_frequency, "field 'mFrequency'", TextView.class);
    target.mFrequencyLabel = Utils.findRequiredViewAsType(source, R.id.camera_frequency_label, "field 'mFrequencyLabel'", TextView.class);
    target.mSpeed = Utils.findRequiredViewAsType(source, R.id.camera_speed, "field 'mSpeed'", TextView.class);
    target.mSpeedLabel = Utils.findRequiredViewAsType(source, R.id.camera_speed_label, "field 'mSpeedLabel'", TextView.class);
    target.mWifiChannelLabel = Utils.findRequiredViewAsType(source, R.id.camera_channel_label, "field 'mWifiChannelLabel'", TextView.class);
    target.mWifiChannel = Utils.findRequiredViewAsType(source, R.id.camera_channel, "field 'mWifiChannel'", TextView.class);
    target.mRecordModeLabel = Utils.findRequiredViewAsType(source, R.id.camera_record_mode_label, "field 'mRecordModeLabel'", TextView.class);
    target.mRecordMode = Utils.findRequiredViewAsType(source, R.id.camera_record_mode, "field 'mRecordMode'", TextView.class);
    target.mRecordModeImage = Utils.findRequiredViewAsType(source, R.id.camera_record_mode_image, "field 'mRecordModeImage'", ImageView.class);
    target.mRecordResolutionLabel = Utils.findRequiredViewAsType(source, R.id.camera_record_resolution_label, "field 'mRecordResolutionLabel'", TextView.class);
    target.mRecordResolution = Utils.findRequiredViewAsType(source, R.id.camera_record_resolution, "field 'mRecordResolution'", TextView.class);
    target.mRecordResolutionImage = Utils.findRequiredViewAsType(source, R.id.camera_record_resolution_image, "field 'mRecordResolutionImage'", ImageView.class);
    target.mAudioSourceLayout = Utils.findRequiredViewAsType(source, R.id.audiosource_layout, "field 'mAudioSourceLayout'", LinearLayout.class);
    target.mAudioSourceSpinner = Utils.findRequiredViewAsType(source, R.id.audiosource, "field 'mAudioSourceSpinner'", Spinner.class);
    target.mCameraVolumeLayout = Utils.findRequiredViewAsType(source, R.id.camera_volume_layout, "field 'mCameraVolumeLayout'", LinearLayout.class);
    target.mCameraVolumeSpinner = Utils.findRequiredViewAsType(source, R.id.camera_volume, "field 'mCameraVolumeSpinner'", Spinner.class);
    // No fragment field receives this view; the description names only the click method.
    view = Utils.findRequiredView(source, R.id.recent_recordings, "method 'onRecentRecordingsClicked'");
    recentRecordingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecentRecordingsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ViewCameraFragment target = this.target;
    // A second unbind throws instead of repeating the cleanup, since the listener views below
    // would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that the state check above catches any later call.
    this.target = null;

    // Dropping these references releases the fragment's hold on the old layout's views.
    target.mRightPaneMask = null;
    target.settingsLayout = null;
    target.cameraScollSettingLayout = null;
    target.recordModeLayout = null;
    target.resolutionLayout = null;
    target.settingLayout = null;
    target.mCameraSettingsImage = null;
    target.cameraImage = null;
    target.mCameraName = null;
    target.cameraStatusImage = null;
    target.mCameraStatus = null;
    target.mCameraStatusLabel = null;
    target.mCameraFirmware = null;
    target.mCameraFirmwareLabel = null;
    target.mCameraIpAddress = null;
    target.mCameraIpAddressLabel = null;
    target.mMicroMetadataLayout = null;
    target.mLinkState = null;
    target.mLinkStateLabel = null;
    target.mLinkStateImage = null;
    target.mFrequency = null;
    target.mFrequencyLabel = null;
    target.mSpeed = null;
    target.mSpeedLabel = null;
    target.mWifiChannelLabel = null;
    target.mWifiChannel = null;
    target.mRecordModeLabel = null;
    target.mRecordMode = null;
    target.mRecordModeImage = null;
    target.mRecordResolutionLabel = null;
    target.mRecordResolution = null;
    target.mRecordResolutionImage = null;
    target.mAudioSourceLayout = null;
    target.mAudioSourceSpinner = null;
    target.mCameraVolumeLayout = null;
    target.mCameraVolumeSpinner = null;

    // Listeners are detached before the references are dropped, so taps on the old views no longer
    // call into the fragment.
    recordModeClickView.setOnClickListener(null);
    recordModeClickView = null;
    recentRecordingsView.setOnClickListener(null);
    recentRecordingsView = null;

    // Parent cleanup runs last, the reverse of the constructor order.
    super.unbind();
  }
}
