/*
 * Wires the setup fragment's view fields to the views in its inflated layout, in the form
 * ButterKnife generates, and routes two clicks to fragment methods. The constructor looks up each
 * view by id and assigns it straight into the target's fields. The two clickable views are also
 * kept here so that unbind can later detach their listeners. unbind nulls every field and listener
 * and may run only once, because it clears the target reference first.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SetupBtleDeviceFragment_ViewBinding implements Unbinder {
    /**
     * Held so unbind can reach the fragment's fields; once unbind has set it to null, any further
     * unbind call fails.
     */
    private SetupBtleDeviceFragment target;

    /**
     * The raw view that carries the hideWifiDialog click listener, kept so unbind can remove that
     * listener.
     */
    private View mWifiDialogNegativeButtonView;
    /**
     * The send-configuration view has no fragment field, only a click handler, so this reference
     * is the only way to detach its listener.
     */
    private View mSendCameraConfigurationView;

    public SetupBtleDeviceFragment_ViewBinding(final SetupBtleDeviceFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is not in the layout or the view is not of the
        // given class; the quoted text names the field in that error.
        target.mRecycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'mRecycler'", RecyclerView.class);
        target.mStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatus'", LinearLayout.class);
        target.mStatusText = Utils.findRequiredViewAsType(source, R.id.status_text, "field 'mStatusText'", TextView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
        target.mSuccess = Utils.findRequiredViewAsType(source, R.id.success, "field 'mSuccess'", ImageView.class);
        target.mError = Utils.findRequiredViewAsType(source, R.id.error, "field 'mError'", LinearLayout.class);
        target.mErrorText = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'mErrorText'", TextView.class);
        target.mErrorIcon = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'mErrorIcon'", ImageView.class);
        target.mErrorButton = Utils.findRequiredViewAsType(source, R.id.error_button, "field 'mErrorButton'", TextView.class);
        // Looked up as a plain View with no cast, so any view class works for this id.
        target.mCameraNameForm = Utils.findRequiredView(source, R.id.camera_name_form, "field 'mCameraNameForm'");
        target.mCameraName = Utils.findRequiredViewAsType(source, R.id.camera_name_input, "field 'mCameraName'", EditText.class);
        target.mCameraNameLabel = Utils.findRequiredViewAsType(source, R.id.camera_name_label, "field 'mCameraNameLabel'", TextView.class);
        target.mCameraUsername = Utils.findRequiredViewAsType(source, R.id.camera_username_input, "field 'mCameraUsername'", EditText.class);
        target.mCameraUsernameLabel = Utils.findRequiredViewAsType(source, R.id.camera_username_label, "field 'mCameraUsernameLabel'", TextView.class);
        target.mCameraPassword = Utils.findRequiredViewAsType(source, R.id.camera_password_input, "field 'mCameraPassword'", EditText.class);
        target.mCameraPasswordLabel = Utils.findRequiredViewAsType(source, R.id.camera_password_label, "field 'mCameraPasswordLabel'", TextView.class);
        target.mWifiDialog = Utils.findRequiredViewAsType(source, R.id.wifi_dialog, "field 'mWifiDialog'", FrameLayout.class);
        target.mWifiDialogTitle = Utils.findRequiredViewAsType(source, R.id.wifi_dialog_title, "field 'mWifiDialogTitle'", TextView.class);
        target.mWifiSSID = Utils.findRequiredViewAsType(source, R.id.wifi_ssid, "field 'mWifiSSID'", EditText.class);
        target.mWifiPassword = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'mWifiPassword'", EditText.class);
        // One lookup serves both the field and the click handler, which is why the error text
        // names both.
        view = Utils.findRequiredView(source, R.id.wifi_dialog_negative_button, "field 'mWifiDialogNegativeButton' and method 'hideWifiDialog'");
        target.mWifiDialogNegativeButton = Utils.castView(view, R.id.wifi_dialog_negative_button, "field 'mWifiDialogNegativeButton'", TextView.class);
        mWifiDialogNegativeButtonView = view;
        // ButterKnife's debouncing listener drops a click that arrives right after another
        // debounced click, so a double tap does not call hideWifiDialog twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.hideWifiDialog(p0);
            }
        });
        target.mWifiDialogPositiveButton = Utils.findRequiredViewAsType(source, R.id.wifi_dialog_positive_button, "field 'mWifiDialogPositiveButton'", TextView.class);
        target.mWifiErrorText = Utils.findRequiredViewAsType(source, R.id.wifi_error_text, "field 'mWifiErrorText'", TextView.class);
        // Only a click handler is bound here; the fragment keeps no field for this view.
        view = Utils.findRequiredView(source, R.id.send_camera_configuration, "method 'sendUsername'");
        mSendCameraConfigurationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.sendUsername(p0);
            }
        });
    }

    @Override
    public void unbind() {
        SetupBtleDeviceFragment target = this.target;
        // The target is read and cleared before anything else, so a second unbind call throws
        // rather than clearing fields a second time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
            this.target = null;

        target.mRecycler = null;
        target.mStatus = null;
        target.mStatusText = null;
        target.mProgressBar = null;
        target.mSuccess = null;
        target.mError = null;
        target.mErrorText = null;
        target.mErrorIcon = null;
        target.mErrorButton = null;
        target.mCameraNameForm = null;
        target.mCameraName = null;
        target.mCameraNameLabel = null;
        target.mCameraUsername = null;
        target.mCameraUsernameLabel = null;
        target.mCameraPassword = null;
        target.mCameraPasswordLabel = null;
        target.mWifiDialog = null;
        target.mWifiDialogTitle = null;
        target.mWifiSSID = null;
        target.mWifiPassword = null;
        target.mWifiDialogNegativeButton = null;
        target.mWifiDialogPositiveButton = null;
        target.mWifiErrorText = null;

        // Removing the listeners drops the anonymous classes that still hold the fragment through
        // the captured target.
        mWifiDialogNegativeButtonView.setOnClickListener(null);
        mWifiDialogNegativeButtonView = null;
        mSendCameraConfigurationView.setOnClickListener(null);
        mSendCameraConfigurationView = null;
    }
}
