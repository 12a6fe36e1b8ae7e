/*
 * Connects SettingsFragment to its inflated layout. The constructor looks up each required view by
 * id, checks its type, stores it in the fragment's field and installs debounced click listeners
 * that call the fragment's handlers. Five clickable views are also kept here so unbind can remove
 * their listeners, including two layouts the fragment has no field for. unbind is the counterpart,
 * meant to be called once when the view goes away: it clears the fragment's view fields and the
 * listeners, and a second call throws.
 */
package com.alvavia.unifivideo.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; it is set to null by unbind, which is how a repeated unbind is
   * detected.
   */
  private SettingsFragment target;

  /**
   * Views that carry click listeners, kept so unbind can detach them; the forum and knowledge-base
   * layouts are held only here.
   */
  private View useNvrTimeZoneToggleView;
  private View videoOverHttpLayoutView;
  private View ssoConnectionStatusView;
  private View supportForumLayoutView;
  private View knowledgeBaseLayoutView;

  /**
   * Must run on the main thread because it touches views.
   */
  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an error naming the quoted field if the id is missing from
    // the layout or the view has a different type.
    target.useNvrTimeZoneLabel = Utils.findRequiredViewAsType(source, R.id.setting1_label, "field 'useNvrTimeZoneLabel'", TextView.class);
    View view;
    // A view that is both a field and a click target is looked up once, cast for the field and
    // reused for the listener; the description names both so the error message is clear.
    view = Utils.findRequiredView(source, R.id.setting1_value, "field 'useNvrTimeZoneToggle' and method 'useNvrTimeZoneToggleClicked'");
    target.useNvrTimeZoneToggle = Utils.castView(view, R.id.setting1_value, "field 'useNvrTimeZoneToggle'", ImageView.class);
    useNvrTimeZoneToggleView = view;
    // DebouncingOnClickListener drops clicks that arrive before the previous one has been handled,
    // so a double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.useNvrTimeZoneToggleClicked(v);
      }
    });
    target.localTimeZoneLabel = Utils.findRequiredViewAsType(source, R.id.setting2_label, "field 'localTimeZoneLabel'", TextView.class);
    target.localTimeZoneValue = Utils.findRequiredViewAsType(source, R.id.setting2_value, "field 'localTimeZoneValue'", TextView.class);
    target.nvrTimeZoneLabel = Utils.findRequiredViewAsType(source, R.id.setting3_label, "field 'nvrTimeZoneLabel'", TextView.class);
    target.nvrTimeZoneValue = Utils.findRequiredViewAsType(source, R.id.setting3_value, "field 'nvrTimeZoneValue'", TextView.class);
    target.supportForumLabel = Utils.findRequiredViewAsType(source, R.id.setting4_label, "field 'supportForumLabel'", TextView.class);
    target.supportForumImage = Utils.findRequiredViewAsType(source, R.id.setting4_image, "field 'supportForumImage'", ImageView.class);
    target.knowledgeBaseLabel = Utils.findRequiredViewAsType(source, R.id.setting5_label, "field 'knowledgeBaseLabel'", TextView.class);
    target.knowledgeBaseImage = Utils.findRequiredViewAsType(source, R.id.setting5_image, "field 'knowledgeBaseImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.force_http_video, "field 'videoOverHttpLayout' and method 'useVideoOverHttpToggleClicked'");
    target.videoOverHttpLayout = Utils.castView(view, R.id.force_http_video, "field 'videoOverHttpLayout'", ViewGroup.class);
    videoOverHttpLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.useVideoOverHttpToggleClicked(v);
      }
    });
    target.videoOverHttpLabel = Utils.findRequiredViewAsType(source, R.id.setting6_label, "field 'videoOverHttpLabel'", TextView.class);
    target.videoOverHttpToggle = Utils.findRequiredViewAsType(source, R.id.setting6_value, "field 'videoOverHttpToggle'", ImageView.class);
    target.controllerVersion = Utils.findRequiredViewAsType(source, R.id.controller_version_text, "field 'controllerVersion'", TextView.class);
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.app_version_text, "field 'appVersion'", TextView.class);
    target.tosPrivacyPolicy = Utils.findRequiredViewAsType(source, R.id.tos_and_privacy_policy_text, "field 'tosPrivacyPolicy'", TextView.class);
    target.nvrAddress = Utils.findRequiredViewAsType(source, R.id.nvr_address, "field 'nvrAddress'", TextView.class);
    target.nvrName = Utils.findRequiredViewAsType(source, R.id.nvr_name, "field 'nvrName'", TextView.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.settings_email, "field 'email'", TextView.class);
    target.name1 = Utils.findRequiredViewAsType(source, R.id.settings_name_1, "field 'name1'", TextView.class);
    target.name2 = Utils.findRequiredViewAsType(source, R.id.settings_name_2, "field 'name2'", TextView.class);
    target.bookmarkImage = Utils.findRequiredViewAsType(source, R.id.bookmark_image, "field 'bookmarkImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.sso_connection_status_label, "field 'ssoConnectionStatus' and method 'toggleCloudConnection'");
    target.ssoConnectionStatus = Utils.castView(view, R.id.sso_connection_status_label, "field 'ssoConnectionStatus'", TextView.class);
    ssoConnectionStatusView = view;
    // The fragment's handler takes no View, so the clicked view is not passed on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleCloudConnection();
      }
    });
    // Click-only views: no fragment field is set, only the listener and the stored reference.
    view = Utils.findRequiredView(source, R.id.support_forum_layout, "method 'supportForumClicked'");
    supportForumLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.supportForumClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.knowledge_base_layout, "method 'knowledgeBaseClicked'");
    knowledgeBaseLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.knowledgeBaseClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // target is set to null below, so a second call reaches this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Cleared before the fields, so the binding keeps no reference to the fragment afterwards.
    this.target = null;

    target.useNvrTimeZoneLabel = null;
    target.useNvrTimeZoneToggle = null;
    target.localTimeZoneLabel = null;
    target.localTimeZoneValue = null;
    target.nvrTimeZoneLabel = null;
    target.nvrTimeZoneValue = null;
    target.supportForumLabel = null;
    target.supportForumImage = null;
    target.knowledgeBaseLabel = null;
    target.knowledgeBaseImage = null;
    target.videoOverHttpLayout = null;
    target.videoOverHttpLabel = null;
    target.videoOverHttpToggle = null;
    target.controllerVersion = null;
    target.appVersion = null;
    target.tosPrivacyPolicy = null;
    target.nvrAddress = null;
    target.nvrName = null;
    target.email = null;
    target.name1 = null;
    target.name2 = null;
    target.bookmarkImage = null;
    target.ssoConnectionStatus = null;

    // Removing the listeners means views that outlive this binding no longer reach the fragment
    // through the anonymous listener classes.
    useNvrTimeZoneToggleView.setOnClickListener(null);
    useNvrTimeZoneToggleView = null;
    videoOverHttpLayoutView.setOnClickListener(null);
    videoOverHttpLayoutView = null;
    ssoConnectionStatusView.setOnClickListener(null);
    ssoConnectionStatusView = null;
    supportForumLayoutView.setOnClickListener(null);
    supportForumLayoutView = null;
    knowledgeBaseLayoutView.setOnClickListener(null);
    knowledgeBaseLayoutView = null;
  }
}
