/*
 * Manages two WebRTC peer connections to an NVR: a controller connection that tunnels
 * path-and-method API requests and receives pushed updates over data channels, and a separate EMS
 * connection. connectToController fetches or reuses a DynamicRtcConfiguration, builds the
 * controller peer connection and starts the cloud websocket used for signalling. onSDPGenerated
 * applies the remote offer and creates an answer; once ICE gathering completes,
 * prepareControllerAnswer sends that answer back over the websocket. When ICE connects, a pool of
 * API data channels and one update channel are created. sendApiRequest numbers each request,
 * records its handler in mControllerRequestMap and hands the send to a fixed thread pool that
 * picks a free pooled channel.
 */
package com.alvavia.unifivideo.net;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.DynamicRtcConfiguration;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.exception.UnauthorizedException;
import com.alvavia.unifivideo.net.observer.ApiDataChannelObserver;
import com.alvavia.unifivideo.net.observer.UBNTSdpObserver;
import com.alvavia.unifivideo.net.service.DeviceService;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;
import com.alvavia.unifivideo.util.BaseResponseHandlerV2;
import com.alvavia.unifivideo.util.FileDownloadResponseHandler;
import com.alvavia.unifivideo.util.JsonResponseHandler;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler;
import com.alvavia.unifivideo.util.nvr.RetrieveEMSOfferResponseHandler;

import dagger.Lazy;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

import retrofit.client.Header;
import retrofit.client.Response;

import rx.functions.Action1;

import timber.log.Timber;

public class UBNTWebRTCConnectionFactory {

  public static final String LOG_TAG = UBNTWebRTCConnectionFactory.class.getSimpleName();

  /**
   * API and update channel labels. generateFactory picks the plain or compressed pair once per
   * instance.
   */
  public static final String API_DATA_CHANNEL_NAME = "api";
  public static final String API_COMPRESSED_DATA_CHANNEL_NAME = "apiWithCompression";
  public static final String UPDATE_DATA_CHANNEL_NAME = "update";
  public static final String UPDATE_COMPRESSION_DATA_CHANNEL_NAME = "updateWithCompression";
  public static final String EMS_MANAGEMENT_DATA_CHANNEL_NAME = "management";
  /**
   * Request paths sent over the controller API channel. WEBRTC_VIDEO_ANSWER carries the EMS SDP
   * answer from onIceGatheringChange.
   */
  public static final String WEBRTC_VIDEO_OFFER = "/api/2.0/webrtc/video/offer";
  public static final String WEBRTC_VIDEO_ANSWER = "/api/2.0/webrtc/video/answer";
  /**
   * Sets both the number of API channels created on connect and the executor's core and maximum
   * thread count. The channel pool can still grow past it when every channel is busy.
   */
  private static final int API_QUEUE_SIZE = 3;

  /**
   * Lifecycle of the controller connection only. The EMS connection's state is read from its
   * PeerConnection instead.
   */
  public enum STATE {
    NEW,
    CONNECTING,
    CONNECTED,
    CLOSING,
    CLOSED
  }

  @Inject
  Context mContext;
  @Inject
  NvrUpdateResponseHandler mNvrUpdateResponseHandler;
  @Inject
  Session mSession;
  @Inject
  UIBus mUIBus;
  @Inject
  ConnectivityManager mConnectivityManager;
  /**
   * Passed to every JsonResponseHandler this class creates. It does not choose the channel labels;
   * generateFactory fixes those from its own argument.
   */
  @Inject
  @Named("SHOULD_DECOMPRESS_RESPONSE")
  boolean mUseCompression;
  /**
   * Lazy, so the receiver is built only when a connect or close first needs it.
   */
  @Inject
  Lazy<NetworkChangeReceiver> mNetworkChangeReceiver;
  @Inject
  RetrieveEMSOfferResponseHandler mRetrieveEMSOfferResponseHandler;
  @Inject
  @Named("IS_WEB_PRODUCTION")
  boolean mUseProduction;
  /**
   * Fallback URIs set on each freshly fetched DynamicRtcConfiguration before connecting.
   */
  @Inject
  @Named("DEFAULT_STUN_URI")
  String mDefaultStunURI;
  @Inject
  @Named("DEFAULT_TURN_URI")
  String mDefaultTurnURI;
  @Inject DeviceService mDeviceService;

  /**
   * Rebuilt from mDynamicRtcConfiguration every time a peer connection is created.
   */
  private IceServerCache mIceServerCache = new IceServerCache();
  private UBNTWebSocketStringCallback mCloudWebsocketStringCallback = new UBNTWebSocketStringCallback();
  /**
   * Collects local candidate lines from both the controller observer and addLocalIceCandidate, and
   * appends them to the local description when an answer is built. Both connections share this one
   * instance.
   */
  private IceCandidateManager mIceCandidateManager = new IceCandidateManager();
  private WebSocketJsonGenerator mWebSocketJsonGenerator = new WebSocketJsonGenerator();
  /**
   * Maps message id to the handler waiting for its reply. Its monitor also guards increments of
   * mControllerMessageId.
   */
  private Map<Integer, BaseResponseHandlerV2> mControllerRequestMap = Collections.synchronizedMap(new HashMap<>());

  private UBNTSdpObserver mSdpObserver = new UBNTSdpObserver();

  /**
   * Dedicated channel for the current file download, created outside the pool.
   */
  private DataChannel mFileDownloadDataChannel;
  private DataChannel mUpdateDataChannel;
  private DataChannel mEmsManagementDataChannel;
  /**
   * EMS channels keyed by label. The management channel is kept separately in
   * mEmsManagementDataChannel.
   */
  private HashMap<String, DataChannel> emsDataChannels = new HashMap<>();
  private PeerConnection mControllerPeerConnection;
  protected PeerConnection mEmsPeerConnection;

  private CloudWebsocket mCloudWebsocket;

