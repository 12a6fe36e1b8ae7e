/*
 * Generated Butter Knife binder for the promotion activity: the constructor looks up every
 * required view in source and assigns it to the activity's fields, and unbind() clears them again.
 * No click listeners are attached here, so unbind() has nothing to detach, and a second unbind()
 * throws because target is already null.
 */
package com.alvavia.unifivideo.activity;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.alvavia.unifivideo.R;

public class UniFiProtectPromotionActivity_ViewBinding implements Unbinder {
  private UniFiProtectPromotionActivity target;

  public UniFiProtectPromotionActivity_ViewBinding(UniFiProtectPromotionActivity target) {
    // Uses the window's decor view, so the layout must already be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  public UniFiProtectPromotionActivity_ViewBinding(UniFiProtectPromotionActivity target,
      View source) {
    this.target = target;

    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.videoView, "field 'mVideoView'", VideoView.class);
    target.mExtrasContainer = Utils.findRequiredViewAsType(source, R.id.extrasContainer, "field 'mExtrasContainer'", ScrollView.class);
    // Assigned as a plain View with no cast, matching the field's declared type.
    target.mClose = Utils.findRequiredView(source, R.id.close, "field 'mClose'");
    target.mUpgradeNow = Utils.findRequiredViewAsType(source, R.id.upgradeNow, "field 'mUpgradeNow'", TextView.class);
    target.mUpgradeCaption = Utils.findRequiredViewAsType(source, R.id.upgradeCaption, "field 'mUpgradeCaption'", TextView.class);
    target.mUpgradeMessage = Utils.findRequiredViewAsType(source, R.id.upgradeMessage, "field 'mUpgradeMessage'", TextView.class);
    target.mButtonPlayStore = Utils.findRequiredViewAsType(source, R.id.buttonPlayStore, "field 'mButtonPlayStore'", Button.class);
    // The array order extra1, extra2, extra3 fixes the indexes the activity uses for its item
    // texts.
    target.mExtraItems = Utils.arrayOf(
        Utils.findRequiredViewAsType(source, R.id.extra1, "field 'mExtraItems'", RelativeLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.extra2, "field 'mExtraItems'", RelativeLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.extra3, "field 'mExtraItems'", RelativeLayout.class));
  }

  @Override
  public void unbind() {
    UniFiProtectPromotionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoView = null;
    target.mExtrasContainer = null;
    target.mClose = null;
    target.mUpgradeNow = null;
    target.mUpgradeCaption = null;
    target.mUpgradeMessage = null;
    target.mButtonPlayStore = null;
    target.mExtraItems = null;
  }
}
