/*
 * Connects PlayerFragment's view fields to views found by id under a layout root, and clears those
 * fields again on unbind. The constructor fills every field at once, and unbind can run once after
 * that.
 */
package com.alvavia.unifivideo.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.view.ZoomableTextureViewGroup;

public class PlayerFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, which is how a second unbind is detected.
   */
  private PlayerFragment target;

  public PlayerFragment_ViewBinding(PlayerFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with a message naming the field when the id is missing or the
    // view is of another type.
    target.zoomableTextureViewGroup = Utils.findRequiredViewAsType(source, R.id.custom_view_group, "field 'zoomableTextureViewGroup'", ZoomableTextureViewGroup.class);
    // Optional view: plain findViewById leaves the field null when the layout lacks this id,
    // without failing.
    target.zoomCameraOverlayCover = source.findViewById(R.id.zoom_camera_overlay_cover);
    target.bufferingProgress = Utils.findRequiredViewAsType(source, R.id.buffering_progress, "field 'bufferingProgress'", ImageView.class);
    target.videoLayout = Utils.findRequiredViewAsType(source, R.id.video_layout, "field 'videoLayout'", ViewGroup.class);
    target.portraitStaticImage = Utils.findRequiredViewAsType(source, R.id.static_thumbnail_image, "field 'portraitStaticImage'", ImageView.class);
    target.mControlLayout = Utils.findRequiredViewAsType(source, R.id.controls_and_options_layout, "field 'mControlLayout'", ViewGroup.class);
    target.mContainerLeft = Utils.findRequiredViewAsType(source, R.id.container_left, "field 'mContainerLeft'", RelativeLayout.class);
    target.mContainerRight = Utils.findRequiredViewAsType(source, R.id.container_right, "field 'mContainerRight'", RelativeLayout.class);
    target.mediaControllerLayout = Utils.findRequiredViewAsType(source, R.id.media_controller_layout, "field 'mediaControllerLayout'", ViewGroup.class);
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    PlayerFragment target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding drops its reference first, so it no longer holds the fragment.
    this.target = null;

    // Nulling every field stops the fragment from holding views after its layout is gone.
    target.zoomableTextureViewGroup = null;
    target.zoomCameraOverlayCover = null;
    target.bufferingProgress = null;
    target.videoLayout = null;
    target.portraitStaticImage = null;
    target.mControlLayout = null;
    target.mContainerLeft = null;
    target.mContainerRight = null;
    target.mediaControllerLayout = null;
    target.root = null;
  }
}
