/*
 * Shows one camera's live stream beside a panel of its status and settings, with Wi-Fi metrics for
 * the UVC Micro model, and adds two-way talkback audio. playCamera calls preparePlayer, which
 * replaces the player and refreshes the panel through initUI and updateCameraMetadata. It then
 * opens a talkback channel: a WebRTC data channel on cloud sessions, a websocket otherwise. Camera
 * changes arrive through Otto bus events and fragment results, and swipes step through connected
 * cameras in the database cursor. Surface sizes recorded for each layout decide when the magic
 * zoom button shows and when swipes are blocked. Talkback audio is recorded by SoundCard,
 * AAC-encoded in SoundCardHandler and sent as ADTS frames.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.BuildConfig;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.UnifiVideoApplication;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.dialog.CameraSettingsFragment;
import com.alvavia.unifivideo.dialog.MagicZoomDialogFragment;
import com.alvavia.unifivideo.dialog.RecordModeFragment;
import com.alvavia.unifivideo.dialog.RecordResolutionFragment;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.entity.RecordingFilter;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.PlayerFragment;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.net.thread.NVRVideoWebsocketThread;
import com.alvavia.unifivideo.otto.event.ActionBarEvent;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.DismissDialogFragmentEvent;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;
import com.alvavia.unifivideo.otto.event.ShowDialogFragmentEvent;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.otto.event.ToolbarEvent;
import com.alvavia.unifivideo.player.UnifiEmsPlayer;
import com.alvavia.unifivideo.player.UnifiPlayer;
import com.alvavia.unifivideo.player.exoplayer.UnifiExoPlayer;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.FragmentResultManager;
import com.alvavia.unifivideo.util.JSONUtils;
import com.alvavia.unifivideo.util.JsonResponseHandler;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.OnSwipeTouchListener;
import com.alvavia.unifivideo.util.audio.AacEncoder;
import com.alvavia.unifivideo.util.audio.AudioChannelUtil;
import com.alvavia.unifivideo.util.audio.ISoundCardHandler;
import com.alvavia.unifivideo.util.audio.SoundCard;
import com.alvavia.unifivideo.util.nvr.NVRManager;
import com.alvavia.unifivideo.view.UniFiMediaController;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import retrofit.client.Header;
import retrofit.client.Response;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Fields such as mCamera, mNvr, mSession, player, mSurface, mCursor, currentPlayedIndex and
 * zoomableTextureViewGroup are not declared here and come from the superclass chain.
 */
public class ViewCameraFragment extends PlayerFragment {
  /**
   * Wraps each encoded AAC frame in an ADTS header before it is sent over the talkback channel.
   */
  protected AudioChannelUtil mAudioChannelUtil = new AudioChannelUtil();
  /**
   * WebRTC data channel used for talkback on cloud connections; closeTalkback closes it and sets
   * it to null.
   */
  protected DataChannel mTalkbackChannel;
  /**
   * The channelUri returned by the talkback API. It is the data channel label on cloud sessions
   * and the websocket target otherwise.
   */
  protected String mTalkbackChannelName;
  /**
   * Websocket that carries talkback audio when the session is not a cloud connection.
   */
  protected NVRVideoWebsocketThread mEmsWebsocket;

