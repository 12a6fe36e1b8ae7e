/*
 * Wires the reset button in ImageSettingsFragment's layout so that a tap calls onResetClicked with
 * the clicked view. unbind removes that listener and throws if called twice.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class ImageSettingsFragment_ViewBinding implements Unbinder {
  private ImageSettingsFragment target;

  private View resetLayoutButton;

  public ImageSettingsFragment_ViewBinding(final ImageSettingsFragment target, View source) {
    this.target = target;

    View view;
    // The button must exist in the layout or this throws. No field is stored, only the click
    // handler.
    view = Utils.findRequiredView(source, R.id.reset_layout_button, "method 'onResetClicked'");
    resetLayoutButton = view;
    // Debounced, so a rapid double tap triggers one reset.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onResetClicked(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    ImageSettingsFragment target = this.target;
    // A second unbind throws IllegalStateException because the target was already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    resetLayoutButton.setOnClickListener(null);
    resetLayoutButton = null;
  }
}