  /**
   * Last message id handed out. It is incremented before use, so ids start at 1 and 0 stays free
   * to mean idle in DataChannelQueueItem.
   */
  private int mControllerMessageId;
  private NVR mNvr;
  private long mWebRtcId;
  private int emsProtocolId;
  private PeerConnectionFactory mFactory;

  /**
   * Network type and extra info recorded when the controller reaches CONNECTED.
   * areControllerConnectionsOpen compares the current network against them.
   */
  private int mNetworkType;
  private String mNetworkExtraInfo;
  /**
   * Timer scheduled by startShutdownTimer; null when none is pending.
   */
  private Timer mShutdownTimer;
  /**
   * Monitor held around every read and change of mApiDataChannelQueue.
   */
  private Boolean mChannelQueueLock = Boolean.valueOf(true);

  private RequestGenerator mRequestGenerator = new RequestGenerator();
  /**
   * Channel labels fixed at construction from the compression choice.
   */
  private final String SELECTED_DATA_CHANNEL;
  private final String SELECTED_UPDATE_CHANNEL;
  private STATE mControllerState;
  private final Object mControllerStateLock = new Object();
  private int mApiDataChannelPosition;
  /**
   * The same deque the executor takes work from, kept so clearApiRequestQueue can drop requests
   * that have not started yet.
   */
  private BlockingDeque<Runnable> mApiRequestQueue;
  private ThreadPoolExecutor mApiRequestExecutor;
  /**
   * Pool of API channels. An item counts as busy while it holds a nonzero request id.
   */
  private ArrayList<DataChannelQueueItem> mApiDataChannelQueue;

  /**
   * Set by the first successful connect. Later connects reuse it instead of fetching a new TURN
   * configuration.
   */
  private DynamicRtcConfiguration mDynamicRtcConfiguration;

  /**
   * Observer for the controller peer connection. Its callbacks drive the controller state and the
   * data channel setup.
   */
  private PeerConnection.Observer controllerObserver = new PeerConnection.Observer() {
    @Override public void onSignalingChange(PeerConnection.SignalingState signalingState) {
      Timber.d("onSignalChange: " + signalingState.toString());
    }

    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
      Timber.d("onIceConnectionChange (controller): " + iceConnectionState.toString());
      // Stays null for states that need no UI event, so NEW and COMPLETED post nothing.
      WebRtcEvent.STATUS status = null;
      switch (iceConnectionState) {
        case NEW:
          break;
        case CHECKING:
          status = WebRtcEvent.STATUS.CONNECTING;
          break;
        case CONNECTED:
          // On connect, the network is recorded and any earlier controller channels are closed
          // before the new API and update channels are made. The signalling websocket is then
          // stopped.
          setControllerState(STATE.CONNECTED);
          status = WebRtcEvent.STATUS.OPEN;
          Timber.d("Connected to NVR.");
          NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
          if (networkInfo != null) {
            mNetworkType = networkInfo.getType();
            mNetworkExtraInfo = networkInfo.getExtraInfo();
          }
          closeControllerDataChannels();
          createApiDataChannels();
          createUpdateDataChannel();
          mCloudWebsocket.stopWebsocketService();
          break;
        case COMPLETED:
          break;
        case FAILED:
        case DISCONNECTED:
        case CLOSED:
          // All three end states become CLOSED, so a later connectToController call is not
          // ignored.
          setControllerState(STATE.CLOSED);
          status = WebRtcEvent.STATUS.DISCONNECTED;
          break;

      }
      if (status != null) {
        WebRtcEvent webRtcEvent = new WebRtcEvent(WebRtcEvent.CONNECTION_TYPE.CONTROLLER, WebRtcEvent.EVENT_TYPE.CONNECTION, null, status);
        mUIBus.post(webRtcEvent);
      }
    }