  /**
   * Refreshes every side-panel view from mCamera's JSON and state. It is posted to mUIHandler
   * after camera updates and run directly from initUI. The outer catch logs any failure, so a
   * missing key or view leaves the panel only partly updated instead of throwing on the UI thread.
   */
  protected Runnable updateCameraMetadata = new Runnable() {
    public void run() {
      try {
        try {
          // A missing firmwareVersion key throws JSONException, and the firmware text is cleared.
          mCameraFirmware.setText(mCamera.getJson().get("firmwareVersion").toString());
        } catch (JSONException e) {
          mCameraFirmware.setText("");
        }

        // CONNECTED shows both the settings and the media controller. DISCONNECTED keeps the
        // settings but hides the controller. FIRMWARE_OUTDATED and MANAGEMENT_CONFLICT hide both.
        // Any other state shows its raw string, with the settings visible.
        switch (mCamera.getState()) {
          case "CONNECTED":
            cameraStatusImage.setImageResource(R.drawable.icon_circle_green);
            settingsLayout.setVisibility(View.VISIBLE);
            mediaControllerLayout.setVisibility(View.VISIBLE);
            mCameraStatus.setText(getString(R.string.CONNECTED_TEXT));
            break;
          case "DISCONNECTED":
            cameraStatusImage.setImageResource(R.drawable.icon_circle_red);
            settingsLayout.setVisibility(View.VISIBLE);
            mediaControllerLayout.setVisibility(View.GONE);
            mCameraStatus.setText(getString(R.string.DISCONNECTED_TEXT));
            break;
          case "FIRMWARE_OUTDATED":
            cameraStatusImage.setImageResource(R.drawable.icon_circle_orange);
            settingsLayout.setVisibility(View.GONE);
            mCameraStatus.setText(getString(R.string.FIRMWARE_OUTDATED_TEXT));
            mediaControllerLayout.setVisibility(View.GONE);
            break;
          case "MANAGEMENT_CONFLICT":
            cameraStatusImage.setImageResource(R.drawable.icon_circle_orange);
            settingsLayout.setVisibility(View.GONE);
            mCameraStatus.setText(getString(R.string.MANAGEMENT_CONFLICT_TEXT));
            mediaControllerLayout.setVisibility(View.GONE);
            break;
          default:
            cameraStatusImage.setImageResource(R.drawable.icon_circle_orange);
            settingsLayout.setVisibility(View.VISIBLE);
            mCameraStatus.setText(mCamera.getState());
            mediaControllerLayout.setVisibility(View.GONE);
            break;
        }
        mCameraName.setText(mCamera.getName());
        mCameraIpAddress.setText(mCamera.getHost());
        String channel = "";
        try {
          JSONObject recordingSettings = mCamera.getJson().getJSONObject("recordingSettings");
          // optString falls back to an empty string, which the switch below shows as high
          // resolution, the same as channel "0".
          channel = recordingSettings.optString("channel", "");
        } catch (JSONException e) {
          Timber.w(e, "Could not get channel setting. %s", e.getMessage());
        }
        // Channel 0 maps to high, 1 to medium and 2 to low. Anything else, including the empty
        // fallback, reads as high.
        switch (channel) {
          case "0":
            mRecordResolution.setText(getString(R.string.HIGH_RESOLUTION_TEXT));
            break;
          case "1":
            mRecordResolution.setText(getString(R.string.MEDIUM_RESOLUTION_TEXT));
            break;
          case "2":
            mRecordResolution.setText(getString(R.string.LOW_RESOLUTION_TEXT));
            break;
          default:
            mRecordResolution.setText(getString(R.string.HIGH_RESOLUTION_TEXT));
            break;
        }

        // The flags start false, so a parse error leads to the off label unless a schedule uuid
        // was read before the error.
        String scheduleUuid = null;
        Boolean fullTimeRecordEnabled = false;
        Boolean motionRecordEnabled = false;
        try {
          scheduleUuid = JSONUtils.getJSONString(mCamera.getJson(), "scheduleUuid");
          JSONObject recordingSettings = JSONUtils.getJSONObject(mCamera.getJson(), "recordingSettings", new JSONObject());
          fullTimeRecordEnabled = JSONUtils.getBoolean(recordingSettings, "fullTimeRecordEnabled");
          motionRecordEnabled = JSONUtils.getBoolean(recordingSettings, "motionRecordEnabled");
        } catch (JSONException e) {
          Timber.e("parse error", e);
        }
        // Any schedule wins over full-time recording, which wins over motion. For example, with
        // fullTimeRecordEnabled and motionRecordEnabled both true and no schedule, the always
        // label is shown.
        if (scheduleUuid != null) {
          mRecordMode.setText(getString(R.string.record_mode_on_schedule));
        } else if (fullTimeRecordEnabled) {
          mRecordMode.setText(getString(R.string.record_mode_always));
        } else if (motionRecordEnabled) {
          mRecordMode.setText(getString(R.string.record_mode_on_motion));
        } else {
          mRecordMode.setText(getString(R.string.record_mode_off));
        }

        // Only the exact model string UVC Micro shows the Wi-Fi block, so UVC G3 Micro takes the
        // else branch.
        if (mCamera.getModel().equals("UVC Micro")) {
          // show metric reporting
          mMicroMetadataLayout.setVisibility(View.VISIBLE);
          try {
            JSONObject networkStatus = mCamera.getJson().optJSONObject("networkStatus");
            // These defaults are shown when networkStatus is absent: the perfect icon, channel 0,
            // a blank band, and zero signal and speed.
            int wifiQuality = R.drawable.icon_wifi_perfect;
            int channelNumber = 0;
            String ghzFreq = "";
            int signal = 0;
            int speed = 0;
            if (networkStatus != null) {
              int quality = networkStatus.optInt("quality", 0);
              int freq = networkStatus.optInt("frequency", 0);
              channelNumber = networkStatus.optInt("wifiChannel", 0);
              // Known bands are named directly: 2412 gives 2.4 and 5000 gives 5. Any other value
              // is converted from MHz to GHz at one decimal. 5745 becomes 5745.0, and dividing by
              // 1000 at scale 1 with half-up rounding gives 5.7. 3000 becomes 3 once trailing
              // zeros are stripped.
              if (freq >= 4800 && freq <= 5200) {
                ghzFreq = "5";
              }
              else if (freq >= 2200 && freq <= 2600) {
                ghzFreq = "2.4";
              }
              else {
                BigDecimal bd = new BigDecimal(freq);
                bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                bd = bd.divide(BigDecimal.valueOf(1000), BigDecimal.ROUND_HALF_UP);
                ghzFreq = bd.stripTrailingZeros().toString();
              }

              signal = networkStatus.optInt("signalLevel", 0);
              // linkSpeedMbps is read when the key is present, otherwise speed; both default to 0.
              if (networkStatus.has("linkSpeedMbps")) {
                speed = networkStatus.optInt("linkSpeedMbps", 0);
              }
              else {
                speed = networkStatus.optInt("speed", 0);
              }

              // pick an icon to display
              if (quality == 0) {
                // Thresholds: 0 is off, values below 10 (negatives included) are low, 10 to 27
                // medium, 28 to 44 good. 45 or more keeps the perfect default.
                wifiQuality = R.drawable.icon_wifi_off;
              }
              else if (quality < 10) {
                wifiQuality = R.drawable.icon_wifi_low;
              } else if (quality < 28) {
                wifiQuality = R.drawable.icon_wifi_medium;
              } else if (quality < 45) {
                wifiQuality = R.drawable.icon_wifi_good;
              }
            }

            mLinkState.setText(getString(R.string.wifi_quality_dB, signal));
            mLinkStateImage.setImageResource(wifiQuality);
            mSpeed.setText(getString(R.string.wifi_quality_Mbps, speed));
            mFrequency.setText(getString(R.string.wifi_quality_GHz, ghzFreq));
            mWifiChannel.setText(Integer.toString(channelNumber));
            // A zero channel, which is also the value when networkStatus or wifiChannel is
            // missing, hides the channel and its label while keeping their space.
            if (channelNumber != 0) {
              mWifiChannel.setVisibility(View.VISIBLE);
              mWifiChannelLabel.setVisibility(View.VISIBLE);
            }
            else {
              mWifiChannel.setVisibility(View.INVISIBLE);
              mWifiChannelLabel.setVisibility(View.INVISIBLE);
            }
          }
          catch (Exception e) {
            Timber.e(e, null);
          }
        }
        else {
          // Other models hide the whole metrics block and the channel views.
          mMicroMetadataLayout.setVisibility(View.GONE);
          mWifiChannel.setVisibility(View.INVISIBLE);
          mWifiChannelLabel.setVisibility(View.INVISIBLE);
        }

        // The session's permission to modify this camera decides whether the settings, record mode
        // and resolution rows take clicks, and whether their icons look active.
        boolean canModifyCamera = mSession.canModifyCamera(mCamera.getUuid());

        settingLayout.setClickable(canModifyCamera);
        recordModeLayout.setClickable(canModifyCamera);
        resolutionLayout.setClickable(canModifyCamera);

        mCameraSettingsImage.setColorFilter(ViewCameraFragment.this.getResources().getColor(
                canModifyCamera ? R.color.light_blue : R.color.gray));
        mRecordResolutionImage.setVisibility(canModifyCamera ? View.VISIBLE : View.INVISIBLE);
        // A scheduled record mode hides the record-mode arrow regardless of permission. This
        // matches onRecordModeClicked, which opens no dialog in that mode.
        if (mRecordMode.getText().equals(getString(R.string.record_mode_on_schedule))) {
          mRecordModeImage.setVisibility(View.INVISIBLE);
        } else {
          mRecordModeImage.setVisibility(canModifyCamera ? View.VISIBLE : View.INVISIBLE);
        }

        // Rerun here because the refreshed camera's model and ispSettings feed the magic zoom
        // decision.
        updateMagicZoom();
      } catch (Exception e) {
        Timber.w(e, "Error updating mCamera meta information.");
      }
    }
  };
  /**
   * Unzoomed surface sizes, one pair per layout case. surfaceCreated overwrites the orientation
   * pair, and surfaceChanged fills a pair only while it is still zero. isSurfaceZoomedLarger
   * compares the current size against them.
   */
  protected int unscaledSurfaceWidthLandscape;
  protected int unscaledSurfaceHeightLandscape;
  protected int unscaledSurfaceWidthPortrait;
  protected int unscaledSurfaceHeightPortrait;
  protected int unscaledSurfaceWidthLandscapeTabletRight;
  protected int unscaledSurfaceHeightLandscapeTabletRight;
  /**
   * The latest size passed to surfaceChanged.
   */
  protected int currentSurfaceWidth;
  protected int currentSurfaceHeight;
  /**
   * Views bound from fragment_view_camera. onCreateView, onResume and addListeners test some of
   * them for null before use.
   */
  @BindView(R.id.talkback_audio_source_spinner) Spinner mAudioSourceSpinner;
  @BindView(R.id.talkback_audio_source) LinearLayout mAudioSourceLayout;
  @BindView(R.id.right_pane_mask) ViewGroup mRightPaneMask;
  @BindView(R.id.speaker_volume_spinner) Spinner mCameraVolumeSpinner;
  @BindView(R.id.speaker_volume) LinearLayout mCameraVolumeLayout;
  @BindView(R.id.img_camera_status) ImageView cameraStatusImage;
  @BindView(R.id.tv_camera_name) TextView mCameraName;
  @BindView(R.id.tv_camera_status) TextView mCameraStatus;
  @BindView(R.id.tv_camera_status_label) TextView mCameraStatusLabel;
  @BindView(R.id.tv_camera_firmware) TextView mCameraFirmware;
  @BindView(R.id.tv_camera_firmware_label) TextView mCameraFirmwareLabel;
  @BindView(R.id.img_setting_camera) ImageView cameraImage;
  @BindView(R.id.txt_record_mode) TextView mRecordMode;
  @BindView(R.id.txt_record_resolution) TextView mRecordResolution;
  @BindView(R.id.img_record_mode) ImageView mRecordModeImage;
  @BindView(R.id.img_record_resolution) ImageView mRecordResolutionImage;
  @BindView(R.id.txt_ip_address) TextView mCameraIpAddress;
  @BindView(R.id.txt_ip_address_label) TextView mCameraIpAddressLabel;
  @BindView(R.id.txt_setting_camera) LinearLayout settingLayout;
  @BindView(R.id.img_setting_camera) ImageView mCameraSettingsImage;
  @BindView(R.id.txt_record_mode_label) TextView mRecordModeLabel;
  @BindView(R.id.record_resolution_layout) LinearLayout resolutionLayout;
  @BindView(R.id.record_mode_layout) LinearLayout recordModeLayout;
  @BindView(R.id.microMetadataLayout) ViewGroup mMicroMetadataLayout;
  @BindView(R.id.txt_link_state) TextView mLinkState;
  @BindView(R.id.img_link_state) ImageView mLinkStateImage;
  @BindView(R.id.txt_frequency) TextView mFrequency;
  @BindView(R.id.txt_frequency_label) TextView mFrequencyLabel;
  @BindView(R.id.txt_wifi_channel) TextView mWifiChannel;
  @BindView(R.id.txt_wifi_channel_label) TextView mWifiChannelLabel;
  @BindView(R.id.txt_speed) TextView mSpeed;
  @BindView(R.id.txt_speed_label) TextView mSpeedLabel;
  @BindView(R.id.txt_image_second_record_resolution_label) TextView mRecordResolutionLabel;
  @BindView(R.id.txt_link_state_label) TextView mLinkStateLabel;
  @BindView(R.id.settings) LinearLayout settingsLayout;
  @BindView(R.id.scroll_left_setting) ScrollView cameraScollSettingLayout;


