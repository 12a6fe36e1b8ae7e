/*
 * Shows the settings screen for the connected NVR: account name and email, NVR address and name,
 * local and NVR time zones, versions, support links, and toggles for the NVR time zone and for
 * video over HTTP. Views are bound in onCreateView, filled by applyNVRDataToLayout (again on each
 * NVR_UPDATE data event) and repainted by the update methods whenever a session flag changes.
 * Tapping the account-link label locks it and then either links the NVR to the signed-in
 * single-sign-on user or, after a confirmation dialog, removes that link. The requests run on an
 * IO thread and report on the main thread, where their callbacks unlock the label.
 */
package com.alvavia.unifivideo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.JSONUtils;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.NotificationManager;
import com.trello.rxlifecycle.android.FragmentEvent;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.TimeZone;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SettingsFragment extends BaseFragment {

    public static final String LOG_TAG = SettingsFragment.class.getSimpleName();
    /**
     * Checkbox images shared by the time-zone and video-over-HTTP toggles; they are null until
     * onCreateView loads them, which happens before any update method draws them.
     */
    private Drawable mCheckedDrawable;
    private Drawable mUncheckeddrawable;

    /**
     * Injected fields are package-visible so SettingsFragment$$InjectAdapter can assign them
     * directly before it runs BaseFragment's member injection.
     */
    @Inject
    NotificationManager mNotificationManager;
    /**
     * Used by associateNvr and disassociateNvr to send the link and unlink requests.
     */
    @Inject
    NVRService mNvrService;
    @Inject
    UBNTWebRTCConnectionFactory mWebRTCConnectionFactory;

    @BindView(R.id.setting1_label) TextView useNvrTimeZoneLabel;
    @BindView(R.id.setting1_value) ImageView useNvrTimeZoneToggle;
    @BindView(R.id.setting2_label) TextView localTimeZoneLabel;
    @BindView(R.id.setting2_value) TextView localTimeZoneValue;
    @BindView(R.id.setting3_label) TextView nvrTimeZoneLabel;
    @BindView(R.id.setting3_value) TextView nvrTimeZoneValue;
    @BindView(R.id.setting4_label) TextView supportForumLabel;
    @BindView(R.id.setting4_image) ImageView supportForumImage;
    @BindView(R.id.setting5_label) TextView knowledgeBaseLabel;
    @BindView(R.id.setting5_image) ImageView knowledgeBaseImage;
    /**
     * The whole row is the click target for the video-over-HTTP toggle, and it is shown only for
     * V3_1 firmware.
     */
    @BindView(R.id.force_http_video) ViewGroup videoOverHttpLayout;
    @BindView(R.id.setting6_label) TextView videoOverHttpLabel;
    @BindView(R.id.setting6_value) ImageView videoOverHttpToggle;
    @BindView(R.id.controller_version_text) TextView controllerVersion;
    @BindView(R.id.app_version_text) TextView appVersion;
    @BindView(R.id.tos_and_privacy_policy_text) TextView tosPrivacyPolicy;
    @BindView(R.id.nvr_address) TextView nvrAddress;
    @BindView(R.id.nvr_name) TextView nvrName;
    @BindView(R.id.settings_email) TextView email;
    @BindView(R.id.settings_name_1) TextView name1;
    @BindView(R.id.settings_name_2) TextView name2;
    @BindView(R.id.bookmark_image) ImageView bookmarkImage;
    /**
     * This label both reports the account-link state and acts as its button; it is made
     * unclickable while a link or unlink is in progress.
     */
    @BindView(R.id.sso_connection_status_label) TextView ssoConnectionStatus;

    /**
     * The bundle becomes the fragment's arguments, which the framework keeps when it re-creates
     * the fragment.
     */
    public static SettingsFragment newInstance(final Bundle params) {
        final SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public BaseFragment.TAB getTab() {
        return null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflates without attaching, because the framework adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Binding must come before any access to the view fields below.
        ButterKnife.bind(this, rootView);

        // The drawables are loaded before applyNVRDataToLayout because that method ends in
        // updateTimeZoneToggle, which draws them.
        mUncheckeddrawable = getResources().getDrawable(R.drawable.control_selectunchecked);
        mCheckedDrawable = getResources().getDrawable(R.drawable.control_selectcheck);

        applyNVRDataToLayout();

        controllerVersion.setText(getString(R.string.controller_version_text, mSession.getNvr().getVersion()));
        // The literal version name and code are passed as format arguments to the string resource.
        appVersion.setText(getString(R.string.app_version_text, "1.3.6", 10306005));
        bookmarkImage.setColorFilter(getResources().getColor(R.color.orange_warning));

        // Lets the links inside the terms and privacy text respond to taps.
        tosPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        supportForumImage.setColorFilter(getResources().getColor(R.color.gray));
        knowledgeBaseImage.setColorFilter(getResources().getColor(R.color.gray));

        // Only V3_1 firmware gets the video-over-HTTP row; for any other value the row is set to
        // GONE, so it takes no space.
        if (mSession.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
            videoOverHttpLayout.setVisibility(View.VISIBLE);
        } else {
            videoOverHttpLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Otto bus subscriber: other data types are ignored, and an NVR_UPDATE repaints the account,
     * NVR and time-zone views from the session.
     */
    @Subscribe
    public void onDataEvent(final DataEvent event) {
        if (event.getDataType() == DataEvent.DATA_TYPE.NVR_UPDATE) {
            applyNVRDataToLayout();
        }
    }

    /**
     * With a signed-in SSO user, the full name, email and username come from that user and the
     * address line is blanked. Otherwise the session's own name and email are shown, the second
     * name line is hidden, and the address is the endpoint's host.
     */
    private void applyNVRDataToLayout() {
        if (mSession.getSsoUser() != null) {
            name1.setText(mSession.getSsoUser().getFirstName() + " " + mSession.getSsoUser().getLastName());
            email.setText(mSession.getSsoUser().getEmail());
            name2.setText(mSession.getSsoUser().getUsername());
            name2.setVisibility(View.VISIBLE);
            nvrAddress.setText("");
        } else {
            name1.setText(mSession.getName());
            // A null or empty email hides the email view instead of showing a blank line.
            if (!TextUtils.isEmpty(mSession.getEmail())) {
                email.setText(mSession.getEmail());
            } else {
                email.setVisibility(View.GONE);
            }
            name2.setVisibility(View.GONE);
            try {
                // Only the host is shown, since URL.getHost drops the scheme, port and path. A
                // string that cannot be parsed as a URL, such as one without a scheme, falls back
                // to the raw endpoint.
                final URL url = new URL(mSession.getEndpoint());
                nvrAddress.setText(url.getHost());
            } catch (final Exception e) {
                Timber.i(e, "Could not parse URL: " + mSession.getEndpoint());
                nvrAddress.setText(mSession.getEndpoint());
            }
        }
        nvrName.setText(mSession.getNvr().getName());

        // getDisplayName gives the long name in the default locale, so both values are shown in
        // the same form.
        final TimeZone nvrTimeZone = mSession.getNvr().getTimeZone();
        final TimeZone localTimeZone = TimeZone.getDefault();

        nvrTimeZoneValue.setText(nvrTimeZone.getDisplayName());
        localTimeZoneValue.setText(localTimeZone.getDisplayName());

        // Colours the two zone values to mark which one is in use.
        updateTimeZoneToggle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both states are refreshed on every resume, so the screen matches the current session;
        // the runnable is run directly here on the main thread.
        updateUseHttpForVideo();
        updateSsoAssociationStatus.run();
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_section4_alt);
    }

    @OnClick(R.id.setting1_value)
    public void useNvrTimeZoneToggleClicked(final View v) {
        // Flips the stored preference, then repaints from the session rather than from the local
        // value, which keeps the view and the session in step.
        final boolean useNvrTimeZone = !mSession.useNvrTimeZone();
        mSession.setUseNvrTimeZone(useNvrTimeZone);
        updateTimeZoneToggle();
    }

    @OnClick(R.id.support_forum_layout)
    public void supportForumClicked(final View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://community.vendor.example/forum"));
        startActivity(intent);
    }

    @OnClick(R.id.knowledge_base_layout)
    public void knowledgeBaseClicked(final View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://community.vendor.example/knowledge-base"));
        startActivity(intent);
    }

    /**
     * The label is shown only when the NVR supports cloud use, the user is an admin or super
     * admin, and an SSO token and user both exist; otherwise it is hidden. A non-null device id
     * means the NVR is already linked, so the label offers to disconnect; a null id offers to
     * connect. It is held as a field so the request callbacks can post it to mUIHandler.
     */
    Runnable updateSsoAssociationStatus = new Runnable() {
        @Override
        public void run() {
            if (mSession.getNvr().isCloudSupported()
                    && (mSession.isAdmin() || mSession.isSuperAdmin())
                    && mSession.getSsoAuthenticationToken() != null
                    && mSession.getSsoUser() != null) {
                ssoConnectionStatus.setVisibility(View.VISIBLE);
                if (mSession.getNvr().getDeviceId() != null) {
                    ssoConnectionStatus.setText(R.string.settings_disconnect_from_ubnt_account);
                } else {
                    ssoConnectionStatus.setText(R.string.settings_connect_to_ubnt_account);
                }
            } else {
                ssoConnectionStatus.setVisibility(View.GONE);
            }
        }
    };

    @OnClick(R.id.sso_connection_status_label)
    public void toggleCloudConnection() {
        try {
            // Locks the label first so repeated taps cannot start a second request; the request
            // callbacks, the dialog's No button or the catch block unlock it again.
            ssoConnectionStatus.setClickable(false);

            // Without both an SSO token and a user there is no identity to link to, so an alert
            // toast is posted instead.
            if (mSession.getSsoAuthenticationToken() == null || mSession.getSsoUser() == null) {
                mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
                        getString(R.string.application_error),
                        getString(R.string.error_unable_to_perform_action),
                        Toast.LENGTH_SHORT));
                return;
            }

            // A null device id means the NVR is unlinked, so it is linked at once; otherwise the
            // user is asked before unlinking.
            if (mSession.getNvr().getDeviceId() == null) {
                associateNvr();
            } else {
                confirmDisassociateNvr();
            }
        } catch (final Exception e) {
            ssoConnectionStatus.setClickable(true);
            Timber.w(e, "Could not toggle cloud NVR association. %s", e.getMessage());
        }
    }


    @OnClick(R.id.force_http_video)
    public void useVideoOverHttpToggleClicked(final View v) {
        // Uses the same flip-then-repaint pattern as the time-zone toggle.
        final boolean useHttpForVideo = !mSession.useVideoOverHttp();
        mSession.setUseVideoOverHttp(useHttpForVideo);
        updateUseHttpForVideo();
    }

    @Override
    protected void setFonts() {
        // Views not in this list, such as nvrName and videoOverHttpLabel, keep the typeface set in
        // the layout.
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR,
                useNvrTimeZoneLabel,
                localTimeZoneLabel,
                localTimeZoneValue,
                nvrTimeZoneLabel,
                nvrTimeZoneValue,
                supportForumLabel,
                knowledgeBaseLabel,
                controllerVersion,
                appVersion,
                tosPrivacyPolicy,
                nvrAddress,
                name1,
                email,
                name2,
                ssoConnectionStatus);
    }

    /**
     * Yes starts disassociateNvr, whose callbacks unlock the label; No unlocks it at once.
     */
    protected void confirmDisassociateNvr() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(getString(R.string.settings_remove_nvr_confirmation))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        disassociateNvr();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        ssoConnectionStatus.setClickable(true);
                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sends the SSO user's id as {"ssoId": id}. The request runs on an IO thread, results are
     * observed on the main thread, and bindUntilEvent(DESTROY_VIEW) unsubscribes when the view is
     * destroyed, so the callbacks do not touch unbound views. If the body cannot be built, the
     * method throws and toggleCloudConnection unlocks the label.
     */
    protected void associateNvr() throws JSONException, UnsupportedEncodingException {
        final JSONObject requestBody = new JSONObject();
        requestBody.put("ssoId", mSession.getSsoUser().getId());

        mNvrService.associateNvr(JSONUtils.convertToTypedInput(requestBody))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .compose(this.<Response>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        try {
                            final JSONObject responseBody = NetworkUtils.getResponseBodyAsJSONObject(response, true);
                            final JSONArray dataArray = responseBody.optJSONArray("data");
                            // Exactly one element is accepted: when data holds one object, its
                            // deviceId is stored on the NVR; an absent or empty array, or one with
                            // two or more elements, changes nothing and shows no success toast.
                            if (dataArray != null && dataArray.length() == 1) {
                                final JSONObject data = dataArray.getJSONObject(0);
                                // getString throws when deviceId is missing, which leads to the
                                // catch block and the association error toast.
                                final String deviceId = data.getString("deviceId");
                                final NVR nvr = mSession.getNvr();
                                nvr.setDeviceId(deviceId);
                                // The changed NVR is stored back into the session so the new
                                // device id is kept there.
                                mSession.setNvr(nvr);
                                Timber.d("Association successful.");
                                mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.HAPPY,
                                        getString(R.string.success),
                                        getString(R.string.success_nvr_associated),
                                        Toast.LENGTH_SHORT));
                            }
                            // Runs even when nothing was stored, so the label is redrawn from
                            // whatever state the session now holds.
                            mUIHandler.post(updateSsoAssociationStatus);
                        } catch (final Exception e) {
                            Timber.w(e, "Error processing NVR association response.");
                            mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
                                    getString(R.string.application_error),
                                    getString(R.string.error_unable_to_associate_nvr),
                                    Toast.LENGTH_SHORT));
                        } finally {
                            // The finally block unlocks the label both on success and on a
                            // processing failure.
                            ssoConnectionStatus.setClickable(true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        // Transport or HTTP failure: the label is unlocked and the error is
                        // reported, and the session is left unchanged.
                        ssoConnectionStatus.setClickable(true);
                        Timber.w(error, "Error toggle NVR cloud association. %s", error.getMessage());
                        mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
                                getString(R.string.application_error),
                                getString(R.string.error_unable_to_associate_nvr),
                                Toast.LENGTH_SHORT));
                    }
                });
    }

    /**
     * Removes the NVR's link to the SSO account, with the same threading and lifecycle binding as
     * associateNvr.
     */
    protected void disassociateNvr() {
        // The HTTP client takes no POST without a body: an empty JSON object is sent.
        mNvrService.disassociateNvr(new TypedByteArray("application/json", "{}".getBytes()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .compose(this.<Response>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        try {
                            // The body text is discarded; if reading it throws, the catch block
                            // reports the failure and the device id stays set.
                            NetworkUtils.getResponseBodyAsString(response, true);
                            final NVR nvr = mSession.getNvr();
                            // A null device id is what updateSsoAssociationStatus reads as
                            // unlinked.
                            nvr.setDeviceId(null);
                            mSession.setNvr(nvr);
                            Timber.d("Disassociation successful.");
                            mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.HAPPY,
                                    getString(R.string.success),
                                    getString(R.string.success_nvr_removed),
                                    Toast.LENGTH_SHORT));
                            mUIHandler.post(updateSsoAssociationStatus);
                        } catch (final Exception e) {
                            Timber.w(e, "Error processing NVR disassociate response.");
                            mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
                                    getString(R.string.application_error),
                                    getString(R.string.error_unable_to_remove_nvr),
                                    Toast.LENGTH_SHORT));
                        } finally {
                            ssoConnectionStatus.setClickable(true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        ssoConnectionStatus.setClickable(true);
                        Timber.w(error, "Error toggle NVR cloud disassociate. %s", error.getMessage());
                        mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
                                getString(R.string.application_error),
                                getString(R.string.error_unable_to_remove_nvr),
                                Toast.LENGTH_SHORT));
                    }
                });
    }

    /**
     * The zone in use is drawn white and the other gray: when useNvrTimeZone is true the checkbox
     * is checked, the NVR value is white and the local value is gray.
     */
    protected void updateTimeZoneToggle() {
        final int grayColor = getResources().getColor(R.color.gray);
        final int whiteColor = getResources().getColor(R.color.white);
        useNvrTimeZoneToggle.setImageDrawable(mSession.useNvrTimeZone() ? mCheckedDrawable : mUncheckeddrawable);
        nvrTimeZoneValue.setTextColor(mSession.useNvrTimeZone() ? whiteColor : grayColor);
        localTimeZoneValue.setTextColor(mSession.useNvrTimeZone() ? grayColor : whiteColor);
    }

    /**
     * Only the checkbox follows the flag; the row's visibility is set once in onCreateView.
     */
    protected void updateUseHttpForVideo() {
        videoOverHttpToggle.setImageDrawable(mSession.useVideoOverHttp() ? mCheckedDrawable : mUncheckeddrawable);
    }
}