    @Override public void onIceConnectionReceivingChange(boolean b) {
        Timber.w("onIceConnectionReceivingChange: %s, not handled.", b);
    }

    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
      Timber.d("onIceGatheringChange(controller): " + iceGatheringState.toString());
      // The answer is built only while not yet connected, and only once gathering reports
      // COMPLETE, so it includes every candidate collected so far.
      if (mControllerPeerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED) {
        if (iceGatheringState.toString().equals("COMPLETE")) {
          Timber.d("calling prepareAnswer()");
          UBNTWebRTCConnectionFactory.this.prepareControllerAnswer();
        }
      }
    }

    @Override public void onIceCandidate(IceCandidate iceCandidate) {
      // Only the candidate's SDP line is kept. Candidates are sent together inside the answer
      // rather than one at a time.
      mIceCandidateManager.addIceCandidate(iceCandidate.sdp);
    }

    @Override public void onAddStream(MediaStream mediaStream) {}
    @Override public void onRemoveStream(MediaStream mediaStream) {}
    @Override public void onDataChannel(DataChannel dataChannel) {
        Timber.d("controller onDataChannel: %s", dataChannel.label());
    }
    @Override public void onRenegotiationNeeded() {}
    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

  };

  /**
   * The executor and mApiRequestQueue share one unbounded deque; with core and maximum both
   * API_QUEUE_SIZE, three requests run at once and the rest wait. The compression flag picks both
   * labels, e.g. true gives apiWithCompression and updateWithCompression. initialize runs before
   * the instance is returned.
   */
  public static UBNTWebRTCConnectionFactory generateFactory(Context appContext, boolean shouldUseCompression) {
    LinkedBlockingDeque<Runnable> requestQueue = new LinkedBlockingDeque<Runnable>();
    String apiChannel = shouldUseCompression ? API_COMPRESSED_DATA_CHANNEL_NAME : API_DATA_CHANNEL_NAME;
    String updateChannel = shouldUseCompression ? UPDATE_COMPRESSION_DATA_CHANNEL_NAME : UPDATE_DATA_CHANNEL_NAME;
    UBNTWebRTCConnectionFactory mInstance = new UBNTWebRTCConnectionFactory(appContext, apiChannel, updateChannel,
        requestQueue, new ThreadPoolExecutor(API_QUEUE_SIZE, API_QUEUE_SIZE, 5, TimeUnit.SECONDS, requestQueue),
        new ArrayList<DataChannelQueueItem>(API_QUEUE_SIZE));
    mInstance.initialize();
    return mInstance;
  }

  /**
   * Private, so instances come only from generateFactory. The state starts at NEW.
   */
  private UBNTWebRTCConnectionFactory(Context appContext, String apiChannelName, String updateChannelName,
                                      LinkedBlockingDeque<Runnable> queue, ThreadPoolExecutor apiRequestExecutor,
                                      ArrayList<DataChannelQueueItem> apiDataChannelQueue) {
    mContext = appContext;
    SELECTED_DATA_CHANNEL = apiChannelName;
    SELECTED_UPDATE_CHANNEL = updateChannelName;
    mControllerState = STATE.NEW;
    mApiRequestQueue = queue;
    mApiRequestExecutor = apiRequestExecutor;
    mApiDataChannelQueue = apiDataChannelQueue;
  }

  public void initialize() {
    // The global WebRTC initialization must precede creating the factory. createPeerConnection
    // uses mFactory, so initialize must run before any connect.
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(mContext).createInitializationOptions());
    mFactory = new PeerConnectionFactory();
  }

  public String getSelectedDataChannel() {
    return SELECTED_DATA_CHANNEL;
  }

  public String getSelectedUpdateChannel() {
    return SELECTED_UPDATE_CHANNEL;
  }

  public PeerConnection.IceConnectionState getEmsConnectionState() {
    // Reports NEW while no EMS peer connection exists yet.
    if (mRetrieveEMSOfferResponseHandler != null && mEmsPeerConnection != null) {
      return mEmsPeerConnection.iceConnectionState();
    }
    return PeerConnection.IceConnectionState.NEW;
  }

  public Map<Integer, BaseResponseHandlerV2> getControllerRequestMap() {
    return mControllerRequestMap;
  }

  /**
   * Resets the id of any item carrying requestId to 0, which marks that item idle for the next
   * request.
   */
  public void freeDataChannelQueueItem(int requestId) {
    synchronized (mChannelQueueLock) {
      for (DataChannelQueueItem item : mApiDataChannelQueue) {
        if (item.mRequestId == requestId) {
          item.setRequestId(0);
        }
      }
    }
  }

  /**
   * Removes the pool item that wraps this exact channel, compared by identity. The channel itself
   * is not closed here.
   */
  public void removeApiDataChannel(DataChannel dataChannelObject) {
    synchronized(mChannelQueueLock) {
      Iterator<DataChannelQueueItem> iterator = mApiDataChannelQueue.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().mDataChannel == dataChannelObject) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * The management label goes to its own field and any other label goes into emsDataChannels. An
   * OPEN event is posted for either.
   */
  public void addDataChannel(DataChannel dataChannel) {
    if (EMS_MANAGEMENT_DATA_CHANNEL_NAME.equals(dataChannel.label())) {
      mEmsManagementDataChannel = dataChannel;
    } else {
      addEMSDataChannel(dataChannel);
    }
    mUIBus.post(new WebRtcEvent(WebRtcEvent.CONNECTION_TYPE.EMS, WebRtcEvent.EVENT_TYPE.DATA_CHANNEL, dataChannel.label(), WebRtcEvent.STATUS.OPEN));
  }

  public boolean isEmsManagementDataChannelOpen() {
    return mEmsManagementDataChannel != null && mEmsManagementDataChannel.state() == DataChannel.State.OPEN;
  }

  public void addEMSDataChannel(DataChannel emsDataChannel) {
    emsDataChannels.put(emsDataChannel.label(), emsDataChannel);
  }

  public void addLocalIceCandidate(IceCandidate iceCandidate) {
    mIceCandidateManager.addIceCandidate(iceCandidate.sdp);
  }

  public void clearIceCandidateManager() {
    mIceCandidateManager.clear();
  }

  public void setEMSProtocolId(int protocolId) {
    this.emsProtocolId = protocolId;
  }

  /**
   * Uses the same gathering-complete rule as the controller observer. The EMS answer, however, is
   * posted to WEBRTC_VIDEO_ANSWER over the controller API channel, together with the id from
   * setEMSProtocolId.
   */
  public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    Timber.d("onIceGatheringChange(ems):sdp " + iceGatheringState.toString());

    if (getEmsPeerConnection().iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED) {
      if (iceGatheringState.toString().equals("COMPLETE")) {
        Timber.d("calling prepareEmsAnswer()");
        try {
          String sdpAnswer = getEmsPeerConnection().getLocalDescription().description + mIceCandidateManager.generateSDPIceAnswer();
          Timber.d("onIceGatheringChange: sdp answer(ems):" + sdpAnswer);
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("sdpAnswer", sdpAnswer);
          jsonObject.put("protocolId", emsProtocolId);
          Timber.w("sdp sending: " + jsonObject.toString());
          sendApiRequest(UBNTWebRTCConnectionFactory.WEBRTC_VIDEO_ANSWER, "POST", null, jsonObject.toString(), new JsonResponseHandler(mUseCompression) {
            @Override
            public void processResponse(int statusCode, List<Header> headers, JSONObject response) {
              Timber.i("sent EMS SDP Answer(ems).");
              Timber.i(headers.toString());
              Timber.i(response.toString());
            }
          });
        } catch (Exception e) {
          Timber.e(e, null);
        }
      }
    }
  }

  /**
   * Counts as open only if ICE is CONNECTED, at least one API channel and the update channel are
   * OPEN, and the active network has the same type and extra info as at connect time. A null
   * active network counts as closed.
   */
  public boolean areControllerConnectionsOpen() {
    NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

    boolean isOriginalNetworkTypeSame = false;
    boolean isOriginalNetworkSubtypeSame = false;
    if (networkInfo == null) {
      Timber.d("networkInfo is null, assuming that controller connections are not open.");
      return false;
    }
    // Both branches give the same result. Objects.equals needs API 19, so older devices compare by
    // hand, with two nulls counting as equal.
    if (Build.VERSION.SDK_INT >= 19) {
      isOriginalNetworkTypeSame = Objects.equals(mNetworkType, networkInfo.getType());
      isOriginalNetworkSubtypeSame = Objects.equals(mNetworkExtraInfo, networkInfo.getExtraInfo());
    } else {
      isOriginalNetworkTypeSame = mNetworkType == networkInfo.getType();
      if (mNetworkExtraInfo == null && networkInfo.getExtraInfo() == null) {
        isOriginalNetworkSubtypeSame = true;
      } else if (mNetworkExtraInfo != null && mNetworkExtraInfo.equals(networkInfo.getExtraInfo())) {
        isOriginalNetworkSubtypeSame = true;
      } else {
        isOriginalNetworkSubtypeSame = false;
      }
    }

    return mControllerPeerConnection != null
        && mControllerPeerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED
        && isApiDataChannelOpen()
        && isUpdateDataChannelOpen()
        && (isOriginalNetworkTypeSame && isOriginalNetworkSubtypeSame);
  }

  /**
   * True when any pooled channel is OPEN, even if every item is busy.
   */
  public boolean isApiDataChannelOpen() {
    synchronized (mChannelQueueLock) {
      for (DataChannelQueueItem item : mApiDataChannelQueue) {
        if (item.mDataChannel.state() == DataChannel.State.OPEN) {
          return true;
        }
      }
      return false;
    }
  }

  public boolean isUpdateDataChannelOpen() {
    return mUpdateDataChannel != null && mUpdateDataChannel.state() == DataChannel.State.OPEN;
  }

  public PeerConnection getEmsPeerConnection() {
    return mEmsPeerConnection;
  }

  /**
   * Forgets the EMS channels and the management channel, then closes and drops the EMS peer
   * connection.
   */
  public void closeEmsConnections() {
    emsDataChannels.clear();
    mEmsManagementDataChannel = null;
    if (mEmsPeerConnection != null) {
      mEmsPeerConnection.close();
      mEmsPeerConnection = null;
    }
  }

  /**
   * Builds the EMS connection with the current ICE servers and the caller's observer, replacing
   * the stored reference.
   */
  public PeerConnection createEmsPeerConnection(PeerConnection.Observer observer) {
    mEmsPeerConnection = createPeerConnection(observer);
    return mEmsPeerConnection;
  }

  public boolean areEmsConnectionsOpen() {
    return mEmsPeerConnection != null
        && mEmsPeerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED
        && mEmsManagementDataChannel != null
        && mEmsManagementDataChannel.state() == DataChannel.State.OPEN;
  }

  public NVR getNvr() {
    return mNvr;
  }

  /**
   * Moves through CLOSING to CLOSED. EMS data channels are closed here, but the EMS peer
   * connection is left to closeEmsConnections. The controller connection is closed, yet its
   * reference is kept.
   */
  public void closeOpenConnections() {
    setControllerState(STATE.CLOSING);
    Timber.d("restart closing mControllerPeerConnection.");
    mNetworkChangeReceiver.get().setOriginalNetwork(null);
    for (DataChannel emsDataChannel : emsDataChannels.values()) {
      emsDataChannel.close();
    }
    closeControllerDataChannels();
    if (mControllerPeerConnection != null) {
      Timber.d("closing mControllerPeerConnection.");
      mControllerPeerConnection.close();
    }
    setControllerState(STATE.CLOSED);
  }

  /**
   * Closes and removes every pooled API channel under the pool lock, plus the update channel. The
   * CONNECTED handler calls it before creating new channels.
   */
  public void closeControllerDataChannels() {
    if (mUpdateDataChannel != null) {
      mUpdateDataChannel.close();
      mUpdateDataChannel = null;
    }
    synchronized (mChannelQueueLock) {
      Iterator<DataChannelQueueItem> iterator = mApiDataChannelQueue.iterator();
      while (iterator.hasNext()) {
        iterator.next().mDataChannel.close();
        iterator.remove();
      }
    }
  }

  /**
   * Runs closeOpenConnections on the Timer's own thread after 3000 ms, unless stopShutdownTimer
   * cancels it first.
   */
  public void startShutdownTimer() {
    Timber.d("Starting 3s shutdown timer.");
    mShutdownTimer = new Timer();
    mShutdownTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        Timber.d("Shutdown timer is killing the WebRTC connection.");
        closeOpenConnections();
      }
    }, 3000);
  }

  public void stopShutdownTimer() {
    if (mShutdownTimer != null) {
      Timber.d("Shutdown timer was canceled.");
      mShutdownTimer.cancel();
      mShutdownTimer = null;
    }
  }

  /**
   * Removes only requests still waiting in the executor's deque; requests already running
   * continue.
   */
  public void clearApiRequestQueue() {
    mApiRequestQueue.clear();
  }

  public UBNTWebRTCConnectionFactory.STATE getControllerConnectionState() {
    synchronized (mControllerStateLock) {
      return mControllerState;
    }
  }

  public PeerConnection getControllerPeerConnection() {
    return mControllerPeerConnection;
  }

  public boolean isControllerState(UBNTWebRTCConnectionFactory.STATE status) {
    synchronized (mControllerStateLock) {
      return mControllerState == status;
    }
  }

  /**
   * Closes and forgets the channel made for the current file download, if one exists.
   */
  public void cancelFileDownload() {
    if (mFileDownloadDataChannel != null) {
      mFileDownloadDataChannel.close();
      mFileDownloadDataChannel = null;
    }
  }

  /**
   * Posts a localized error with the code inserted into the message, e.g. WR-04 when an offer
   * arrives with no controller connection.
   */
  public void sendNetworkErrorEvent(String errorCode) {
    Timber.d("sendNetworkErrorEvent(%s), mControllerState: %s", errorCode, mControllerState);
    mUIBus.post(new NetworkErrorEvent(mContext.getString(R.string.error_unable_to_initiate_webrtc_connection, errorCode)));
  }

  /**
   * Frames the message as a 4-byte big-endian length followed by the bytes, e.g. a 5-byte message
   * becomes a 9-byte frame starting 00 00 00 05. It throws only when the management channel is not
   * OPEN; any send error is just logged.
   */
  public void sendEmsCommand(String message) throws IllegalStateException {
    if (mEmsManagementDataChannel == null || mEmsManagementDataChannel.state() != DataChannel.State.OPEN) {
      throw new IllegalStateException("EMS data channel is down.");
    }
    try {
      // Uses the platform default charset, so the length counts encoded bytes, not characters.
      byte[] messageBytes = message.getBytes();
      byte[] lenBytes = ByteBuffer.allocate(4).putInt(messageBytes.length).array();
      byte[] request = new byte[messageBytes.length + lenBytes.length];
      System.arraycopy(lenBytes, 0, request, 0, lenBytes.length);
      System.arraycopy(messageBytes, 0, request, lenBytes.length, messageBytes.length);
      Timber.d("created request: %s", new String(request));
      ByteBuffer byteBufferRequest = ByteBuffer.wrap(request);
      // The false flag sends the buffer as text rather than binary.
      DataChannel.Buffer buffer = new DataChannel.Buffer(byteBufferRequest, false);
      mEmsManagementDataChannel.send(buffer);
    } catch (Exception e) {
      Timber.e(e, "Could not send API data channel request. message: " + e.getMessage());
    }
  }

  public DataChannel getEmsDataChannel(String dataChannelLabel) {
    return emsDataChannels.get(dataChannelLabel);
  }

  /**
   * Asks to receive no audio or video and requests DTLS-SRTP key agreement. These constraints are
   * used for every peer connection and for the controller answer.
   */
  public MediaConstraints generateMediaConstraints() {
    MediaConstraints localMediaConstraints = new MediaConstraints();
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    localMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
    return localMediaConstraints;
  }

  /**
   * Acts on the first OPEN event for the selected API label: it unregisters from the bus, then
   * fetches the user to start the session and the server to fill mNvr. createApiDataChannels
   * registers it again on the next connect.
   */
  @Subscribe
  public void onWebRtcEvent(final WebRtcEvent event) {
    Timber.d("received event %s", event);
    if (WebRtcEvent.EVENT_TYPE.DATA_CHANNEL.equals(event.getEventType())
        && getSelectedDataChannel().equals(event.getConnectionName())
        && event.getStatus() == WebRtcEvent.STATUS.OPEN) {
      try {
        // Unregistering first means later OPEN events for the same label do not repeat these two
        // requests.
        mUIBus.unregister(this);
      } catch (Exception e) {
        Timber.i("UBNTWebRTCConnectionFactory already unregistered.");
      }

      sendApiRequest("/api/2.0/user", "GET", null, null, new JsonResponseHandler(mUseCompression) {
        @Override
        public void processResponse(int statusCode, List<Header> headers, JSONObject response) {
          Timber.i("Get user response: " + response.toString());
          try {
            mSession.startSession(response, true);
            mSession.setSessionTimeout();
          } catch (Exception e) {
            Timber.e(e, null);
          }
        }
      });

      sendApiRequest("/api/2.0/server", "GET", null, null, new JsonResponseHandler(mUseCompression) {
        @Override
        public void processResponse(int statusCode, List<Header> headers, JSONObject response) {
          Timber.i("Get server response: " + response.toString());
          try {
            JSONArray data = response.getJSONArray("data");
            // Only the first entry in data is used, and missing fields become empty strings.
            JSONObject device = data.getJSONObject(0);
            mNvr.setId(device.optString("_id", ""));
            mNvr.setUuid(device.optString("uuid", ""));
            mNvr.setName(device.optString("name", ""));
            mNvr.setVersion(device.optString("firmwareVersion", ""));
            mNvr.setIpAddress(device.optString("host", ""));
            JSONObject systemSettings = device.optJSONObject("systemSettings");
            if (systemSettings != null) {
              // TimeZone.getTimeZone falls back to GMT for an unknown id, so a bad value still
              // yields a time zone.
              TimeZone timeZone = TimeZone.getTimeZone(systemSettings.optString("timeZone"));
              mNvr.setTimeZone(timeZone);
            }

            mSession.setNvr(mNvr);
          } catch (Exception e) {
            Timber.e(e, null);
          }
        }
      });
    }
  }

  /**
   * The index goes to the channel's observer. Pool channels use their position in the pool; the
   * download channel uses 1000.
   */
  public DataChannel createNewApiDataChannel(int i) {
    DataChannel.Init dataChannelInit = new DataChannel.Init();
    DataChannel dataChannel = mControllerPeerConnection.createDataChannel(getSelectedDataChannel(), dataChannelInit);
    registerNewApiDataChannel(i, dataChannel);
    return dataChannel;
  }

  /**
   * Returns -1 after posting an error when the controller or every API channel is down. Otherwise
   * it returns the new id; the handler is stored under that id before the send is queued on the
   * executor.
   */
  public int sendApiRequest(String path, String method, String headersJson, String body, BaseResponseHandlerV2 responseHandler) {
      int messageId = mControllerMessageId;
      try {
          if (mControllerPeerConnection == null
              || mControllerPeerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED
              || !isApiDataChannelOpen()) {
              Timber.w("API Data Connections are closed. Cannot send API request.");
              mUIBus.post(new NetworkErrorEvent(mContext.getString(R.string.error_could_not_send_api_request), null, false, null));
              return -1;
          }
          // Incremented under the request map's lock because ids key that map, e.g. after id 7
          // this request gets 8.
          synchronized (mControllerRequestMap) {
            messageId = ++mControllerMessageId;
          }
          String header = mRequestGenerator.generateHeader(path, method, headersJson);
          DataChannel.Buffer message = mRequestGenerator.generateByteBuffer(messageId, header, body);
          mControllerRequestMap.put(messageId, responseHandler);
          executeRequest(messageId, message, responseHandler);
      } catch (Exception e) {
          Timber.e(e, "Could not send API data channel request. message: " + e.getMessage());
      }
      return messageId;
  }

  /**
   * Ignores a null nvr or a controller already CONNECTED or CONNECTING. Setting CONNECTING before
   * any async work makes a second call return early. With a cached configuration it connects at
   * once; otherwise it first fetches the device's TURN configuration.
   */
  public void connectToController(final NVR nvr) {
    if (nvr == null) {
        Timber.w("Ignoring request to reconnect to controller because NVR is null.");
        return;
    }
      if (isControllerState(STATE.CONNECTED)) {
          return;
      } else if (isControllerState(STATE.CONNECTING)) {
          Timber.d("Ignoring request to reconnect to controller because status is CONNECTING.");
          return;
      }
      setControllerState(STATE.CONNECTING);
      if (mDynamicRtcConfiguration != null) {
          connectToController(nvr, mDynamicRtcConfiguration);
      } else {
          mDeviceService
                  .getTurnConfiguration(nvr.getDeviceId())
                  .subscribe(
                          new Action1<Response>() {
                              @Override
                              public void call(Response response) {
                                  try {
                                      String config = NetworkUtils.getResponseBodyAsString(response, false);
                                      JSONObject json = new JSONObject(config);
                                      DynamicRtcConfiguration configuration = new DynamicRtcConfiguration(json);
                                      configuration.setDefaultStunURI(mDefaultStunURI);
                                      // The injected default URIs are set on the new configuration
                                      // before connecting.
                                      configuration.setDefaultTurnURI(mDefaultTurnURI);
                                      connectToController(nvr, configuration);
                                  } catch (Exception e) {
                                      Timber.e(e, null);
                                      setControllerState(STATE.CLOSED);
                                  }
                              }
                          },
                          new Action1<Throwable>() {
                              @Override
                              public void call(Throwable e) {
                                  Timber.e(e, null);
                                  // Unauthorized logs the user out. Any other failure posts WR-08
                                  // and resets the state to CLOSED so a later call can retry.
                                  if (e instanceof UnauthorizedException) {
                                      Timber.i("Session timed out, redirecting to login.");
                                      mSession.logout(true);
                                  } else {
                                      sendNetworkErrorEvent("WR-08");
                                      setControllerState(STATE.CLOSED);
                                  }
                              }
                          }
                  );
      }
  }

  /**
   * Builds the answer from the local description plus the collected candidates, and sends it over
   * the websocket with a fresh request id and mWebRtcId. It reports WR-01 when there is no local
   * description and WR-03 when no websocket exists.
   */
  public void prepareControllerAnswer() {
    try {
      if (mControllerPeerConnection.getLocalDescription() == null) {
        sendNetworkErrorEvent("WR-01");
        return;
      }
      String description = mControllerPeerConnection.getLocalDescription().description;
      Timber.v("prepareControllerAnswer sdp mControllerPeerConnection.getLocalDescription().description:" + description);
      String mSdpAnswer = description + mIceCandidateManager.generateSDPIceAnswer();
      Timber.v("prepareControllerAnswer sdp answer:" + mSdpAnswer);
      UUID requestId = UUID.randomUUID();
      final JSONObject jsonToSend = mWebSocketJsonGenerator.generateControlAnswer(requestId, mNvr.getDeviceId(), mSdpAnswer, mWebRtcId);
      Timber.v("sdp sending: " + jsonToSend.toString());
      if (mCloudWebsocket.websocketExists()) {
        mCloudWebsocket.send(jsonToSend.toString());
      } else {
        sendNetworkErrorEvent("WR-03");
      }
    } catch (Exception e) {
      Timber.e(e, null);
    }
  }

  /**
   * Closes any earlier EMS connection, then has the offer handler start a new one using the first
   * STUN and TURN URIs and the credentials. It needs a prior controller connect, since only that
   * sets mDynamicRtcConfiguration.
   */
  public void connectToEms() {
    closeEmsConnections();
    try {
      String mConnectToEMS = mWebSocketJsonGenerator.generateEMSRequest(
          mDynamicRtcConfiguration.getFirstStunUriOrDefault(),
          mDynamicRtcConfiguration.getFirstTurnUriOrDefault(),
          mDynamicRtcConfiguration.getUsername(),
          mDynamicRtcConfiguration.getPassword())
          .toString();
        mRetrieveEMSOfferResponseHandler.setWebRTC(this);
        mRetrieveEMSOfferResponseHandler.connectToEMS(mConnectToEMS);
    } catch (Exception e) {
      Timber.e(e, null);
    }
  }

  public void onNetworkError(NetworkErrorEvent networkErrorEvent) {
    mUIBus.post(networkErrorEvent);
  }

  /**
   * Stored so prepareControllerAnswer can send it with the answer.
   */
  public void setWebRTCId(Long id) {
    mWebRtcId = id;
  }

  /**
   * Sets the offer as the remote description and then asks for an answer. Both calls report to
   * mSdpObserver, which is first pointed at the controller connection.
   */
  public void onSDPGenerated(SessionDescription sdp) {
    if (mControllerPeerConnection == null) {
      Timber.w("Attempting to create the controller SDP answer, but mControllerPeerConnection is null.");
      sendNetworkErrorEvent("WR-04");
      return;
    }
    Timber.v("onSDPGenerated sdp begin to setRemoteDescription and createAnswer, sdp:" + sdp.description);
    mSdpObserver.setPeerConnection(mControllerPeerConnection);
    mControllerPeerConnection.setRemoteDescription(mSdpObserver, sdp);
    mControllerPeerConnection.createAnswer(mSdpObserver, generateMediaConstraints());
  }

  protected void setControllerState(UBNTWebRTCConnectionFactory.STATE status) {
    synchronized (mControllerStateLock) {
      mControllerState = status;
    }
  }

  /**
   * Rebuilds the ICE server list on every call, so each peer connection uses the configuration
   * current at its creation. The factory is reused.
   */
  protected PeerConnection createPeerConnection(PeerConnection.Observer observer) {
    // Clearing first keeps servers from an earlier configuration out of the new list.
    mIceServerCache.clear();
    mIceServerCache.generateCacheFromDynamicRtcConfiguration(mDynamicRtcConfiguration);
    return mFactory.createPeerConnection(mIceServerCache.getIceServers(), generateMediaConstraints(), observer);
  }

  /**
   * Registers on the bus so onWebRtcEvent sees the API channel open, then creates API_QUEUE_SIZE
   * channels indexed 0 to 2.
   */
  private void createApiDataChannels() {
    try {
      mUIBus.register(this);
    } catch (Exception e) {
      Timber.i("UBNTWebRTCConnectionFactory already registered.");
    }
    synchronized (mChannelQueueLock) {
      for (int i = 0; i < API_QUEUE_SIZE; i++) {
        DataChannel dataChannel = createNewApiDataChannel(i);
        mApiDataChannelQueue.add(new DataChannelQueueItem(dataChannel));
      }
    }
  }

  private void registerNewApiDataChannel(int i, DataChannel dataChannel) {
    new ApiDataChannelObserver(i, dataChannel, mUIBus, this).registerObserver();
  }

  /**
   * Creates the update channel. Its observer rebuilds pushed messages framed as a 4-byte
   * big-endian length followed by a body, which may be split across several onMessage calls.
   */
  private void createUpdateDataChannel() {
    DataChannel.Init dataChannelInit = new DataChannel.Init();
    mUpdateDataChannel = mControllerPeerConnection.createDataChannel(getSelectedUpdateChannel(), dataChannelInit);
    mUpdateDataChannel.registerObserver(new DataChannel.Observer() {

      private final static int PACKET_LENGTH_BYTES = 4;
      // State kept between calls: length collects the header bytes, bytesAdded counts them up to
      // 4, and bytesNeeded counts the body bytes still missing.
      private byte[] length = new byte[PACKET_LENGTH_BYTES];
      private byte[] body;
      private int bytesNeeded = 0;
      private int bytesAdded = 0;

      // Returns null for a negative length or one too large to allocate, so that frame is dropped
      // rather than thrown on.
      private byte[] allocateBody(int packetLength) {
        if (packetLength < 0) {
          return null;
        }
        try {
          return new byte[packetLength];
        } catch (OutOfMemoryError e) {
          return null;
        }
      }

      @Override public void onBufferedAmountChange(long l) {
        Timber.w("onBufferedAmountChange: %d, not handled.", l);
      }

      @Override public void onStateChange() {
        // Covers callbacks that arrive after closeControllerDataChannels has cleared the field.
        if (mUpdateDataChannel == null) {
          Timber.w("mUpdateDataChannel is null.");
          return;
        }
        Timber.d("mUpdateDataChannel " + mUpdateDataChannel.state());
        WebRtcEvent.STATUS status = null;
        switch (mUpdateDataChannel.state()) {
          case CONNECTING:
            status = WebRtcEvent.STATUS.CONNECTING;
            break;
          case OPEN:
            status = WebRtcEvent.STATUS.OPEN;
            break;
          case CLOSING:
            status = WebRtcEvent.STATUS.CLOSING;
            break;
          case CLOSED:
            status = WebRtcEvent.STATUS.CLOSED;
            break;
        }
        mUIBus.post(new WebRtcEvent(WebRtcEvent.CONNECTION_TYPE.CONTROLLER, WebRtcEvent.EVENT_TYPE.DATA_CHANNEL, getSelectedUpdateChannel(), status));
      }

      // Loops until the buffer is drained, because one buffer may hold the end of one frame and
      // the start of the next. E.g. header 00 00 00 0A followed by 6 body bytes leaves bytesNeeded
      // at 4 until the next buffer supplies the rest.
      @Override public void onMessage(DataChannel.Buffer buffer) {
        while (buffer.data.remaining() > 0) {
          if (bytesAdded < PACKET_LENGTH_BYTES) {
            int lengthBytesRead = Math.min(PACKET_LENGTH_BYTES - bytesAdded, buffer.data.remaining());
            buffer.data.get(length, bytesAdded, lengthBytesRead);
            bytesAdded += lengthBytesRead;
            if (bytesAdded == PACKET_LENGTH_BYTES) {
              ByteBuffer byteBuffer = ByteBuffer.wrap(length);
              int packetLength = byteBuffer.getInt();
              body = allocateBody(packetLength);
              if (body == null) {
                Timber.w("Discarding update message with unusable length %d", packetLength);
                bytesAdded = 0;
                bytesNeeded = 0;
                // On an unusable length, the rest of this buffer is skipped and the parser resets
                // to read a new header.
                buffer.data.position(buffer.data.limit());
                return;
              }
              bytesNeeded = body.length;
            }
          }
          if (bytesAdded == PACKET_LENGTH_BYTES) {
            if (buffer.data.remaining() > 0) {
              // The offset equals the body bytes already filled, e.g. 10 - 4 = 6.
              int offset = body.length - bytesNeeded;
              int numberOfBytesToCopy = Math.min(bytesNeeded, buffer.data.remaining());
              buffer.data.get(body, offset, numberOfBytesToCopy);
              bytesNeeded = bytesNeeded - numberOfBytesToCopy;
            }
            // A complete body, including a zero-length one, is decompressed if needed and passed
            // as JSON to the update handler with status 200. A body that fails to parse is logged
            // and dropped.
            if (bytesNeeded == 0) {
              bytesAdded = 0;
              String mResponseBody = mNvrUpdateResponseHandler.decompressIfNeeded(body);

              if (mResponseBody != null) {
                try {
                  JSONObject mUpdateJL = new JSONObject(mResponseBody);
                  Timber.d("Update DataChannel onMessage:" + mUpdateJL);
                  mNvrUpdateResponseHandler.processResponse(200, new ArrayList<Header>(), mUpdateJL);
                } catch (JSONException e) {
                  Timber.w(e, "Can't parse update message %s", new String(body));
                }
              }
            }
          }
        }
      }
    });
  }

  /**
   * Runs on the executor. Regular requests take the first idle pooled channel, or grow the pool,
   * and tag it with the message id under the pool lock. File downloads get a new dedicated
   * channel. The worker then sends only if the channel ends up OPEN.
   */
  private void executeRequest(final int messageId, final DataChannel.Buffer message, final BaseResponseHandlerV2 responseHandler) {
    mApiRequestExecutor.execute(
        new Runnable() {
          @Override public void run() {
            try {
              DataChannel messageChannel;
              if (!(responseHandler instanceof FileDownloadResponseHandler)) {
                synchronized (mChannelQueueLock) {
                  DataChannelQueueItem freeChannel = null;
                  for (DataChannelQueueItem item : mApiDataChannelQueue) {
                    if (!item.isBusy()) {
                      freeChannel = item;
                      Timber.w("Found channel in POOL (%d)", mApiDataChannelQueue.size());
                      break;
                    }
                  }
                  // When every item is busy, the pool grows by one channel indexed by the current
                  // size, e.g. a fourth channel gets index 3. Only closeControllerDataChannels
                  // and removeApiDataChannel shrink the pool.
                  if (freeChannel == null) {
                    freeChannel = new DataChannelQueueItem(createNewApiDataChannel(mApiDataChannelQueue.size()));
                    mApiDataChannelQueue.add(freeChannel);
                    Timber.w("Creating new data channel since all are busy");
                  }
                  messageChannel = freeChannel.mDataChannel;
                  freeChannel.setRequestId(messageId);
                }
              } else {
                // Each download replaces mFileDownloadDataChannel, so cancelFileDownload reaches
                // only the most recent one.
                mFileDownloadDataChannel = createNewApiDataChannel(1000);
                messageChannel = mFileDownloadDataChannel;
              }

              // A channel created just now opens only when the far peer answers.
              while (messageChannel.state() == DataChannel.State.CONNECTING) {
                Thread.sleep(10);
              }
              if (messageChannel.state() == DataChannel.State.OPEN) {
                Timber.d("Sending message(%d) to API data channel", messageId);
                messageChannel.send(message);
              } else {
                Timber.d("Ignoring message(%d) to API data channel because connection is not open.", messageId);
                // Drops the waiting handler and marks the item idle again so the next request can
                // reuse it.
                mControllerRequestMap.remove(messageId);
                freeDataChannelQueueItem(messageId);
              }
            } catch (Exception e) {
              Timber.e(e, "Error sendinging API request.");
            }
          }
        }
    );
  }

  /**
   * Registers the network change receiver with the network active now, and ends as CLOSED if there
   * is none. Otherwise it stores the NVR and configuration, stops any previous websocket, builds
   * the controller peer connection and a new websocket, and hands the SDP request to the
   * connection callback.
   */
  private void connectToController(NVR nvr, DynamicRtcConfiguration dynamicRtcConfiguration) {
    if (dynamicRtcConfiguration == null) {
      mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT, "Ignoring request to reconnect to controller", "Configuration is null", Toast.LENGTH_LONG));
      return;
    }
    Timber.d("mControllerState: %s", mControllerState);
    NetworkInfo originalNetwork = mConnectivityManager.getActiveNetworkInfo();
    NetworkChangeReceiver networkChangeReceiver = mNetworkChangeReceiver.get();
    networkChangeReceiver.setOriginalNetwork(originalNetwork);
    mContext.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    // With no active network, the attempt ends as CLOSED so a later call can retry.
    if (originalNetwork == null) {
      Timber.w("active network is null.");
      setControllerState(STATE.CLOSED);
      return;
    }
    mNvr = nvr;
    mDynamicRtcConfiguration = dynamicRtcConfiguration;
    if (mCloudWebsocket != null) {
      mCloudWebsocket.stopWebsocketService();
    }
    mControllerPeerConnection = createPeerConnection(controllerObserver);
    Timber.d("mControllerPeerConnection created.");
    mCloudWebsocket = new CloudWebsocket(mContext);
    UBNTWebSocketConnectionCallback mWebsocketCallback = new UBNTWebSocketConnectionCallback(this, mCloudWebsocket);
    try {
      String stunUri = mDynamicRtcConfiguration.getFirstStunUriOrDefault();
      String turnUri = mDynamicRtcConfiguration.getFirstTurnUriOrDefault();
      UUID requestId = UUID.randomUUID();
      String deviceId = mNvr.getDeviceId();
      String username = mDynamicRtcConfiguration.getUsername();
      String password = mDynamicRtcConfiguration.getPassword();
      // The request carries a fresh random id plus the device id, first STUN and TURN URIs and
      // credentials. A failure here ends the attempt as CLOSED before the websocket starts.
      JSONObject jsonToSend = mWebSocketJsonGenerator.generateSDPRequest(requestId, deviceId, stunUri, turnUri, username, password);
      mWebsocketCallback.setContentsToSend(jsonToSend.toString());
    } catch (Exception e) {
      Timber.d(e, "Error generating json to send on connection success");
      setControllerState(STATE.CLOSED);
      return;
    }
    mCloudWebsocketStringCallback.setWebRTC(this);
    mCloudWebsocket.startWebsocketService(mWebsocketCallback, mCloudWebsocketStringCallback);
  }

  /**
   * Pool entry pairing a channel with the id of the request using it. An id of 0 means idle, which
   * works because message ids start at 1.
   */
  private static final class DataChannelQueueItem {
    private int mRequestId = 0;
    private final DataChannel mDataChannel;

    public DataChannelQueueItem(DataChannel mDataChannel) {
      this.mDataChannel = mDataChannel;
    }

    public void setRequestId(int requestId) {
      mRequestId = requestId;
    }

    public boolean isBusy() {
      return mRequestId != 0;
    }
  }
}