  /**
   * Filled through the Dagger binding's injectMembers.
   */
  @Inject CameraManager mCameraManager;
  @Inject NVRManager mNVRManager;
  @Inject NVRService mNvrService;
  /**
   * Passed to JsonResponseHandler for the WebRTC talkback API response.
   */
  @Inject @Named("SHOULD_DECOMPRESS_RESPONSE") boolean mShouldDecompress;

  /**
   * AAC bit rate in bits per second, used with one channel at SoundCard's sample rate.
   */
  private static final int ENCODER_BITRATE = 64000;
  /**
   * Every buffer handed to SoundCardHandler must be a multiple of this many bytes.
   */
  private static final int FRAME_SIZE = 512;
  protected AacEncoder mEncoder;
  protected SoundCard mSoundCard;

  /**
   * True between a successful startTalkback and stopTalkback. onSaveInstanceState stores it, and
   * SoundCardHandler checks it before each send.
   */
  private boolean mIsTalkbackOn;
  /**
   * Set when starting talkback muted the stream's audio, so stopping talkback turns the audio back
   * on.
   */
  private boolean mNeedsAudioPlayback;
  /**
   * Read back from the saved state in onCreate.
   */
  private boolean mResumeWithTalkback;
  /**
   * The MediaRecorder source used by the next SoundCard. It starts as VOICE_COMMUNICATION,
   * matching spinner position 4.
   */
  private int mAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

  /**
   * Labels for the audio source spinner, in the order its position switch maps them.
   */
  private static final String CAMCORDER = "CAMCORDER";
  private static final String MIC = "MIC";
  private static final String DEFAULT = "DEFAULT";
  private static final String VOICE_RECOGNITION = "VOICE_RECOGNITION";
  private static final String VOICE_COMMUNICATION = "VOICE_COMMUNICATION";
  private static final String START_TALKBACK_ON_RESUME = "START_TALKBACK_ON_RESUME";

  @Override
  protected int getContentViewResourceId() {
    return R.layout.fragment_view_camera;
  }

  /**
   * The arguments are read in onCreate for CAMERA_ID and CAMERA_UUID.
   */
  public static BaseFragment newInstance(Bundle args) {
    BaseFragment fragment = new ViewCameraFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Makes the host activity's volume keys adjust the music stream.
    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Saved state takes priority over arguments. After recreation the camera is looked up by id
    // alone, and the talkback flag saved in onSaveInstanceState is read back.
    if (savedInstanceState != null) {
      String cameraId = savedInstanceState.getString("CAMERA_ID");
      mCamera = mCameraManager.getCamera(cameraId);
      mResumeWithTalkback = savedInstanceState.getBoolean(START_TALKBACK_ON_RESUME, false);
    } else if (getArguments() != null) {
      // On first creation the camera is looked up by both id and uuid. Without either bundle,
      // mCamera is left untouched.
      String cameraId = getArguments().getString("CAMERA_ID");
      String cameraUuid = getArguments().getString("CAMERA_UUID");
      mCamera = mCameraManager.getCamera(cameraId, cameraUuid);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // remove any fragment left in the left container
    Fragment leftFragment = getChildFragmentManager().findFragmentById(R.id.container_left);
    if(leftFragment != null) {
      FragmentTransaction tx = getChildFragmentManager().beginTransaction();
      tx.remove(leftFragment);
      tx.commit();
      // Applies the removal immediately, before super.onCreateView inflates the layout.
      getChildFragmentManager().executePendingTransactions();
    }

    View v = super.onCreateView(inflater, container, savedInstanceState);
    // A null view from the superclass means nothing was inflated, so the listeners and spinners
    // are skipped.
    if (v == null) {
      return null;
    }

    addListeners();

    // Volume choices run from 100 down to 0 in steps of 10, so position i holds 100 - 10*i.
    // volumeChanged searches these values, and volumeSpinnerListener divides them by 100.
    String[] list = {"100", "90", "80", "70", "60", "50", "40", "30", "20", "10", "0"};
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    // exit if the views have not been bound
    if (mCameraVolumeLayout == null) {
      return null;
    }

    mCameraVolumeSpinner.setAdapter(adapter);
    mCameraVolumeSpinner.setOnItemSelectedListener(volumeSpinnerListener);

    String[] sourceList = {DEFAULT, MIC, CAMCORDER, VOICE_RECOGNITION, VOICE_COMMUNICATION};
    ArrayAdapter<String> audioSourceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, sourceList);
    audioSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mAudioSourceSpinner.setAdapter(audioSourceAdapter);
    // Position 4 is VOICE_COMMUNICATION, matching the initial mAudioSource.
    mAudioSourceSpinner.setSelection(4);
    mAudioSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions follow the sourceList order, and an out-of-range index falls back to DEFAULT.
        // The choice takes effect when startAudioRecording next builds a SoundCard.
        switch (i) {
          case 0:
            mAudioSource = MediaRecorder.AudioSource.DEFAULT;
            break;
          case 1:
            mAudioSource = MediaRecorder.AudioSource.MIC;
            break;
          case 2:
            mAudioSource = MediaRecorder.AudioSource.CAMCORDER;
            break;
          case 3:
            mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            break;
          case 4:
            mAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            break;
          default:
            mAudioSource = MediaRecorder.AudioSource.DEFAULT;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();


    // do not inflate the camera data if settingsLayout and mCameraSettingsImage is null
    // which means this fragment is in the mean of destroying
    if (settingsLayout != null && mCameraSettingsImage != null) {

      // Results are looked up under this class's simple name, the value passed as
      // FRAGMENT_FOR_RESULT to the record mode, resolution and magic zoom dialogs. A returned
      // CAMERA replaces mCamera, and the panel is refreshed on the UI handler.
      if (getActivity() instanceof FragmentResultManager) {
        FragmentResultManager frm = (FragmentResultManager) getActivity();
        Bundle results = frm.getFragmentResult(ViewCameraFragment.class.getSimpleName());
        if (results != null && results.containsKey("CAMERA")) {
          mCamera = results.getParcelable("CAMERA");
          mUIHandler.post(updateCameraMetadata);
        }
      }

      // Swipes on both the video and the left settings scroll view step through cameras:
      // left-to-right goes to the previous camera, right-to-left to the next.
      setSwipeGestureListenerToZoomCamera();

      // touch event on the container
      cameraScollSettingLayout
              .setOnTouchListener(new OnSwipeTouchListener(cameraScollSettingLayout.getContext(), true) {
                @Override
                public void onSwipeRight() {
                  Timber.d("onFling Left to Right");
                  // swipe left to play camera
                  loopCameraPlayerFragment(PlayerFragment.GESTURE_DIRECTION.SWIPE_LEFT);
                }

                @Override
                public void onSwipeLeft() {
                  Timber.d("onFling Right to Left");
                  // swipe right to play camera
                  loopCameraPlayerFragment(PlayerFragment.GESTURE_DIRECTION.SWIPE_RIGHT);
                }
              });
    } else
      navigateToNvrSelectionPage();
  }

  @Override
  public void onPause() {
    super.onPause();
    //when the host of ViewCameraFragment is going to be hidden, hide MagicZoom button without reset the scale of surface
    ((MainMenuActivity) getActivity()).enableMagicZoom(false, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops any SoundCard still recording once the views are gone.
    releaseAudioRecordingResources();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the low four bits are compared, which still matches the 0x3 request code used by
    // startTalkback. A denied request, or one with empty results, does nothing.
    int permissionID = requestCode & 0xf;

    if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    if (permissionID == 0x3) {
      // Retries the talkback start that was deferred until permission was granted.
      startTalkback();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // make sure we store our current camera on the bundle
    outState.putString("CAMERA_ID", mCamera != null ? mCamera.getId() : null);
    // onCreate reads this back into mResumeWithTalkback after recreation.
    outState.putBoolean(START_TALKBACK_ON_RESUME, mIsTalkbackOn);
  }

  @Override
  public TAB getTab() {
    return TAB.CAMERAS;
  }

  @Override
  public String getTitle() {
    return getString(R.string.cameras);
  }

  @Override
  public void surfaceCreated(Surface surface, int width, int height) {
    super.surfaceCreated(surface, width, height);
    int viewWidth = zoomableTextureViewGroup.getWidth();
    int viewHeight = zoomableTextureViewGroup.getHeight();

    // Stores the surface size as the unscaled size for the current orientation, overwriting any
    // earlier value.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      unscaledSurfaceWidthLandscape = width;
      unscaledSurfaceHeightLandscape = height;
    } else {
      unscaledSurfaceWidthPortrait = width;
      unscaledSurfaceHeightPortrait = height;
    }
  }

  @Override
  public void surfaceChanged(Surface surface, int width, int height) {
    super.surfaceChanged(surface, width, height);

    // on tablets, the camera fragment can be shown in these combinations, based on device orientation, mFullScreen, isRightOrOnlyRightShown and isBothShown
    // 1. landscape, fullscreen == true, need unscaledSurfaceWidthLandscape, unscaledSurfaceHeightLandscape
    // 2. landscape, fullscreen == false, isBothShown, need unscaledSurfaceWidthLandscapeTabletRight, unscaledSurfaceHeightLandscapeTabletRight
    // 3. portrait, fullscreen == false, isRightOrOnlyRightShown, need unscaledSurfaceWidthPortrait, unscaledSurfaceHeightPortrait

    int viewWidth = zoomableTextureViewGroup.getWidth();
    int viewHeight = zoomableTextureViewGroup.getHeight();

    // The sizes stored here come from the zoomable view group, not from the surface arguments, and
    // each pair is set only while zero, so the first layout in each case becomes the reference.
    // Phones use the landscape pair in full screen and the portrait pair otherwise.
    if (!isTablet()) {
      if (mFullScreen) {
        if (unscaledSurfaceWidthLandscape == 0 || unscaledSurfaceHeightLandscape == 0) {
          unscaledSurfaceWidthLandscape = viewWidth;
          unscaledSurfaceHeightLandscape = viewHeight;
        }
      }
      if (!mFullScreen) {
        if (unscaledSurfaceWidthPortrait == 0 || unscaledSurfaceHeightPortrait == 0) {
          unscaledSurfaceWidthPortrait = viewWidth;
          unscaledSurfaceHeightPortrait = viewHeight;
        }
      }
    } else {
      if (mFullScreen) {
        if (unscaledSurfaceWidthLandscape == 0 || unscaledSurfaceHeightLandscape == 0) {
          unscaledSurfaceWidthLandscape = viewWidth;
          unscaledSurfaceHeightLandscape = viewHeight;
        }
      }

      // Tablets fill the landscape pair in full screen, the portrait pair when only the right pane
      // shows in portrait, and the TabletRight pair when both panes show in landscape.
      Configuration cfg = getResources().getConfiguration();

      if (!mFullScreen && cfg.orientation == Configuration.ORIENTATION_PORTRAIT && isRightOrOnlyRightShown()) {
        if (unscaledSurfaceWidthPortrait == 0 || unscaledSurfaceHeightPortrait == 0) {
          unscaledSurfaceWidthPortrait = viewWidth;
          unscaledSurfaceHeightPortrait = viewHeight;
        }
      } else if (!mFullScreen && cfg.orientation == Configuration.ORIENTATION_LANDSCAPE && isBothShown()) {
        if (unscaledSurfaceWidthLandscapeTabletRight == 0 || unscaledSurfaceHeightLandscapeTabletRight == 0) {
          unscaledSurfaceWidthLandscapeTabletRight = viewWidth;
          unscaledSurfaceHeightLandscapeTabletRight = viewHeight;
        }
      }
    }

    // isSurfaceZoomedLarger reads these, and updateMagicZoom calls it next.
    currentSurfaceWidth = width;
    currentSurfaceHeight = height;

    updateMagicZoom();
  }

  // this method apply to recordModeLayout onclick event
  public void onRecordModeClicked() {
    // The mode is compared by its displayed string; while recording follows a schedule, no dialog
    // opens.
    if (!mRecordMode.getText().equals(getString(R.string.record_mode_on_schedule))) {
      Bundle args = new Bundle();
      args.putParcelable("CAMERA", mCamera);
      args.putString("FRAGMENT_FOR_RESULT", ViewCameraFragment.class.getSimpleName());
      mUIBus.post(new ShowDialogFragmentEvent(RecordModeFragment.newInstance(args)));
    }
  }

  /**
   * Opens the recordings list filtered to this camera alone, in the session's time zone.
   */
  public void onRecentRecordingsClicked() {
    RecordingFilter filter = new RecordingFilter(mSession.getTimeZone());
    List<Camera> cameras = new ArrayList<Camera>();
    cameras.add(mCamera);
    filter.setCameras(cameras);

    Bundle args = new Bundle();
    args.putParcelable("RECORDING_FILTER", filter);

    mUIBus.post(new ShowFragmentEvent(ViewRecordingFragment.newInstance(args)));
  }

  // ---- EVENTS ----

  @Subscribe
  public void onDataEvent(DataEvent event) {
    // Only an update whose id matches the current camera is applied. Updates for other cameras, or
    // any update while no camera is set, are ignored.
    if (event.getDataType() == DataEvent.DATA_TYPE.CAMERA) {
      try {
        Bundle extras = event.getExtras();
        if (extras != null) {
          Camera updated = extras.getParcelable("CAMERA");

          if (updated != null) {
            if (mCamera != null && updated.getId().equals(mCamera.getId())) {
              mCamera = updated;
              mUIHandler.post(updateCameraMetadata);
            }
          }
        }
      } catch (Exception e) {
        Timber.e(e, "could not process mCamera update.");
      }
    }
  }

  @Subscribe
  public void onActionBarEvent(ActionBarEvent event) {
    if (event.getButtonType() == ActionBarEvent.BUTTON_TYPE.IMAGE_RIGHT_1) {
      mUIBus.post(new ShowFragmentEvent(SetupDeviceFragment.newInstance(null)));
    }
  }

  @Subscribe
  public void onToolbarEvent(ToolbarEvent event) {
    if (mCamera != null) {
      try {
        Timber.d(zoomableTextureViewGroup.toString());

        // A scale other than 1.0 means the view is pinch-zoomed, and the magic zoom dialog is
        // opened with the scroll position, scaled size and scale. At 1.0 the camera's digital zoom
        // settings are reset instead.
        double oldScale = zoomableTextureViewGroup.getScale();
        if (oldScale != 1.0) {
          // show MagicZoom dialog
          Point scrollPosition = zoomableTextureViewGroup.getScrollPosition();
          int surfaceWidth = zoomableTextureViewGroup.getScaledWidth();
          int surfaceHeight = zoomableTextureViewGroup.getScaledHeight();
          ViewGroup.LayoutParams lp = videoLayout.getLayoutParams();

          // The offset is the view centre in scrolled coordinates, halving the layout size with
          // integer division. For example, a scroll x of 300 with a layout width of 1080 gives 300
          // + 540 = 840.
          double offsetX = scrollPosition.x + lp.width / 2;
          double offsetY = scrollPosition.y + lp.height / 2;

          Bundle args = new Bundle();
          args.putParcelable("CAMERA", mCamera);
          args.putParcelable("SCROLL_POSITION", scrollPosition);
          args.putInt("SCALED_WIDTH", surfaceWidth);
          args.putInt("SCALED_HEIGHT", surfaceHeight);
          args.putDouble("SCALE", oldScale);
          args.putDouble("OFFSET_X", offsetX);
          args.putDouble("OFFSET_Y", offsetY);
          args.putString("FRAGMENT_FOR_RESULT", ViewCameraFragment.class.getSimpleName());

          mUIBus.post(new ShowDialogFragmentEvent(MagicZoomDialogFragment.newInstance(args)));
        } else {
          // Writes digital zoom stream 4, centre 50/50 and scale 0 into the camera JSON and saves
          // the camera. updateMagicZoom hides the button for stream 4.
          JSONObject ispSettings = mCamera.getJson().getJSONObject("ispSettings");
          ispSettings.put("dZoomStreamId", 4);
          ispSettings.put("dZoomCenterX", 50);
          ispSettings.put("dZoomCenterY", 50);
          ispSettings.put("dZoomScale", 0);
          mNVRManager.saveCamera(mCamera);

          zoomableTextureViewGroup.reset();

          updateUI(getResources().getConfiguration());
        }
      } catch (Exception e) {
        Timber.e(e, null);
      }
    } else {
      Timber.w("magic zoom clicked but no camera has been selected.");
    }
  }

  @Subscribe
  public void onDismissDialogFragmentEvent(DismissDialogFragmentEvent event) {
    Timber.d("received DismissDialogFragmentEvent %s", event);

    // Only the magic zoom dialog is handled here. Its OK_CLICKED result resets the local zoom and
    // the layout.
    if (event.getDialogFragmentName().equals(MagicZoomDialogFragment.class.getSimpleName())) {
      Bundle scaleResults = event.getResults();
      boolean bRestore = scaleResults.getBoolean("OK_CLICKED", false);
      if (bRestore) {
        zoomableTextureViewGroup.reset();
        updateUI(getResources().getConfiguration());
      }
    }
  }

  // ---- CAMERA PLAYING ----

  @Override
  public void playCamera(Camera mCamera) {
    // The player is prepared before the talkback channel is requested, and the channel request
    // uses the new camera's id.
    this.mCamera = mCamera;
    preparePlayer();
    openTalkbackChannel();
  }

  @Override
  public void loopCameraPlayerFragment(PlayerFragment.GESTURE_DIRECTION direction) {
    try {
      // Reads the camera list from the database. The inherited currentPlayedIndex marks the
      // current row, and the swipe helpers move both it and the cursor.
      openDatabaseConnection();
      mCursor = CameraDB.findManagedCursor(mDb);
      if (mCursor != null && mCamera != null) {
        boolean bSuccess;
        // With one camera or none there is nothing to swipe to.
        if (mCursor.getCount() <= 1)
          return;

        if (direction == GESTURE_DIRECTION.SWIPE_LEFT)
          // the gesture is swipe from left to right
          // we should loop to the previous camera
          bSuccess = swipeLeftCamera();
        else
          // the gesture is swipe from right to left
          // we should loop to the next camera
          bSuccess = swipeRightCamera();

        // On success the cursor sits on the chosen row, so the old player is cleaned up and a
        // Camera built from that row is played.
        if (bSuccess) {
          cleanupPlayer();
          Camera newCamera = CameraDB.createCamera(mCursor);
          playCamera(newCamera);
        }
      }
    } catch (Exception e) {
      Timber.e(e, null);
    }
  }

  @Override
  public boolean isTalkbackAvailable() {
    // no talkback button in builds without two-way audio
    if (!BuildConfig.ENABLE_TWO_WAY_AUDIO) {
      return false;
    }

    // Firmware older than V3_2, where compareTo returns -1, reports no talkback.
    if (mSession.getNvr().getFirmwareVersion().compareTo(NVR.FIRMWARE_VERSION.V3_2) == -1) {
      return false;
    }

    // if we have permission, check if we have sound recorder support
    if (hasPermissionToRecordAudio() && !SoundCard.isRecorderSupported()) {
      return false;
    }

    if (isItemSelected()) {
      return mCamera.isTalkbackAvailable();
    }

    return false;
  }

  @Override
  public boolean isTalkbackOn() {
    return mIsTalkbackOn;
  }

  @Override
  public void toggleTalkback() {
    // Starting talkback mutes the stream's audio if it was playing and records that. Stopping
    // talkback then unmutes only audio that it muted itself.
    if (!mIsTalkbackOn) {
      startTalkback();

      if (player.isAudioEnabled()) {
        player.toggleAudio();
        mNeedsAudioPlayback = true;
      }
    } else {
      stopTalkback();

      if (mNeedsAudioPlayback) {
        mNeedsAudioPlayback = false;
        player.toggleAudio();
      }
    }
  }

  public void startTalkback() {
    // Repeat calls while talkback is on are ignored. Without RECORD_AUDIO, permission is requested
    // with code 0x3 and the method returns; onRequestPermissionsResult calls it again once
    // permission is granted.
    if (mIsTalkbackOn) {
      return;
    }

    // check if we have permissions
    if (!hasPermissionToRecordAudio()) {
      String[] permissions = new String[1];
      permissions[0] = Manifest.permission.RECORD_AUDIO;
      requestPermissions(permissions, 0x3);
      return;
    }

    // The flag is set before recording starts, so SoundCardHandler's isTalkbackOn check lets
    // frames through.
    mIsTalkbackOn = true;
    startAudioRecording();
    updateUI(getResources().getConfiguration());
  }

  public void stopTalkback() {
    if (!mIsTalkbackOn) {
      return;
    }

    // Clearing the flag first makes SoundCardHandler stop sending even before the sound card
    // stops.
    mIsTalkbackOn = false;
    stopAudioRecording();
    updateUI(getResources().getConfiguration());
  }

  @Override
  public void volumeChanged(float vol) {
    super.volumeChanged(vol);

    // Selects the spinner entry whose open range item-5 to item+5 contains the percentage. For
    // example, 0.73 gives 73, which falls inside 65..75 for item 70.
    int pct = Math.round(vol * 100);

    // find appropriate spinner volume and select that value
    // (may not be matching exactly)
    for (int i = 0; i < mCameraVolumeSpinner.getCount(); i++) {
      int min = Integer.valueOf((String) mCameraVolumeSpinner.getItemAtPosition(i)) - 5;
      int max = min + 10;
      if (pct > min && pct < max) {
        // The listener is detached while the selection is set programmatically and reattached
        // afterwards.
        mCameraVolumeSpinner.setOnItemSelectedListener(null);
        mCameraVolumeSpinner.setSelection(i);
        Timber.d("volume changed: %d", pct);
        mCameraVolumeSpinner.setOnItemSelectedListener(volumeSpinnerListener);
        break;
      }
    }
  }

  @Override
  public void audioOn() {
    super.audioOn();
    // The volume spinner is usable only while stream audio is on; audioOff disables it again.
    mCameraVolumeSpinner.setEnabled(true);
  }

  @Override
  public void audioOff() {
    super.audioOff();
    mCameraVolumeSpinner.setEnabled(false);
  }

  /**
   * Restarts the camera stream.
   */
  @Override
  public void restartCamera() {
    Timber.d("restartCamera, begin to playCamera in viewCameraFragment");

    // Does nothing without a camera or an existing player.
    if (mCamera != null && player != null) {

      try {
        cleanupPlayer();
        playCamera(this.mCamera);
        if (player instanceof UnifiEmsPlayer) {
          ((UnifiEmsPlayer) player).setVideoCheckTimberToCurrent();
        }
      } catch (Exception e) {
        Timber.e(e, null);
      }
    }
  }

  @Override
  protected UnifiPlayer createUnifiPlayer() {
    // V3_1 controllers are played as HLS through ExoPlayer. Other firmware uses an EMS player,
    // which gets its dependencies injected before it is returned.
    if (mNvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
      return new UnifiExoPlayer(getActivity(), this, mediaController, mCamera, UnifiExoPlayer.VIEWING_MODE.CAMERA);
    } else {
      NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
      final UnifiEmsPlayer emsPlayer = UnifiEmsPlayer.generateUnifiEmsPlayer(getActivity(), this, mediaController, mCamera, null,
              1000, 1001, activeNetworkInfo, "Single Camera Player");
      inject(emsPlayer); // inject dependencies
      return emsPlayer;
    }
  }

  protected void closeTalkback() {
    // Stops recording first, then clears the channel name and closes whichever transport exists,
    // so a later openTalkbackChannel starts from nothing.
    stopTalkback();
    mTalkbackChannelName = null;
    if (mTalkbackChannel != null) {
      mTalkbackChannel.close();
      mTalkbackChannel = null;
    }

    if (mEmsWebsocket != null) {
      mEmsWebsocket.stopWebsocketService();
      mEmsWebsocket = null;
    }
  }

  @Override
  protected void preparePlayer() {
    if (mCamera != null) {
      // verify if controller connection is alive, then make a reconnect
      if (mSession.isCloudConnection()) {
        if (!mWebRTCConnectionFactory.areControllerConnectionsOpen()) {
          Timber.d("Controller connection died, attempt to reopen.");
          playbackIsStarting(true, true);
          mWebRTCConnectionFactory.connectToController(mSession.getNvr());
        } else if (!mWebRTCConnectionFactory.areEmsConnectionsOpen()) {
          Timber.d("EMS connection does not exist, attempt to connect.");
          mWebRTCConnectionFactory.connectToEms();
        }
      }

      // The old player is stopped and released before the new one is created, and zoom is hidden
      // and reset so the new stream starts unzoomed.
      playbackHasStopped();
      player.releasePlayer();

      // disable zoom
      zoomableTextureViewGroup.setVisibility(View.GONE);
      zoomableTextureViewGroup.reset();

      player = createUnifiPlayer();
      initUI();

      // Only CONNECTED cameras get a stream; others show just the panel. The surface is attached
      // immediately only if one already exists.
      if (mCamera.getState().equals("CONNECTED")) {
        startRefreshThumbnailTask();
        player.setContentUri(getContentUri().toString());
        player.preparePlayer();

        if (mSurface != null) {
          player.setSurface(mSurface);
        }
      }
    }
  }

  @Override
  protected Uri getContentUri() {
    Uri uri;
    String hlsIdentifier;
    // Both branches build endpoint + /api/2.0/hls/ + mobile key + / + identifier + /playlist.m3u8.
    // V3_1 uses the camera uuid as the identifier and other firmware uses the camera id.
    if (mNvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
      hlsIdentifier = mCamera.getUuid();
      uri = Uri.parse(mSession.getEndpoint() + "/api/2.0/hls/" + mSession.getMobileKey() + "/" + hlsIdentifier +
              "/playlist.m3u8");
    } else {
      hlsIdentifier = mCamera.getId();
      uri = Uri.parse(mSession.getEndpoint() + "/api/2.0/hls/" + mSession.getMobileKey() + "/" + hlsIdentifier +
              "/playlist.m3u8");
    }

    return uri;
  }

  @Override
  protected boolean isItemSelected() {
    return mCamera != null;
  }

  @Override
  protected void deselectItem() {
    // remember the last selected camera in the camera selection list
    Fragment lastVisibleItem = getChildFragmentManager().findFragmentById(R.id.container_left);

    // Tells the left camera list which camera to remember before mCamera is cleared.
    if (mCamera != null && lastVisibleItem != null && lastVisibleItem instanceof CameraSelectionFragment) {
      ((CameraSelectionFragment) lastVisibleItem).updateLastSelectedCamera(mCamera.getId());
    }

    mCamera = null;
    // hide magic Zoom view and don't reset the scale of surface
    ((MainMenuActivity) getActivity()).enableMagicZoom(false, false);
    // Closing talkback also stops any recording still running.
    closeTalkback();
  }

  @Override
  protected UniFiMediaController getUniFiMediaController() {
    return new UniFiMediaController(getActivity(), true);
  }

  @Override
  protected void initUI() {
    // The icons are tinted first, so updateCameraMetadata can then grey the settings icon when the
    // session cannot modify the camera.
    setColor();

    // Without a camera only the layout update runs, and the panel texts keep their previous
    // values.
    if (mCamera != null) {
      updateCameraMetadata.run();
      setImageCamera(mCamera.getModel());
    }

    updateUI(getResources().getConfiguration());
  }

  @Override
  protected void updateUI(Configuration configuration) {
    super.updateUI(configuration);

    // set the swipe gesture listener to camera playing video
    setSwipeGestureListenerToZoomCamera();

    // show right pane mask only if the mCamera is not selected
    mRightPaneMask.setVisibility(mCamera == null ? View.VISIBLE : View.GONE);

    // don't show the camera view if the selected mCamera is not connected
    if (mCamera != null && !mCamera.getState().equals("CONNECTED")) {
      portraitStaticImage.setVisibility(View.GONE);
      zoomableTextureViewGroup.setVisibility(View.GONE);
      // remove the top margin of the control layout
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mControlLayout.getLayoutParams();
      lp.topMargin = 0;
      mControlLayout.setLayoutParams(lp);
    } else {
      zoomableTextureViewGroup.setVisibility(View.VISIBLE);
      mediaController.hideSeekBar();
    }
  }

  @Override
  protected void setFonts() {
    // Applies Lato Regular to every label and value in the panel.
    fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR,
            mCameraName,
            mCameraStatus,
            mCameraStatusLabel,
            mCameraFirmware,
            mCameraFirmwareLabel,
            mCameraIpAddress,
            mCameraIpAddressLabel,
            mRecordMode,
            mRecordResolution,
            mRecordMode,
            mRecordModeLabel,
            mLinkState,
            mLinkStateLabel,
            mFrequency,
            mFrequencyLabel,
            mWifiChannel,
            mWifiChannelLabel,
            mSpeed,
            mSpeedLabel,
            mRecordResolutionLabel
    );
  }

  protected void addListeners() {
    // Listeners are attached only to views that were bound.
    if(resolutionLayout != null)
      resolutionLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // show the record resolution dialog
          Bundle bundle = new Bundle();
          bundle.putParcelable("CAMERA", mCamera);
          // The dialog's result is keyed by this class's simple name, which onResume looks up.
          bundle.putString("FRAGMENT_FOR_RESULT", ViewCameraFragment.class.getSimpleName());
          mUIBus.post(new ShowDialogFragmentEvent(RecordResolutionFragment.newInstance(bundle)));
        }
      });
    if(settingLayout != null)
      settingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // mCamera may not be loaded yet
                  if (mCamera != null) {
                    // show the camera settings dialog
                    Bundle bundle = new Bundle();
                    bundle.putString("CAMERA_ID", mCamera.getId());
                    bundle.putParcelable("CAMERA", mCamera);
                    mUIBus.post(new ShowDialogFragmentEvent(CameraSettingsFragment.newInstance(bundle)));
                  } else {
                    mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.WARNING,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.camera_could_not_load_camera_information_error),
                            Toast.LENGTH_SHORT));
                  }
                }
              }

      );
  }

  protected void openTalkbackChannel() {
    // Cloud sessions use a WebRTC data channel on the EMS peer connection, and other sessions use
    // a websocket. SoundCardHandler picks its transport by the same test.
    if (mSession.isCloudConnection()) {
      openWebRtcTalkbackChannel();
    } else {
      openWebSocketTalkbackChannel();
    }
  }

  protected void openWebRtcTalkbackChannel() {
    // A controller connection in the CONNECTED state is required; otherwise no channel is
    // requested.
    if (mWebRTCConnectionFactory.getControllerConnectionState() != UBNTWebRTCConnectionFactory.STATE.CONNECTED) {
      Timber.w("Controller connection is not open. Cannot open talkback audio channel.");
      return;
    }

    // Asks for a talkback channel for this camera. The first entry of the response's data array
    // carries channelUri, which becomes the data channel label on the EMS peer connection. A
    // response without it leaves the channel unset.
    int res = mWebRTCConnectionFactory.sendApiRequest("/api/2.0/camera/talkback/" + mCamera.getId(), "POST", null, null, new JsonResponseHandler(mShouldDecompress) {
      @Override
      public void processResponse(int statusCode, List<Header> headers, JSONObject body) {
        try {
          JSONArray data = body.optJSONArray("data");
          if (data != null && data.length() > 0) {
            if (data.getJSONObject(0).has("channelUri")) {
              mTalkbackChannelName = data.getJSONObject(0).getString("channelUri");
              Timber.d("talkback channel name: %s", mTalkbackChannelName);
              PeerConnection connection = mWebRTCConnectionFactory.getEmsPeerConnection();
              DataChannel.Init init = new DataChannel.Init();
              mTalkbackChannel = connection.createDataChannel(mTalkbackChannelName, init);
              Timber.d("channel %s opened.", mTalkbackChannelName);
            }
          }
        } catch (Exception e) {
          Timber.e(e, null);
        }
      }
    });

    // A result of -1 is logged as a failed channel creation.
    if (res == -1) {
      Timber.d("Talkback channel could not be created.");
    }
  }

  protected void openWebSocketTalkbackChannel() {
    Timber.d("Attempting to open talkback websocket.");
    // Falls back to the object graph when injection did not set the service. When no service can
    // be found, no request is made.
    NVRService nvrService = getmNvrService();
    if (nvrService != null) {
      // The request runs on the io scheduler. As in the WebRTC path, data[0].channelUri is read,
      // and here it becomes the websocket target.
      nvrService.getTalkbackChannel(mCamera.getId(), new NVRService.TalkbackRequest())
              .subscribeOn(Schedulers.io())
              .subscribe(new Action1<Response>() {
                @Override
                public void call(Response response) {
                  try {
                    String bodyString = NetworkUtils.getResponseBodyAsString(response, true);
                    JSONObject body = new JSONObject(bodyString);
                    JSONArray data = body.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                      if (data.getJSONObject(0).has("channelUri")) {
                        mTalkbackChannelName = data.getJSONObject(0).getString("channelUri");
                        Timber.d("Opening EMS websocket: " + mTalkbackChannelName);
                        // The websocket thread is created for this channel. Incoming data is only
                        // logged, since the socket is used to send audio.
                        mEmsWebsocket = new NVRVideoWebsocketThread(getActivity(), mTalkbackChannelName);
                        mEmsWebsocket.startWebsocketService(new DataCallback() {
                          @Override
                          public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                            Timber.d("websocket data received.");
                          }
                        }, new CompletedCallback() {
                          @Override
                          public void onCompleted(Exception ex) {
                            // A socket error stops the websocket while the field keeps the thread.
                            // Normal completion only logs.
                            if (ex != null) {
                              Timber.w(ex, "EMS websocket had problems(2).");

                              // best effort to disconnect
                              if (mEmsWebsocket != null) {
                                mEmsWebsocket.stopWebsocketService();
                              }
                            } else {
                              Timber.d("onCompleted called. Player has stopped.");
                            }
                          }
                        });
                      }
                    }
                  } catch (Exception e) {
                    Timber.e(e, null);
                  }
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  // Any request failure is posted to the UI bus as a network error.
                  mUIBus.post(new NetworkErrorEvent("Unable to retrieve stream info.", null, false, throwable));
                }
              });
    }
  }

  protected void startAudioRecording() {
    // The source spinner is locked while recording, because the source is fixed when the SoundCard
    // is built.
    mAudioSourceSpinner.setEnabled(false);
    mEncoder = new AacEncoder();
    // Mono AAC at 64 kbit/s and the SoundCard's sample rate. The encoder is created before the
    // SoundCard starts, because SoundCardHandler uses it for every buffer.
    mEncoder.configure(SoundCard.getSampleRate(), 1, ENCODER_BITRATE);
    mSoundCard = new SoundCard(mAudioSource, new SoundCardHandler());
    mSoundCard.startCallback();
  }

  protected void stopAudioRecording() {
    mAudioSourceSpinner.setEnabled(true);
    releaseAudioRecordingResources();
  }

  protected void releaseAudioRecordingResources() {
    if (mSoundCard != null) {
      // The null checks let this run when nothing is recording, as it can from onDestroyView.
      mSoundCard.stopCallback();
      mSoundCard = null;
    }

    if (mEncoder != null) {
      mEncoder.close();
    }
  }

  private void setSwipeGestureListenerToZoomCamera() {
    // Builds a fresh swipe listener for the zoom view group. A swipe that ends a pinch only clears
    // the pinch flag and does not change camera.
    OnSwipeTouchListener newSwipeListener =
            new OnSwipeTouchListener(zoomableTextureViewGroup.getContext(), true) {
              @Override
              public void onSwipeRight() {
                if (zoomableTextureViewGroup.isCurrentPinchGesture()) {
                  zoomableTextureViewGroup.resetLastPinchGesture();
                  return;
                }
                Timber.d("onFling Left to Right");
                // swipe left to play camera
                loopCameraPlayerFragment(PlayerFragment.GESTURE_DIRECTION.SWIPE_LEFT);
              }

              @Override
              public void onSwipeLeft() {
                if (zoomableTextureViewGroup.isCurrentPinchGesture()) {
                  zoomableTextureViewGroup.resetLastPinchGesture();
                  return;
                }
                Timber.d("onFling Right to Left");
                // swipe right to play camera
                loopCameraPlayerFragment(PlayerFragment.GESTURE_DIRECTION.SWIPE_RIGHT);
              }
            };
    zoomableTextureViewGroup.setOnTouchListener(newSwipeListener);
    zoomableTextureViewGroup.setSwipeTouchGestureListener(newSwipeListener);
    // Swipes start disabled while the magic zoom button is visible.
    zoomableTextureViewGroup.disableSwipeTouchGestureListener(((MainMenuActivity) getActivity()).isMagicZoomVisible());
  }

  /**
   * Compares the current surface size with the stored size for the active layout case, and returns
   * true when either side is larger. For example, a stored portrait size of 1080x608 against a
   * current 2160x1216 returns true. Tablet layouts outside the three recorded cases return false.
   */
  private boolean isSurfaceZoomedLarger() {
    Configuration cfg = getResources().getConfiguration();
    if (!isTablet()) {
      if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        if (currentSurfaceWidth > unscaledSurfaceWidthLandscape ||
                currentSurfaceHeight > unscaledSurfaceHeightLandscape)
          return true;
      } else {
        if (currentSurfaceWidth > unscaledSurfaceWidthPortrait ||
                currentSurfaceHeight > unscaledSurfaceHeightPortrait)
          return true;
      }
    } else {
      if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE && mFullScreen) {
        if (currentSurfaceWidth > unscaledSurfaceWidthLandscape ||
                currentSurfaceHeight > unscaledSurfaceHeightLandscape)
          return true;
      } else if (!mFullScreen && cfg.orientation == Configuration.ORIENTATION_PORTRAIT && isRightOrOnlyRightShown()) {
        if (currentSurfaceWidth > unscaledSurfaceWidthPortrait ||
                currentSurfaceHeight > unscaledSurfaceHeightPortrait)
          return true;
      } else if (!mFullScreen && cfg.orientation == Configuration.ORIENTATION_LANDSCAPE && isBothShown()) {
        if (currentSurfaceWidth > unscaledSurfaceWidthLandscapeTabletRight ||
                currentSurfaceHeight > unscaledSurfaceHeightLandscapeTabletRight)
          return true;
      }
    }

    return false;
  }

  private void updateMagicZoom() {
    // With no camera the button is hidden and the swipe setting is left as it was.
    if (mCamera == null) //no camera has been set
    {
      ((MainMenuActivity) getActivity()).enableMagicZoom(false, false);
      return;
    }

    // 1. Show/Hide the MagicZoom button based on whether the camera is G3 or not;
    // 2. Show/Hide the image of MagicZoom button based on whether the surface has been zoomed larger
    // 3. Enable/Disable the touch gesture on surface based on the surface size and the display of magic zoom icon

    if (mCamera.isG3()) {
      // For G3 cameras a zoomed surface always shows the button. Otherwise dZoomStreamId decides:
      // 4, which is also the default when missing, hides the button and allows local zoom, while
      // any other stream shows the button and blocks local zoom. A parse error falls back to the
      // stream-4 case.
      if (isSurfaceZoomedLarger())
        ((MainMenuActivity) getActivity()).enableMagicZoom(true, true);
      else {
        try {
          JSONObject ispSettings = mCamera.getJson().getJSONObject("ispSettings");
          String streamId = ispSettings.optString("dZoomStreamId", "4");

          if (streamId.equals("4")) {
            ((MainMenuActivity) getActivity()).enableMagicZoom(false, false);
            zoomableTextureViewGroup.setMagicZoomEnabled(true);
          } else {
            ((MainMenuActivity) getActivity()).enableMagicZoom(true, true);
            zoomableTextureViewGroup.setMagicZoomEnabled(false);
          }
        } catch (Exception e) {
          Timber.e(e, null);

          ((MainMenuActivity) getActivity()).enableMagicZoom(false, false);
          zoomableTextureViewGroup.setMagicZoomEnabled(true);
        }
      }
    } else {
      ((MainMenuActivity) getActivity()).enableMagicZoom(false, false);
      zoomableTextureViewGroup.setMagicZoomEnabled(true);
    }

    // Phones and tablets follow the same rule. Outside full screen, swipes are disabled only when
    // the surface is zoomed and the button is visible and clickable. In full screen, any zoom
    // disables them.
    if (!isTablet()) {
      // a) MV hidden (portrait, maximized stream, bottom bar hidden) - enable/disable onSwipe based on surface size
      // b) MV visible - disable onSwipe
      if (!mFullScreen) {
        if (isSurfaceZoomedLarger() && ((MainMenuActivity) getActivity()).isMagicZoomVisibleAndClickable())
          zoomableTextureViewGroup.disableSwipeTouchGestureListener(true);
        else
          zoomableTextureViewGroup.disableSwipeTouchGestureListener(false);
      } else {
        // c) MV hidden (landscape, full screen) - enable/disable onSwipe based on surface size
        if (isSurfaceZoomedLarger())
          zoomableTextureViewGroup.disableSwipeTouchGestureListener(true);
        else
          zoomableTextureViewGroup.disableSwipeTouchGestureListener(false);
      }
    } else {
      if (!mFullScreen) {
        // a) MV hidden (portrait, maximized stream, bottom bar hidden) - enable/disable onSwipe based on surface size
        // b) MV visible - disable onSwipe
        if (isSurfaceZoomedLarger() && ((MainMenuActivity) getActivity()).isMagicZoomVisibleAndClickable())
          zoomableTextureViewGroup.disableSwipeTouchGestureListener(true);
        else
          zoomableTextureViewGroup.disableSwipeTouchGestureListener(false);
      } else {
        // c) MV hidden (landscape, full screen) - enable/disable onSwipe based on surface size
        if (isSurfaceZoomedLarger())
          zoomableTextureViewGroup.disableSwipeTouchGestureListener(true);
        else
          zoomableTextureViewGroup.disableSwipeTouchGestureListener(false);
      }
    }
  }

  /* applies the selected volume to the player */
  AdapterView.OnItemSelectedListener volumeSpinnerListener = new AdapterView.OnItemSelectedListener() {

    // Spinner also reports its initial selection after setAdapter. Skipping that first call keeps
    // position 0 ("100") from forcing the volume to 1.0.
    boolean initialized = false;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (!initialized) {
        initialized = true;
        return;
      }

      // Only EMS players take a volume; item 70, for example, becomes 0.7f.
      if (player instanceof UnifiEmsPlayer) {
        String item = (String) mCameraVolumeSpinner.getItemAtPosition(position);
        float floatValue = Float.valueOf(item);
        floatValue = floatValue / 100f;
        Timber.d("Setting volume: %f", floatValue);
        ((UnifiEmsPlayer) player).setVolume(floatValue);
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  };

  /**
   * Tints the settings, record mode and record resolution icons.
   */
  private void setColor() {
    mCameraSettingsImage.setColorFilter(ViewCameraFragment.this.getResources().getColor(R.color.light_blue));
    mRecordModeImage.setColorFilter(ViewCameraFragment.this.getResources().getColor(R.color.light_blue));
    mRecordResolutionImage.setColorFilter(ViewCameraFragment.this.getResources().getColor(R.color.light_blue));
  }

  private void setImageCamera(String model) {
    int productAssest = getProductAsset(model);
    cameraImage.setImageResource(productAssest);
  }

  private int getProductAsset(String model) {
    // Matches exact model names; any unlisted name, including a different letter case, shows the
    // UVC Pro image.
    switch (model) {
      case "airCam Mini":
        return R.drawable.product_aircam_mini;
      case "airCam Dome":
        return R.drawable.product_aircam_dome;
      case "airCam":
        return R.drawable.product_aircam;
      case "UVC Dome":
        return R.drawable.product_uvc_dome;
      case "UVC":
        return R.drawable.product_uvc;
      case "UVC Micro":
        return R.drawable.product_micro;
      case "UVC G3":
        return R.drawable.product_g3_bullet;
      case "UVC G3 Dome":
        return R.drawable.product_g3_dome;
      case "UVC G3 Micro":
        return R.drawable.product_g3_micro;
      case "UVC G3 Pro":
        return R.drawable.product_g3_pro;
      case "UVC G3 Flex":
        return R.drawable.product_g3_flex;
      default:
        return R.drawable.product_uvc_pro;
    }
  }

  private NVRService getmNvrService() {
    // When injection left the field null, the app is marked as production and the service is
    // fetched from the application's object graph. The result is not stored, so each such call
    // fetches again. Without an activity, null is returned.
    if (mNvrService == null) {
      if (getActivity() != null) {
        UnifiVideoApplication.from(getActivity()).setIsProduction(true);
        ObjectGraphProvider graphProvider = (ObjectGraphProvider) getActivity().getApplicationContext();
        return graphProvider.getObjectGraph().get(NVRService.class);
      }
    }

    return mNvrService;
  }

  /**
   * Walks backwards from currentPlayedIndex, wrapping from the first row to the last, until a
   * CONNECTED row is found. For example, with 4 rows starting at 0 it checks 3, 2, 1 and then 0
   * itself. The cursor and index stay on the last row checked.
   */
  private boolean swipeLeftCamera() {
    // the gesture is swipe from left to right
    // we should loop to the previous camera
    int oldIndex = currentPlayedIndex;
    do {
      currentPlayedIndex--;
      if (currentPlayedIndex == -1) {
        mCursor.moveToPosition(mCursor.getCount() - 1);
        currentPlayedIndex = mCursor.getCount() - 1;
      } else
        mCursor.moveToPosition(currentPlayedIndex);

      if (isConnectedCamera(mCursor)) {
        // we find the previous connected camera
        return true;
      }
    } while (currentPlayedIndex != oldIndex);

    // if no more camera is connected, return false
    return false;
  }

  /**
   * Walks forwards instead, wrapping from the last row to row 0. From index 3 of 4 it checks 0, 1,
   * 2 and then 3.
   */
  private boolean swipeRightCamera() {
    // the gesture is swipe from right to left
    // we should loop to the next camera
    int oldIndex = currentPlayedIndex;
    do {
      currentPlayedIndex++;
      if (currentPlayedIndex == mCursor.getCount()) {
        mCursor.moveToPosition(0);
        currentPlayedIndex = 0;
      } else
        mCursor.moveToPosition(currentPlayedIndex);

      if (isConnectedCamera(mCursor)) {
        // we find the next connected camera
        return true;
      }
    } while (currentPlayedIndex != oldIndex);

    // if no more camera is connected, return false
    return false;
  }

  /**
   * Reads the state column of the cursor's current row; only the exact string CONNECTED counts.
   */
  private boolean isConnectedCamera(Cursor cur) {
    if (cur == null)
      return false;

    String mState = cur.getString(cur.getColumnIndex("state"));
    switch (mState) {
      case "CONNECTED":
        return true;
      default:
        return false;
    }
  }

  // ---- Audio Support Features ----

  private boolean _hasPermissionToRecordAudio = false;
  /**
   * Only a granted result is cached, so a permission granted later is noticed on the next call. A
   * missing activity returns false without caching anything.
   */
  private boolean hasPermissionToRecordAudio() {
    if (!_hasPermissionToRecordAudio) {
      FragmentActivity activity = getActivity();
      if (activity == null) {
        return false;
      }

      _hasPermissionToRecordAudio = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    return _hasPermissionToRecordAudio;
  }

  // ---- HELPERS ----

  /**
   * Encodes the acquired raw PCM data and sends it over the talkback channel.
   */
  class SoundCardHandler implements ISoundCardHandler {

    /**
     * Raw PCM goes to the encoder in pieces of at most this many bytes.
     */
    private final int chunkSize = 1024; //bytes

    /**
     * Splits each buffer into 1024-byte pieces, the last possibly smaller, encodes them and sends
     * each AAC frame with an ADTS header. For example, 2560 bytes pass the 512-byte check and go
     * out as 1024, 1024 and 512. Returns false if talkback is turned off mid-buffer or anything
     * throws, including a size that is not a multiple of 512; otherwise returns true.
     */
    @Override
    public boolean process(ByteBuffer data) {
      try {
        //Sanity check
        if (data.remaining() % FRAME_SIZE != 0) {
          throw new RuntimeException("Error! Cannot handle bogus sized audio buffers in this demo!");
        }

        byte[] chunk = new byte[chunkSize];
        while (data.hasRemaining()) {
          // The last piece is resized to what remains, so get never asks for more bytes than the
          // buffer holds.
          if (data.remaining() < chunk.length) {
            chunk = new byte[data.remaining()];
          }
          data.get(chunk);
          byte[] rechunk = mEncoder.encode(chunk);

          // A null result sends nothing for this piece.
          if (rechunk != null) {
            ByteBuffer message = mAudioChannelUtil.createADTSHeader(rechunk);
            if (message != null) {
              if (!isTalkbackOn()) {
                return false;
              }
              // Rewinds the message so sending starts at the ADTS header.
              message.position(0);

              // Frames are dropped when the matching channel is not open; only the WebRTC branch
              // logs that.
              if (mSession.isCloudConnection()) {
                // send audio message
                if (mTalkbackChannel != null && mTalkbackChannel.state() == DataChannel.State.OPEN) {
                  Timber.d("sending over webrtc.");
                  DataChannel.Buffer buffer = new DataChannel.Buffer(message, false);
                  mTalkbackChannel.send(buffer);
                } else {
                  Timber.d("data channel is not open.");
                }
              } else {
                if (mEmsWebsocket != null && mEmsWebsocket.websocketExists()) {
                  Timber.d("sending over websocket.");
                  // The websocket sends the message's whole backing array.
                  mEmsWebsocket.getWebSocket().send(message.array());
                }
              }
            } else {
              Timber.d("no message to send");
            }
          }
        }

        return true;
      } catch (Exception e) {
        Timber.e(e, null);
        return false;
      }
    }
  }
}
