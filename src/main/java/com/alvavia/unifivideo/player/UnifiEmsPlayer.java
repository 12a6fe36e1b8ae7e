/*
 * Plays a camera's live stream or a stored recording by feeding media to an audio and a video
 * TrackDecoder that share a Synchronizer and render to a Surface. Live bytes arrive over a WebRTC
 * data channel in cloud sessions, or over a websocket otherwise. They are split into UBNT protocol
 * packets sized from their header bytes and routed to a decoder by track id. Recordings are
 * fetched as MP4 pieces by a PlaylistLoader and passed on frame by frame. preparePlayer sets up
 * and releasePlayer tears down. Decoders report back through a Handler on its own thread, and a
 * timer closes stalled live connections.
 */
package com.alvavia.unifivideo.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.squareup.otto.Subscribe;
import com.alvavia.emsplayer.MP4DataSource;
import com.alvavia.emsplayer.PlaylistLoader;
import com.alvavia.emsplayer.SpeedControlCallback;
import com.alvavia.emsplayer.Synchronizer;
import com.alvavia.emsplayer.TrackDecoder;
import com.alvavia.emsplayer.TrackDecoderAudio;
import com.alvavia.emsplayer.TrackDecoderVideo;
import com.alvavia.emsplayer.frames.FrameUBNTProtocol;
import com.alvavia.emsplayer.frames.IFrame;
import com.alvavia.emsplayer.model.Playlist;
import com.alvavia.emsplayer.util.FileCacheManager;
import com.alvavia.mp4parser.Frame;
import com.alvavia.mp4parser.Track;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.UnifiVideoApplication;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.Channel;
import com.alvavia.unifivideo.entity.Recording;
import com.alvavia.unifivideo.fragment.PlayerFragment;
import com.alvavia.unifivideo.fragment.PlayerInterface;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.net.thread.NVRVideoWebsocketThread;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;
import com.alvavia.unifivideo.util.BinaryResponseHandler;
import com.alvavia.unifivideo.util.ByteBufferCache;
import com.alvavia.unifivideo.util.JsonResponseHandler;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.view.UniFiMediaController;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Serves as the PlaylistLoader callback for recorded MP4 frames and as the TrackDecoder callback
 * for decoder lifecycle, turning both into STATUS changes and fragment updates.
 */
public class UnifiEmsPlayer extends UnifiPlayer implements PlaylistLoader.PlaylistLoaderCallback, TrackDecoder.TrackDecoderCallback {

    /**
     * Command names placed in the JSON that sendEmsCommand sends over the EMS connection.
     */
    public static final String PLAY_STREAM = "playStream";
    public static final String PAUSE_STREAM = "pauseStream";

    /**
     * Sentinel for a duration that is not known; getDuration reports it as 0.
     */
    public static final long UNKNOWN_TIME = -1;

    /**
     * Codes of the messages the decoders post to mDecoderMessageHandler; MessageHandler switches
     * on them.
     */
    public static final int VIDEO_TIMESTAMP   = 1;
    public static final int QUEUE_EMPTY       = 2;
    public static final int DECODER_STOPPED   = 3;

    /**
     * Lookup table for bytesToHex: the index is a 4-bit value and the entry is its uppercase hex
     * digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    @Inject
    Session mSession;

    @Inject
    NVRService mNvrService;

    @Inject
    UBNTWebRTCConnectionFactory mWebRTCConnectionFactory;

    @Inject
    UIBus mUIBus;

    /**
     * Passed to each JsonResponseHandler used for API requests over WebRTC.
     */
    @Named("SHOULD_DECOMPRESS_RESPONSE")
    @Inject
    boolean mShouldDecompress;

    /**
     * Used by start to refuse playback when there is no active network.
     */
    @Inject
    ConnectivityManager mConnectivityManager;

    /**
     * Frame queues shared with the audio and video decoders. They are concurrent because decoder
     * threads drain them while this class and BufferingThread clear them and read their sizes.
     */
    private Queue<IFrame> mAudioQueue;
    private Queue<IFrame> mVideoQueue;

    protected PlayerInterface mPlayerFragment;
    protected UniFiMediaController mMediaController;
    protected Recording mRecording;
    protected Camera mCamera;
    protected Context mContext;
    protected HandlerThread mMessageHandlerThread;
    /**
     * Live stream transport for non-cloud sessions; null when nothing is streaming that way.
     */
    protected NVRVideoWebsocketThread mEmsWebsocket;
    /**
     * Name sent in every EMS command and matched against data-channel OPEN events in
     * onWebRtcEvent. It is null until the stream URL has been resolved, and again after a
     * disconnect or release.
     */
    protected String mEmsDataChannelName;
    protected DataChannel mEmsDataChannel;
    protected boolean mIsPlaying;
    /**
     * Set by the watchdog timer after it closes the EMS connections and cleared when data-channel
     * data arrives again, so one stall triggers only one close.
     */
    public boolean restartIndicator = false;
    /**
     * Set by pause. It gates the alert toast in startLiveStreamDataChannelConnection for a missing
     * peer connection.
     */
    private boolean mReportConnectionProblems;

    /**
     * Track ids compared with each packet's track id to route it; also sent to the server inside
     * the stream name.
     */
    int mAudioChannelId;
    int mVideoChannelId;
    /**
     * Stream channel chosen by generateUnifiEmsPlayer, such as "0", "1" or "2"; used in the stream
     * info request.
     */
    String mChannelId;

    private Handler mDecoderMessageHandler;

    private final String mName;
    protected Surface mSurface;
    private TrackDecoderAudio _audio;
    private TrackDecoderVideo _video;

    private boolean mAudioEnabled;
    private PlaylistLoader mPlaylistLoader;

    private FileCacheManager mFileCacheManager;
    private Playlist mPlaylist;
    /**
     * Watchdog timestamp in wall-clock milliseconds. It is refreshed on every start, on each chunk
     * of incoming data and when the status becomes PLAYING. The check timer acts when it grows
     * older than CHECK_PERIOD.
     */
    private long mLastTimeChecked;

    /**
     * Recording length taken from the playlist; setCurrentPositionMs stops the decoders once the
     * position reaches it. It stays 0 until a playlist is set.
     */
    private long mDuration;
    private STATUS mStatus = STATUS.STOPPED;
    private long mCurrentPositionMs;

    /**
     * Shared by both decoders to align presentation. Its start point moves on seek and resets when
     * a finished recording is replayed.
     */
    private Synchronizer _synchronizer = new Synchronizer();

    /**
     * Scratch results of initPayLoadSize, read right afterwards by processPacket(ByteBuffer). This
     * is shared state, so that path must not run on two threads at once.
     */
    private int mPayloadSizeOffset = 0;
    private int mPayloadSize = 0;
    private int mTotal = 0;

    protected Timer checkVideoPlayTimer = null;
    /**
     * Set by decoderInitializationException and cleared each time startDecoders restarts the
     * decoders.
     */
    private boolean mDecoderFailedToInitialize;
    private BufferingThread mBufferingThread;
    private SpeedControlCallback mSpeedControlCallback;
    private Subscription mSubscription;



    /**
     * Creates a player, choosing the stream channel from the camera's active channels and the network type.
     */
    public static UnifiEmsPlayer generateUnifiEmsPlayer(Context context, PlayerInterface playerInterface, UniFiMediaController mediaController
            , Camera camera, Recording recording, int audioChannel, int videoChannel, NetworkInfo info, String name){
        // Channel "2" is the fallback when the camera or the network info is missing, or when no
        // channel is active.
        String channel = "2";
        if (camera != null && info != null)
        {
            // On Wi-Fi the medium channel is preferred, then low, then high; other network types
            // try low first. For example, a camera with only its high channel active on mobile
            // data gets "0".
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                if(camera.isMediumResolutionChannelActive())
                    channel = "1";
                else if(camera.isLowResolutionChannelActive())
                    channel = "2";
                else if(camera.isHighResolutionChannelActive())
                    channel = "0";
            }
            else
            {
                if(camera.isLowResolutionChannelActive())
                    channel = "2";
                else if(camera.isMediumResolutionChannelActive())
                    channel = "1";
                else if(camera.isHighResolutionChannelActive())
                    channel = "0";
            }
        }
        return new UnifiEmsPlayer(context, playerInterface, mediaController, camera, recording, audioChannel, videoChannel, channel, name);
    }

    /**
     * Creates a live stream player for the given channel.
     */
    public static UnifiEmsPlayer generateUnifiEmsPlayer(Context context, PlayerInterface playerInterface, UniFiMediaController mediaController,
                                                        Camera camera, int audioChannel, int videoChannel, String channelId, String name){
        return new UnifiEmsPlayer(context, playerInterface, mediaController, camera, null, audioChannel, videoChannel, channelId, name);
    }

    public static String bytesToHex(byte[] bytes) {
        // Produces two hex digits per byte; for example {0x0A, (byte) 0xFF} gives "0AFF".
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking undoes sign extension, so a byte of -1 indexes entries 15 and 15 rather than
            // a negative slot.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static ByteBuffer cloneByteBuffer(ByteBuffer original, int extraCapacity) {
        // Capacity is the original's position plus extraCapacity, but put copies from index 0 up
        // to the original's limit. The limit must therefore not exceed that capacity, or put
        // throws BufferOverflowException.
        ByteBuffer clone = ByteBuffer.allocate(original.position() + extraCapacity);
        // Rewinding before and after means the copy always starts at index 0 and the original ends
        // at position 0, losing its earlier position.
        original.rewind();
        clone.put(original);
        original.rewind();
        // Flip leaves the clone readable from 0 up to the number of bytes copied; any extra
        // capacity lies past its limit.
        clone.flip();
        return clone;
    }

    public static ByteBuffer cloneByteBuffer(ByteBuffer original) {
        // Same copy with capacity equal to the original's; the clone's limit ends up at the
        // original's limit.
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        original.rewind();
        clone.put(original);
        original.rewind();
        clone.flip();
        return clone;
    }

    /**
     * Only the two generateUnifiEmsPlayer factories call this.
     */
    private UnifiEmsPlayer(Context context, PlayerInterface playerInterface, UniFiMediaController mediaController,
                           Camera camera, Recording recording, int audioChannel, int videoChannel, String channelId, String name) {
        mContext                = context;
        mPlayerFragment         = playerInterface;
        mMediaController        = mediaController;
        mCamera                 = camera;
        mRecording              = recording;
        mAudioChannelId         = audioChannel;
        mVideoChannelId         = videoChannel;
        mChannelId              = channelId;
        mName                   = name;
        mAudioQueue = new ConcurrentLinkedQueue<>();
        mVideoQueue = new ConcurrentLinkedQueue<>();

        // The @Inject fields are assigned by the adapter's injectMembers on an existing instance,
        // so they are not set yet here. The Session is therefore taken straight from the
        // application's object graph.
        Session session = ((ObjectGraphProvider) mContext.getApplicationContext()).getObjectGraph().get(Session.class);
        // Only recordings get a PlaylistLoader and file cache. The loader is fed through
        // rtcDataSource for cloud sessions and restDataSource otherwise. Those field initializers
        // have already run before this constructor body, so both sources exist at this point.
        if(mRecording != null){
            mFileCacheManager = new FileCacheManager(mContext);
            mPlaylistLoader = new PlaylistLoader(mContext, this,
                    session.isCloudConnection() ? rtcDataSource : restDataSource,
                    mFileCacheManager, mRecording.getId());
        }

        // The stall watchdog is created only for the single-camera live fragment.
        if(mPlayerFragment instanceof ViewCameraFragment) {
            if (checkVideoPlayTimer == null) {
                // Runs every 3 s after a 3 s delay and acts only while the player is playing.
                TimerTask checkVideoPlayTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (isPlaying()) {
                            // restartIndicator blocks repeated closes until onMessage sees data
                            // again.
                            if(!restartIndicator && ((System.currentTimeMillis() - mLastTimeChecked) > PlayerFragment.CHECK_PERIOD)) {
                                Timber.e("(System.currentTimeMillis() - mLastTimeChecked) > CHECK_PERIOD: restartCamera");
                                if(mPlayerFragment instanceof PlayerFragment) {
                                    // While the fragment is caching, only the timestamp is
                                    // refreshed, so the stall clock starts over instead of forcing
                                    // a restart.
                                    if(((PlayerFragment)mPlayerFragment).isCaching()) {
                                        mLastTimeChecked = System.currentTimeMillis();
                                        return;
                                    }
                                }
                                // The timestamp reset below gives the reconnect a full
                                // CHECK_PERIOD before the next check can fire.
                                mWebRTCConnectionFactory.closeEmsConnections();
                                restartIndicator = true;
                                mLastTimeChecked = System.currentTimeMillis();
                            }
                        }
                    }
                };
                // Cancelled in releasePlayer; restartPlay leaves it running.
                checkVideoPlayTimer = new Timer("check-video-timer");
                checkVideoPlayTimer.schedule(checkVideoPlayTask, 3000, 3000);
            }
        }
    }

    public UBNTWebRTCConnectionFactory getWebRTCConnectionFactory() {
        return mWebRTCConnectionFactory;
    }

    /**
     * Resets the time video data was last seen to now.
     */
    public void setVideoCheckTimberToCurrent(){
        mLastTimeChecked = System.currentTimeMillis();
    }

    @Override
    public long getmLastTimeChecked() {
        return mLastTimeChecked;
    }

    /**
     * Use this method to prepare the instance of this player for control and playback of a given media stream.
     */
    @Override
    public void preparePlayer(){
        Timber.d("preparePlayer");

        // A new handler thread is created on each prepare, and decoder messages are handled on it
        // rather than on the caller's thread.
        mMessageHandlerThread = new HandlerThread("PlayerEngine" + mName);
        mMessageHandlerThread.start();
        Looper runLoop = mMessageHandlerThread.getLooper();
        mDecoderMessageHandler = new MessageHandler(this, runLoop);

        try {
            // Preparing twice makes Otto throw IllegalArgumentException for an already registered
            // object; only other failures are logged.
            mUIBus.register(this);
        }
        catch (Exception ex) {
            if (!(ex instanceof IllegalArgumentException) || !"Object already registered.".equals(ex.getMessage()))
                Timber.w("Error registering UnifiEmsPlayer for UI Bus events. %s", ex.getMessage());
        }
        // Without a camera or its channel "0", no decoder size is known. Preparation stops here,
        // after the handler and bus are set up.
        if(mCamera==null) {
            Timber.d("mCamera is null, not preparing the player.");
            return;
        }
        Channel channel = mCamera.getChannel("0"); // use high res for this;
        if (channel == null) {
            Timber.d("High resolution channel not found, not preparing the player");
            return;
        }
        // The width and height of channel "0" size the video decoder, whichever channel is
        // actually streamed.
        int width = channel.getWidth();
        int height = channel.getHeight();
        // The speed control callback and each decoder are created once and reused by later
        // prepares.
        if(mSpeedControlCallback == null){
            mSpeedControlCallback = new SpeedControlCallback();
        }

        // the multi-camera player has no audio decoder
        if(!isMultiCameraPlayerFragment()) {
            if (_audio == null) {
                // A failing decoder constructor is only logged, and the field stays null.
                try {
                    _audio = new TrackDecoderAudio(mName, _synchronizer, mAudioQueue, mDecoderMessageHandler, this, mSpeedControlCallback, true);
                } catch (Exception ex) {
                    Timber.e(ex, null);
                }
            }
        }

        if (_video == null) {
            try {
                _video = new TrackDecoderVideo(mName, this, _synchronizer, mVideoQueue, mDecoderMessageHandler, this, mSpeedControlCallback, width, height);
            } catch (Exception ex) {
                Timber.e(ex, null);
            }
        }

        // Drops partial packet bytes from an earlier session so the new stream is parsed from a
        // packet boundary.
        _leftovers = null;
        isPayloadShorterThanTotal = false;

        if (mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            mMediaController.setEnabled(true);
        }

        // Start the threads.
        startDecoders();

        // Now start playback of the content.
        if (mRecording == null) {
            Timber.d("starting live stream playback.");
            try {
                // Cloud sessions pull the live stream over a WebRTC data channel; others open a
                // websocket to the NVR.
                if(mSession.isCloudConnection()){
                    startLiveStreamDataChannelConnection();
                }
                else{
                    startLiveStreamWebSocketConnection();
                }
            } catch(Exception ex) {
                Timber.e(ex, null);
            }
        } else {
            Timber.d("preparePlayer, starting playback.");
            try {
                // Recordings come through the WebRTC API in cloud sessions and through the REST
                // NVRService otherwise.
                if(mSession.isCloudConnection()){
                    startRecordingDataChannelConnection();
                }
                else{
                    startRecordingOverRestConnection();
                }
            }catch(Exception ex) {
                Timber.e(ex, null);
            }
        }
    }

    public boolean isRecordingPlayerFragment() {
        return mPlayerFragment != null && mPlayerFragment instanceof ViewRecordingFragment;
    }

    /**
     * Use this method to release the instance of this player after playback control operations are achieved.
     */
    @Override
    public void releasePlayer(){
        // Tears down in order: decoder message thread, bus registration, stream transport, pending
        // stream info request, watchdog timer, then the decoders.
        try {
            if (mMessageHandlerThread != null) {
                // quit stops the looper so no later decoder message is handled.
                mMessageHandlerThread.quit();
                mMessageHandlerThread.interrupt();
                mMessageHandlerThread = null;
                Timber.d("Message Handler thread interrupted.");
            }
        } catch (Exception ex) {
            Timber.e(ex, null);
        }

        try {
            mUIBus.unregister(this);
        }
        catch (Exception ex) {
            // Unregistering an object that was never registered throws IllegalArgumentException,
            // which is expected here and not logged.
            if (!(ex instanceof IllegalArgumentException))
                Timber.w(ex, "Error unregistering UnifiEmsPlayer for UI Bus events.");
        }

        if(mSession.isCloudConnection()) {
            try {
                // The pause goes out before the channel name is cleared, because sendEmsCommand
                // puts that name in the command.
                sendEmsCommand(PAUSE_STREAM);
            }
            catch (IllegalStateException ex) {
                Timber.e("Error pausing video stream %s. Reason: %s", mEmsDataChannelName, ex.getMessage());
            }
            // the data channel is left open; only the references are dropped
            mEmsDataChannel = null;
            mEmsDataChannelName = null;
        }
        else if(mEmsWebsocket != null) {
            mEmsWebsocket.stopWebsocketService();
            mEmsWebsocket = null;
        }

        cancelStreamInfoRequest();

        if (checkVideoPlayTimer != null) {
            checkVideoPlayTimer.cancel();
            checkVideoPlayTimer = null;
        }

        stopDecoders();
        // Relies on mPlayerFragment being non-null.
        mPlayerFragment.updatePlayerControls();
        mSurface = null;
    }

    @Override
    public void setSurface(Surface surface) {
        // A new surface starts the decoders and always leaves audio muted, with mAudioEnabled
        // cleared to match.
        mSurface = surface;
        startDecoders();
        disableAudio();
        mAudioEnabled = false;
    }

    /**
     * Use this method to release and restart the instance of this player to pause and play.
     */
    @Override
    public void restartPlay(){
        // Runs the same teardown as releasePlayer but keeps the watchdog timer, then the same
        // setup as preparePlayer. Unlike preparePlayer, it also creates the audio decoder for the
        // multi-camera fragment.
        try {
            if (mMessageHandlerThread != null) {
                mMessageHandlerThread.quit();
                mMessageHandlerThread.interrupt();
                mMessageHandlerThread = null;
                Timber.d("Message Handler thread interrupted.");
            }
        } catch (Exception ex) {
            Timber.e(ex, null);
        }

        try {
            mUIBus.unregister(this);
        }
        catch (Exception ex) {
            if (!(ex instanceof IllegalArgumentException))
                Timber.w(ex, "Error unregistering UnifiEmsPlayer for UI Bus events.");
        }

        if(mSession.isCloudConnection()) {
            try {
                sendEmsCommand(PAUSE_STREAM);
            }
            catch (IllegalStateException ex) {
                Timber.e("Error pausing video stream %s. Reason: %s", mEmsDataChannelName, ex.getMessage());
            }
            // the data channel is left open; only the references are dropped
            mEmsDataChannel = null;
            mEmsDataChannelName = null;
        }
        else if(mEmsWebsocket != null) {
            mEmsWebsocket.stopWebsocketService();
            mEmsWebsocket = null;
        }

        cancelStreamInfoRequest();

        stopDecoders();
        mPlayerFragment.updatePlayerControls();

        mMessageHandlerThread = new HandlerThread("PlayerEngine" + mName);
        mMessageHandlerThread.start();
        Looper runLoop = mMessageHandlerThread.getLooper();
        mDecoderMessageHandler = new MessageHandler(this, runLoop);

        try {
            mUIBus.register(this);
        }
        catch (Exception ex) {
            if (!(ex instanceof IllegalArgumentException) || !"Object already registered.".equals(ex.getMessage()))
                Timber.w("Error registering UnifiEmsPlayer for UI Bus events. %s", ex.getMessage());
        }
        if(mCamera==null) {
            Timber.d("mCamera is null, not preparing the player.");
            return;
        }
        Channel channel = mCamera.getChannel("0"); // use high res for this;
        if (channel == null) {
            Timber.d("High resolution channel not found, not preparing the player");
            return;
        }
        int width = channel.getWidth();
        int height = channel.getHeight();

        if(mSpeedControlCallback == null){
            mSpeedControlCallback = new SpeedControlCallback();
        }

        if (_audio == null) {
            try {
                _audio = new TrackDecoderAudio(mName, _synchronizer, mAudioQueue, mDecoderMessageHandler, this, mSpeedControlCallback, true);
            } catch (Exception ex) {
                Timber.e(ex, null);
            }
        }
        if (_video == null) {
            try {
                _video = new TrackDecoderVideo(mName, this, _synchronizer, mVideoQueue, mDecoderMessageHandler, this, mSpeedControlCallback, width, height);
            } catch (Exception ex) {
                Timber.e(ex, null);
            }
        }

        _leftovers = null;
        isPayloadShorterThanTotal = false;

        if (mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            mMediaController.setEnabled(true);
        }

        // Start the threads.
        startDecoders();

        // Now start playback of the content.
        if (mRecording == null) {
            Timber.d("starting live stream playback.");
            try {
                if(mSession.isCloudConnection()){
                    startLiveStreamDataChannelConnection();
                }
                else{
                    startLiveStreamWebSocketConnection();
                }
            } catch(Exception ex) {
                Timber.e(ex, null);
            }
        } else {
            Timber.d("preparePlayer, starting playback.");
            try {
                if(mSession.isCloudConnection()){
                    startRecordingDataChannelConnection();
                }
                else{
                    startRecordingOverRestConnection();
                }
            }catch(Exception ex) {
                Timber.e(ex, null);
            }
        }
    }

    @Override
    public boolean hasSurface() {
        return mSurface != null;
    }

    @Override
    public void blockingClearSurface() {
        mSurface = null;
    }

    @Override
    public long getCurrentPosition() {
        return getDuration() == UNKNOWN_TIME ? 0 : getCurrentPositionMs();
    }

    public boolean isVideoChannelActive() {
        // In cloud sessions any data channel that is not CLOSED or CLOSING counts as active, so a
        // CONNECTING one does too. Locally the websocket must exist and be open. With no channel
        // or socket the result is false.
        if(mSession.isCloudConnection()) {
            if (mEmsDataChannel != null) {
                return mEmsDataChannel.state() != DataChannel.State.CLOSED
                        && mEmsDataChannel.state() != DataChannel.State.CLOSING;
            }
        }
        else{
            if (mEmsWebsocket != null && mEmsWebsocket.getWebSocket() != null) {
                return mEmsWebsocket.getWebSocket().isOpen();
            }
        }
        return false;
    }

    /**
     * Returns null when no data channel is held, such as after releasePlayer or before the OPEN
     * event arrives.
     */
    public DataChannel.State getDataChannelState() {
        if (mEmsDataChannel != null) {
            return mEmsDataChannel.state();
        }
        return null;
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public boolean isAudioEnabled() {
        return mAudioEnabled;
    }

    /**
     * Use this method to toggle the state of the audio channel.
     */
    @Override
    public void toggleAudio() {
        Timber.d("toggleAudio.");
        mAudioEnabled = !mAudioEnabled;
        if(mAudioEnabled){
            enableAudio();
        }
        else{
            disableAudio();
        }
    }

    public void postRestartEvent() {
        // Asks bus subscribers to restart the EMS connection; the observer posts the same event
        // when a PlayerFragment's data channel closes.
        mUIBus.post(new WebRtcEvent(WebRtcEvent.CONNECTION_TYPE.EMS, WebRtcEvent.EVENT_TYPE.CONNECTION, null, WebRtcEvent.STATUS.RESTARTED));
    }

    /**
     * Use this method to start the playback of stream information previously prepared.
     */
    @Override
    public void start() {
        // With no active network, the player does not start and an alert toast is shown instead.
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if(networkInfo== null){
            Timber.e("Network is down. Aborting EMS player startup.");
            mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT,
                    mContext.getString(R.string.error_network_error),
                    mContext.getString(R.string.error_no_network_available), 0));
            return;
        }
        // A live cloud stream needs the EMS peer connection. If it is missing, the fragment is
        // shown as starting, a connection is requested and preparePlayer is not called.
        if(mRecording == null && mSession.isCloudConnection() ){
            if( mWebRTCConnectionFactory.getEmsPeerConnection()==null){
                Timber.d("emsPeerConnection is null, returning");
                mPlayerFragment.playbackIsStarting(true, true);
                mWebRTCConnectionFactory.connectToEms();
                return;
            }
        }
        preparePlayer();
    }

    /**
     * Use this method to pause the playback of stream information that is already in place.
     */
    @Override
    public void pause() {
        // Cloud sessions keep the data channel and only ask the server to pause. Local sessions
        // drop the websocket and any stream info request still pending.
        mIsPlaying = false;
        mPlayerFragment.playbackHasStopped();

        stopDecoders();

        if(mSession.isCloudConnection()) {
            try {
                sendEmsCommand(PAUSE_STREAM);
            }
            catch(IllegalStateException ex) {
                Timber.e(ex, "Error pausing video stream %s. Reason: %s", mEmsDataChannelName, ex.getMessage());
            }

        } else {
            cancelStreamInfoRequest();
            if (mEmsWebsocket != null) {
                mEmsWebsocket.stopWebsocketService();
                mEmsWebsocket = null;
            }
        }

        mReportConnectionProblems = true;
    }

    public boolean isMultiCameraPlayerFragment(){
        // True for any fragment that is neither a ViewRecordingFragment nor a PlayerFragment.
        return  mPlayerFragment!=null && !isRecordingPlayerFragment()
                && !(mPlayerFragment instanceof PlayerFragment)
                && (mPlayerFragment instanceof PlayerInterface) ;
    }

    /**
     * Listens for WebRTC events in order to connect properly after establishing a WebRTC connection.
     */
    @Subscribe
    public void onWebRtcEvent(WebRtcEvent event) {
        Timber.d("restart received WebRtcEvent %s", event);

        // A disconnected EMS connection clears the channel name, so OPEN events for the old stream
        // no longer match below.
        if(event.getConnectionType() == WebRtcEvent.CONNECTION_TYPE.EMS &&
                event.getEventType() == WebRtcEvent.EVENT_TYPE.CONNECTION &&
                event.getStatus() == WebRtcEvent.STATUS.DISCONNECTED)
        {
            Timber.d("restart received WebRtcEvent DISCONNECTED mEmsDataChannelName = null");
            mEmsDataChannelName = null;
            mIsPlaying = false;
        }

        Timber.d("restart creating ems data channel observer for %s before", mEmsDataChannelName);

        // The observer is attached only when the channel that opened is this player's own, matched
        // by the name set in startLiveStreamDataChannelConnection.
        if(event.getConnectionType() == WebRtcEvent.CONNECTION_TYPE.EMS &&
                event.getEventType() == WebRtcEvent.EVENT_TYPE.DATA_CHANNEL &&
                event.getStatus() == WebRtcEvent.STATUS.OPEN &&
                event.getConnectionName() != null &&
                event.getConnectionName().equals(mEmsDataChannelName))
        {
            Timber.d("restart creating ems data channel observer for %s", mEmsDataChannelName);

            mEmsDataChannel = mWebRTCConnectionFactory.getEmsDataChannel(event.getConnectionName());
            if(mEmsDataChannel != null){
                mEmsDataChannel.registerObserver(new EmsDataChannelObserver());
            }
        }
    }

    /**
     * Watches this player's EMS data channel: a close stops playback and asks for a restart, and
     * each message goes to the packet parser.
     */
    class EmsDataChannelObserver implements DataChannel.Observer{

        @Override
        public void onBufferedAmountChange(long amount) {
            Timber.w("onBufferedAmountChange: %d", amount);
        }

        @Override
        public void onStateChange() {
            Timber.d("restart onStateChange, video data channel " +  (mEmsDataChannel == null ? null : mEmsDataChannel.state() ));

            // Live fragments restart: a PlayerFragment through a RESTARTED bus event, other
            // fragments directly. The watchdog clock is reset so the timer does not close
            // connections again right away.
            if(mEmsDataChannel != null && mEmsDataChannel.state() == DataChannel.State.CLOSED) {
                mIsPlaying = false;
                mPlayerFragment.playbackHasStopped();
                if (!isRecordingPlayerFragment()) {
                    if(mPlayerFragment instanceof PlayerFragment){
                        mUIBus.post(new WebRtcEvent(WebRtcEvent.CONNECTION_TYPE.EMS, WebRtcEvent.EVENT_TYPE.CONNECTION, null, WebRtcEvent.STATUS.RESTARTED));
                    }else if(mPlayerFragment instanceof  PlayerInterface){
                        mPlayerFragment.restartCamera();
                    }

                    mLastTimeChecked = System.currentTimeMillis();
                }
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            try {
                // Fresh data ends a stall: the watchdog clock is reset and a new close is allowed.
                mLastTimeChecked = System.currentTimeMillis();
                restartIndicator = false;

                feedData(buffer.data);
            }catch(Exception ex){
                Timber.e(ex, "onMessage byte feedData error");
            }
        }
    }

    /**
     * Needs the recording's PlaylistLoader. Takes the duration from the playlist, starts fetching
     * content and tidies the file cache.
     */
    public void setPlaylist(Playlist playlist){
        mPlaylistLoader.setPlaylist(playlist);
        mDuration = playlist.getDuration();

        mPlaylistLoader.retrieveMoreContent();
        mFileCacheManager.cleanup();
    }

    public void startDecoders(){
        // Does nothing without a surface; setSurface calls this again once one exists.
        if(mSurface != null){
            setStatus(STATUS.BUFFERING);
            // Old frames are dropped so decoding restarts from fresh input.
            mVideoQueue.clear();
            mAudioQueue.clear();
            mDecoderFailedToInitialize = false;

            if(_audio != null){
                _audio.start("Audio", mSurface);
            }
            if(_video != null){
                _video.start("Video", mSurface);
            }

            // A finished recording replays from 0. Otherwise the loader and synchronizer resume at
            // the current position, which seekTo may have set while paused.
            if(mRecording != null) {
                if (mPlaylistLoader.isFinished()) {
                    setCurrentPositionMs(0);
                    mPlaylistLoader.reset();
                    _synchronizer.resetPlayerStart();
                    _video.flush();
                    if(_audio != null){
                        _audio.flush();
                    }
                } else {
                    _synchronizer.setPlayerStart(getCurrentPositionMs());
                    mPlaylistLoader.seekTo(getCurrentPositionMs());
                    mPlaylistLoader.retrieveMoreContent();
                }

                // Only one BufferingThread runs at a time; the old one is interrupted before a new
                // one starts.
                if(mBufferingThread != null)
                    mBufferingThread.interrupt();
                mBufferingThread = new BufferingThread();
                mBufferingThread.start();
            }
        }
        else{
            Timber.i("start called but mSurface does not yet exist.");
        }
    }

    public void stopDecoders(){
        // Closes both decoders, empties their queues, ends buffering and reports STOPPED.
        mIsPlaying = false;

        if(_audio != null){
            _audio.close();
        }

        if(_video != null){
            _video.close();
        }
        mVideoQueue.clear();
        mAudioQueue.clear();
        if(mBufferingThread != null){
            mBufferingThread.interrupt();
            mBufferingThread = null;
        }
        setStatus(STATUS.STOPPED);
    }

    public STATUS getStatus() {
        return mStatus;
    }

    public void setStatus(STATUS status) {
        if (status == null) {
            throw new NullPointerException("status cannot be null.");
        }

        mStatus = status;
        // Each status is also pushed to the fragment. BUFFERING shows the starting state, PLAYING
        // marks playback and refreshes the watchdog clock, and STOPPED reports the stop.
        switch(status) {
            case BUFFERING:
                Timber.d("onStateChanged buffering");
                mPlayerFragment.playbackIsStarting(true, false);
                break;

            case PLAYING:
                Timber.d("onStateChanged playing");
                mIsPlaying = true;
                mLastTimeChecked = System.currentTimeMillis();
                mPlayerFragment.playbackHasStarted(0);
                break;

            case STOPPED:
                Timber.d("onStateChanged stopped");
                // Playback was stopped for some reason.
                mIsPlaying = false;
                mPlayerFragment.playbackHasStopped();
                break;
        }
    }

    @Override
    public void seekTo(long pos) {
        // We can only seek if this is recorded playback.
        if(mIsPlaying) {
            if (mRecording == null) {
                Timber.w("seekTo not implemented for live stream.");
                return;
            }

            if(_audio != null){
                _audio.close();
            }
            if(_video != null){
                _video.close();
            }
            if(mBufferingThread != null){
                mBufferingThread.interrupt();
                mBufferingThread = null;
            }

            // May stop the decoders at once when pos is at or past the duration.
            setCurrentPositionMs(pos);
            setStatus(STATUS.BUFFERING);

            mVideoQueue.clear();
            mAudioQueue.clear();

            // The loader returns the start time it actually seeks to, and the synchronizer uses
            // that as its new origin.
            long newStartTime = mPlaylistLoader.seekTo(pos);

            _synchronizer.setPlayerStart(newStartTime);

            if(_audio != null)
                _audio.start("Audio", mSurface);
            if(_video != null)
                _video.start("Video", mSurface);

            mPlaylistLoader.retrieveMoreContent();

            mBufferingThread = new BufferingThread();
            mBufferingThread.start();
        }
        else{
            if (mRecording == null) {
                Timber.w("seekTo not implemented for live stream.");
                return;
            }
            setCurrentPositionMs(pos);
            long newStartTime = mPlaylistLoader.seekTo(pos);
            _synchronizer.setPlayerStart(newStartTime);
        }
    }


    public long getCurrentPositionMs() {
        return mCurrentPositionMs;
    }

    private void setCurrentPositionMs(long currentPositionMs) {
        // Fed by VIDEO_TIMESTAMP messages from the decoders. For example, with mDuration 60000 a
        // timestamp of 60000 ends playback; live streams never stop here.
        mCurrentPositionMs = currentPositionMs;
        // Playback is finished if the current time is past
        // the total duration.
        if(mRecording != null && mCurrentPositionMs >= mDuration) {
            stopDecoders();
        }
    }

    @Override
    public long getDuration() {
        // Reports 0 instead of the -1 sentinel.
        return mDuration == UNKNOWN_TIME ? 0 : mDuration;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Buffer progress is not tracked; the result is always 0.
        return 0;
    }

    /**
     * Parses data-channel bytes into packets across message boundaries.
     */
    public void feedData(ByteBuffer bb) throws Exception {
        // If we have leftovers, concatenate the leftovers with the new data and supply as one buffer.
        // We read through the original buffer until the position equals the limit,
        // and then store the remaining bytes as leftovers until the next call to feedData().
        if ((_leftovers != null) &&
                (_leftovers.remaining() != 0)) {

            // Concatenate the leftover bytes with the new bytes and feed them into the buffer.
            _leftovers = ByteBufferCache.append(_leftovers, bb);
            // With pending leftovers, the new bytes are appended and the joined buffer is parsed.
            // Bytes it cannot finish stay in _leftovers, past its position.
            feedDataInternal(_leftovers);
        } else {
            feedDataInternal(bb);
            // An incomplete trailing packet leaves bb's position at its first byte, so those bytes
            // are kept for the next call.
            if (bb.remaining() > 0) {
                // If there are any leftover bytes, save them until the rest arrive in the next call.
                if (_leftovers == null) {
                    _leftovers = ByteBufferCache.getInstance(bb);
                } else {
                    _leftovers = ByteBufferCache.append(_leftovers, bb);
                }
            }
        }
    }

    private void feedDataInternal(ByteBuffer bb) throws Exception {
        // Loops until readPacketInternal returns null, so each packet it returns must leave bb
        // past that packet's bytes.
        while (true) {
            Packet packet = readPacketInternal(bb);
            if (packet == null)
                break;
            processPacket(packet);
        }
    }

    /**
     * A single instance is reused by readPacketInternal, so each packet must be fully processed
     * before the next one is read.
     */
    private Packet _packet = new Packet(); // global packet object

    private Packet readPacketInternal(ByteBuffer bb) throws Exception {

        // Fewer than 8 bytes cannot hold the flag words, so nothing is consumed.
        if (bb.remaining() < 8) {
            return null;
        }

        // Mark the first position.
        int posFirstByte = bb.position();

        // _headerFlags and payload size are packed into the first two word; extract _headerFlags and total length first
        bb.get(_packet._headerFlags);

        // After init, _packet._payloadSizeOffset says where the size field is read from.
        _packet.init(posFirstByte);

        // check that we have minimum number of bytes for the header; note that for some frames payload size starts later in the header...
        bb.position(posFirstByte);

        // Check that we have enough bytes for the size field in the header.
        if(bb.remaining() < _packet._payloadSizeOffset + 4) {
            // The position was already restored to the first byte, so the partial packet stays for
            // the next call.
            return null;
        }

        // Reposition for payload size component.
        bb.position(posFirstByte+_packet._payloadSizeOffset);

        // get payloadsize starting a position
        _packet._payloadSize = bb.getInt();

        // a negative payload size cannot be framed; discard the buffered bytes
        if(_packet._payloadSize < 0) {
            Timber.e("[%s], Malformed UBNT protocol packet header", mName);
            // Moving to the limit leaves nothing for feedData to keep, so parsing resumes with the
            // next message.
            bb.position(bb.limit());
            return null;
        }

        // reposition to header byte to compare flags with instructions below...
        bb.position(posFirstByte);

        // check that we have all other bytes of header and payload
        if(bb.remaining() < _packet.getTotalSize()) {
            return null;
        }

        // Ties the packet to bb at its first header byte; processPacket reads it back through
        // getBuffer.
        _packet.attachBuffer(bb, posFirstByte);

        // instead of creating new copy each time have a packet that will be attached to buffer; the packet is valid only until new packet is requested
        return _packet;
    }

    /**
     * Process packet from getter, where we know the type...
     *
     * @param packet
     */
    void processPacket(Packet packet) {
        // Packets whose track id matches neither channel are dropped.
        if(packet._trackId == mAudioChannelId) {
            if (_audio != null) {
                _audio.processPacket(packet.getBuffer(), true);
            }
        }
        else if(packet._trackId == mVideoChannelId) {
            if (_video != null) {
                _video.processPacket(packet.getBuffer(), false);
            }
        }
    }

    /**
     * Processes a single UBNT protocol packet and hands it to the decoder of its track.
     *
     * @param bb
     */
    public void processPacket(ByteBuffer bb) {
        // Used for websocket data. bb must hold one packet starting at index 0, and anything
        // shorter than its computed total is dropped rather than buffered.
        if(bb == null || bb.limit() < 8) {
            return;  // this should not happen
        }
        // For example, header bytes 0x10 0x00 0x01 0x11 pass the check below, since 0x10 ^ 0x00 ^
        // 0x01 = 0x11.
        byte[] headerWord = new byte[4];

        // extract header
        bb.position(0);
        // read header bytes
        bb.get(headerWord);

        byte rcc = headerWord[1]; // high byte of the track id
        byte rfs = headerWord[2]; // low byte of the track id
        byte rmbz = headerWord[3]; // xor of the first three header bytes
        // validates that RCC, RFS and RMBZ bytes follow the UBNT protocol spec
        if(rmbz != (rcc^rfs^headerWord[0])) {
            Timber.e("[%s], Stray non UBNT protocol packet byte", mName);
            return;
        }

        // Fills mPayloadSizeOffset, mPayloadSize and mTotal; an mTotal of -1 marks a header it
        // cannot size.
        initPayLoadSize(bb);

        if(mTotal < 0) {
            Timber.e("[%s], Malformed UBNT protocol packet header", mName);
            return;
        }

        // check that we have minimum number of bytes for the header; the payload size must be within the frame buffer...
        bb.position(0);
        // Check that we have enough bytes for the size field in the header.
        if(bb.remaining() < mPayloadSizeOffset + 4) {
            // The flag records the short packet; its bytes are not kept.
            isPayloadShorterThanTotal = true;
            return;
        }

        // check that we have all other bytes of header and payload
        bb.position(0);
        if(bb.remaining() < getTotalSize()) {
            isPayloadShorterThanTotal = true;
            return;
        }

        // For example, rcc 0x01 and rfs 0x02 give track 258. Masking with 0xff stops a negative
        // byte from spreading sign bits.
        int channel = (((rcc & 0xff) << 8) | (rfs & 0xff));

        if(channel == mAudioChannelId) {
            if(_audio != null) {
                _audio.processPacket(bb, true);
            }
        } else if(channel == mVideoChannelId) {
            if(_video != null) {
                _video.processPacket(bb, false);
            }
        }
    }

    @Override
    public void processMP4Frame(Frame frame) {
        // Frames arrive from the PlaylistLoader for recordings. AAC goes to the audio decoder,
        // H264 to the video decoder, and other track types are ignored.
        if(frame == null){
            return;
        }

        switch(frame.getTrack().getType()){
            case Track.TRACK_TYPE_AAC: // audio
                if(_audio != null){
                    _audio.processMP4Frame(frame);
                }
                break;

            case Track.TRACK_TYPE_H264: // video
                if(_video != null) {
                    _video.processMP4Frame(frame);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Use this method to enable the playback of audio associated with the stream to which this
     * player instance is connected.
     */
    @Override
    public void enableAudio() {
        // The fragment always gets audioOn, but a volume is reported only when an audio decoder
        // exists, which is not the case in the multi-camera player.
        if(_audio != null) {
            _audio.enableAudio();
            mPlayerFragment.volumeChanged(1.0f);
        }
        mPlayerFragment.audioOn();
    }

    /**
     * Use this method to disable the playback of audio associated with the stream to which this
     * player instance is connected.
     */
    @Override
    public void disableAudio() {
        if(_audio != null) {
            _audio.disabledAudio();
            mPlayerFragment.volumeChanged(0.0f);
        }
        mPlayerFragment.audioOff();
    }

    public void setVolume(float volume) {
        // Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 1) {
            volume = 1;
        }

        if(_audio != null) {
            _audio.setVolume(volume);
            mPlayerFragment.volumeChanged(volume);
        }
    }

    public boolean isAudioDecoderAlive() {
        if(_audio != null){
            return _audio.isAlive();
        }
        return false;
    }

    public boolean isVideoDecoderAlive() {
        if(_video != null){
            return _video.isAlive();
        }
        return false;
    }

    @Override
    public void workerHasStarted(TrackDecoder decoder) {
        Timber.d("%s worker has started.", decoder.getName());
    }

    @Override
    public void workerHasStopped(TrackDecoder decoder) {
        Timber.d("%s worker has stopped.", decoder.getName());
        setStatus(STATUS.STOPPED);
    }

    @Override
    public void decoderHasStarted(TrackDecoder decoder) {
        Timber.d("%s decoder has started.", decoder.getName());
    }

    @Override
    public void decoderHasStopped(TrackDecoder decoder) {
        Timber.d("%s decoder has stopped.", decoder.getName());
        setStatus(STATUS.STOPPED);
    }

    @Override
    public void decoderInitializationException(TrackDecoder decoder, Exception ex) {
        Timber.d("%s decoder had an initialization exception. %s", decoder.getName(), ex.getMessage());
        // Record that this decoder failed to initialize correctly.
        mDecoderFailedToInitialize = true;
        setStatus(STATUS.STOPPED);
    }

    public boolean isDecoderFailedToInitialize() {
        return mDecoderFailedToInitialize;
    }

    protected void startLiveStreamDataChannelConnection(){
        // Playing is set up front so the watchdog covers the start, and the failure paths below
        // set it back.
        mIsPlaying = true;
        mLastTimeChecked = System.currentTimeMillis();

        // If the data channel is already open, re-use the
        // existing connection and resume the stream.
        if (mEmsDataChannel != null &&
                mEmsDataChannel.state() == DataChannel.State.OPEN) {
            // An open channel is reused by simply asking the server to play again.
            try {
                // resume the existing stream.
                sendEmsCommand(PLAY_STREAM);
            }
            catch(IllegalStateException ex) {
                Timber.e("Could not restart existing video stream %s. Reason: %s", mEmsDataChannelName, ex.getMessage());
                mIsPlaying = false;
            }
        }
        else {
            // Otherwise the stream name is requested over the WebRTC API; a return of -1 means the
            // request was not sent.
            int status = mWebRTCConnectionFactory.sendApiRequest(
                    "/api/2.0/stream/" + mCamera.getId() + "/" + mChannelId + "/url",
                    "GET",
                    null,
                    null,
                    new JsonResponseHandler(mShouldDecompress) {
                        @Override
                        public void processResponse(int statusCode, List<Header> headers, JSONObject response) {
                            try {
                                JSONArray jsonObject = response.optJSONArray("data");

                                // A response without data[0].streamName is ignored and leaves
                                // mIsPlaying set.
                                if (jsonObject == null ||
                                        jsonObject.length() <= 0 ||
                                        !jsonObject.getJSONObject(0).has("streamName")) {
                                    return;
                                }

                                PeerConnection peerConnection = mWebRTCConnectionFactory.getEmsPeerConnection();
                                // The alert is raised only after a pause. On a first start, a
                                // missing peer connection does not prevent the name from being
                                // set.
                                if(mReportConnectionProblems && peerConnection == null) {
                                    Timber.d("emsPeerConnection is null, returning");
                                    mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT, mContext.getString(R.string.error_network_error),
                                            mContext.getString(R.string.error_unable_to_initiate_webrtc_connection, "WR-05"), 0));
                                    return;
                                }

                                // For example, stream name "cam1" with audio id 1 and video id 2
                                // gives "cam1?type=ubnt&audioId=1&videoId=2". The name must be set
                                // before PLAY_STREAM so that onWebRtcEvent can match the channel's
                                // OPEN event.
                                String streamName = jsonObject.getJSONObject(0).getString("streamName");
                                // Sets the channel ID to the format ubnt.
                                mEmsDataChannelName = String.format("%s?type=ubnt&audioId=%d&videoId=%d", streamName,
                                        mAudioChannelId,
                                        mVideoChannelId);
                                Timber.d("Opening EMS video data channel: " + mEmsDataChannelName);
                                try {
                                    sendEmsCommand(PLAY_STREAM);
                                } catch(IllegalStateException ex) {
                                    Timber.e("Could not start new video stream %s. Reason: %s", mEmsDataChannelName, ex.getMessage());
                                    mIsPlaying = false;
                                }
                            } catch (Exception ex) {
                                Timber.e(ex, null);
                                mIsPlaying = false;
                            }
                        }
                    });
            if(status == -1){
                Timber.d("Video stream did not start, setting mIsPlaying to false.");
                mIsPlaying = false;
            }
        }
    }

    /** Drops a stream info request still pending, so no websocket is opened for it. */
    private void cancelStreamInfoRequest() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    protected void startLiveStreamWebSocketConnection(){
        mIsPlaying = true;
        mLastTimeChecked = System.currentTimeMillis();
        // The subscription is kept so that pause, restart and release can cancel a request still
        // pending.
        mSubscription = getmNvrService().getStreamInfo(mCamera.getId(), mChannelId).subscribe(new Action1<Response>() {
            @Override
            public void call(Response response) {
                try {
                    String jsonString = NetworkUtils.getResponseBodyAsString(response, false);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    if(jsonArray == null || jsonArray.length() <= 0 || !jsonArray.getJSONObject(0).has("streamName")){
                        return;
                    }

                    // Uses the same stream name format as the data-channel path.
                    String streamParams = String.format("%s?type=ubnt&audioId=%d&videoId=%d", jsonArray.getJSONObject(0).getString("streamName"),
                            mAudioChannelId,
                            mVideoChannelId);
                    Timber.d("Opening EMS websocket: " + streamParams);
                    mEmsWebsocket = new NVRVideoWebsocketThread(mContext, streamParams);
                    mEmsWebsocket.startWebsocketService(
                            new DataCallback() {
                                @Override
                                public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
                                    // Every incoming chunk re-reports playback as started and
                                    // refreshes the watchdog clock.
                                    mPlayerFragment.playbackHasStarted(500);
                                    mLastTimeChecked = System.currentTimeMillis();

                                    try {
                                        ByteBuffer bb;
                                        // Each ByteBuffer in the list is parsed as one whole
                                        // packet and then returned to the pool. recycle in finally
                                        // empties the list even if parsing throws.
                                        while (byteBufferList.size() > 0) {
                                            bb = byteBufferList.remove();
                                            processPacket(bb);
                                            ByteBufferList.reclaim(bb);
                                        }
                                    } catch (Exception ex) {
                                        Timber.w(ex, "EMS websocket had problems(1).");
                                    } finally {
                                        byteBufferList.recycle();
                                    }
                                }
                            }, new CompletedCallback() {
                                @Override
                                public void onCompleted(Exception ex) {
                                    // An error also stops the websocket service; either way the
                                    // fragment is told playback stopped.
                                    if (ex != null) {
                                        Timber.w(ex, "EMS websocket had problems(2).");
                                        if(mEmsWebsocket != null){
                                            mEmsWebsocket.stopWebsocketService();
                                        }
                                        mPlayerFragment.playbackHasStopped();
                                    } else {
                                        Timber.d("onCompleted called. Player has stopped.");
                                        mPlayerFragment.playbackHasStopped();
                                    }
                                }
                            });
                }catch(Exception e){
                    Timber.e(e, null);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable t) {
                // Failures are reported on the bus, and mIsPlaying is left as it was.
                mUIBus.post(new NetworkErrorEvent("Unable to retrieve stream info.", null, false, t));
            }
        });
    }

    protected void sendEmsCommand(String serverCommand) throws IllegalStateException{
        // Builds {"command": ..., "parameters": {"name": ...}}. If mEmsDataChannelName is null,
        // org.json's put drops the name key, so parameters goes out empty.
        JSONObject json = new JSONObject();
        try {
            json.put("command", serverCommand);
            JSONObject parameters = new JSONObject();
            parameters.put("name", mEmsDataChannelName);
            json.put("parameters", parameters);
        }catch(JSONException ex){
            Timber.w(ex, "sendEmsCommand could not create json. %s", ex.getMessage());
        }
        // IllegalStateException from the factory reaches the caller, and each caller in this class
        // catches that type.
        mWebRTCConnectionFactory.sendEmsCommand(json.toString());
    }

    protected void startRecordingDataChannelConnection() {
        // A playlist fetched earlier is reused and playback resumes at once. Otherwise
        // playlist.json is requested over WebRTC, and setPlaylist starts loading it.
        mIsPlaying = true;
        mLastTimeChecked = System.currentTimeMillis();
        if(mPlaylist != null) {
            startDecoders();
        }
        else {
            int status = mWebRTCConnectionFactory.sendApiRequest(
                    "/api/2.0/video/recording/" + mRecording.getId() + "/playlist.json",
                    "GET",
                    null,
                    null,
                    new JsonResponseHandler(mShouldDecompress) {
                        @Override
                        public void processResponse(int statusCode, List<Header> headers, JSONObject response) {
                            try {
                                mPlaylist = new Playlist(response);
                                setPlaylist(mPlaylist);
                            } catch (Exception ex) {
                                Timber.e(ex, null);
                                mIsPlaying = false;
                            }
                        }
                    }
            );

            // A return of -1 means the request was not sent, so nothing will call setPlaylist.
            if(status == -1){
                Timber.d("Video stream did not start, setting mIsPlaying to false.");
                mIsPlaying = false;
            }
        }
    }

    protected void startRecordingOverRestConnection(){
        // Same as the WebRTC path, but the playlist comes from the NVRService, and failures post a
        // NetworkErrorEvent.
        mIsPlaying = true;
        mLastTimeChecked = System.currentTimeMillis();
        if(mPlaylist != null) {
            startDecoders();
        }
        else {
            getmNvrService().getPlaylist(mRecording.getId())
                    .subscribe(new Action1<Response>() {
                                   @Override
                                   public void call(Response response) {
                                       try {
                                           String jsonString = NetworkUtils.getResponseBodyAsString(response, false);
                                           JSONObject jsonObject = new JSONObject(jsonString);
                                           mPlaylist = new Playlist(jsonObject);
                                           setPlaylist(mPlaylist);
                                       } catch (Exception ex) {
                                           Timber.e(ex, null);
                                           mIsPlaying = false;
                                       }
                                   }

                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    mUIBus.post(new NetworkErrorEvent("Unable to retrieve playlist.", null, false, throwable));
                                    mIsPlaying = false;
                                }
                            });
        }
    }

    private NVRService getmNvrService() {
        // Falls back to the object graph when injection has not filled mNvrService, switching the
        // application to production mode first.
        NVRService nvrService = mNvrService;

        if (nvrService == null) {
            UnifiVideoApplication.from(mContext).setIsProduction(true);
            nvrService = ((ObjectGraphProvider)mContext.getApplicationContext()).getObjectGraph().get(NVRService.class);
        }

        return nvrService;
    }

    /**
     * Gives the PlaylistLoader MP4 pieces over the WebRTC API. Results and errors both return
     * through callback.onComplete with the same requestId and cacheKey.
     */
    MP4DataSource rtcDataSource = new MP4DataSource(){
        @Override
        public void retrieveMP4(final int requestId, final String cacheKey, String recordingId, String fileName, final Callback callback) {
            mWebRTCConnectionFactory.sendApiRequest(
                    "/api/2.0/video/recording/" + recordingId + "/" + fileName,
                    "GET",
                    null,
                    null,
                    new BinaryResponseHandler() {
                        @Override
                        public void onError(Throwable t) {
                            Timber.w(t, null);
                            callback.onComplete(requestId, cacheKey, null, t);
                        }

                        @Override
                        public void processResponse(int statusCode, List<Header> headers, byte[] data) {
                            try{
                                // If the callback itself throws, it is called a second time, this
                                // time with that error.
                                callback.onComplete(requestId, cacheKey, data, null);
                            }catch(Exception ex){
                                Timber.e(ex, "could not process media (mp4) file.");
                                callback.onComplete(requestId, cacheKey, null, ex);
                            }
                        }
                    }
            );
        }
    };

    /**
     * Same contract over REST: the request runs on an IO thread and the callback on the Android
     * main thread.
     */
    MP4DataSource restDataSource = new MP4DataSource() {
        @Override
        public void retrieveMP4(final int requestId, final String cacheKey, String id, String fileName, final Callback callback) {
            getmNvrService().getMedia(id, fileName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<Response>() {
                                   @Override
                                   public void call(Response response) {
                                       try {
                                           // A body that is not a TypedByteArray throws
                                           // ClassCastException here, and that is reported to the
                                           // callback as an error.
                                           TypedByteArray array = (TypedByteArray) response.getBody();
                                           byte[] data = array.getBytes();

                                           callback.onComplete(requestId, cacheKey, data, null);
                                       }catch(Exception ex){
                                           Timber.e(ex, "could not read media file.");
                                           callback.onComplete(requestId, cacheKey, null, ex);
                                       }
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Timber.e(throwable, "unable to retrieve media file.");
                                    callback.onComplete(requestId, cacheKey, null, throwable);
                                }
                            });
        }
    };

    /**
     * Works out the header layout of a packet that starts at index 0. Byte 4 is the flag byte: its
     * bits 1-3 become index bits 0-2 and its bits 6-7 become index bits 4-5. A low nibble of 1 in
     * byte 5 sets bit 3, so idx is always 0..63. For example, flag 0x43 with nibble 0 gives (0x02
     * >> 1) | (0x40 >> 2) = 1 | 16 = 17.
     */
    private void initPayLoadSize(ByteBuffer u8Buffer) {
        if (u8Buffer == null) {
            return;
        }

        // Reset first so a rejected header never keeps the previous packet's values.
        mPayloadSizeOffset = 0;
        mPayloadSize = 0;
        mTotal = 0;
        // read the header flags byte
        u8Buffer.position(4);
        byte str_flag = u8Buffer.get();
        // the low nibble of byte 5 also selects the header layout
        u8Buffer.position(5);
        int str_dt = ((u8Buffer.get() & 0x0F) == 1 ? 1 : 0);

        int idx = (byte) ( (str_flag & 0x0E) >> 1 | (str_flag & 0xC0) >> 2 | str_dt << 3);

        // An index outside the table, or a negative table entry, marks the header as unusable with
        // mTotal = -1.
        if (idx < 0 || idx >= FrameUBNTProtocol._headerSizes.length) {
            mTotal = -1;
            return;
        }

        mPayloadSizeOffset = FrameUBNTProtocol._headerSizes[idx];

        if (mPayloadSizeOffset < 0) {
            mTotal = -1;
            return;
        }
        // Too short to read the size: returns with mTotal 0, and processPacket then rejects the
        // packet as short.
        if (u8Buffer.limit() - mPayloadSizeOffset < 4) {
            return;
        }

        u8Buffer.position(mPayloadSizeOffset);
        mPayloadSize = u8Buffer.getInt();
        // The upper bound keeps mTotal within int range: offset + 4 + payload + up to 3 padding
        // bytes + 4 fits once payload is at most MAX_VALUE - offset - 12.
        if (mPayloadSize < 0 || mPayloadSize > Integer.MAX_VALUE - mPayloadSizeOffset - 12) {
            mPayloadSize = 0;
            mTotal = -1;
            return;
        }
        // The payload is padded to a multiple of 4. For example, offset 12 and payload 10 give 12
        // + 4 + 10 + 2 = 28, and 32 if flag bit 0 is set.
        mTotal = mPayloadSizeOffset + 4 + mPayloadSize + ((mPayloadSize & 3) != 0 ? 4 - (mPayloadSize & 3) : 0);

        // add 4 bytes if the lowest flag bit is set...
        mTotal += ((str_flag) & 1) << 2;
    }

    private int getTotalSize() {
        return mTotal;
    }

    /**
     * Unparsed tail of data-channel input, kept between feedData calls and cleared by each
     * prepare.
     */
    ByteBuffer _leftovers;
    /**
     * Set when processPacket drops a packet shorter than its header says; cleared on each prepare.
     */
    private boolean isPayloadShorterThanTotal;

    /**
     * Keeps a recording fed while it plays. Every 500 ms until the loader is finished, it marks
     * BUFFERING when both queues are empty. It asks for more content while fewer than 600 (120 *
     * 5) video frames are queued. An interrupt ends the loop, because wait then throws.
     */
    private class BufferingThread extends Thread{
        boolean exit;
        public void exit(){
            exit = false;
        }
        @Override
        public void run() {
            try{
                while(!mPlaylistLoader.isFinished()){
                    synchronized(this) {
                        this.wait(500);
                    }

                    Timber.d("mVideoQueue.size(): %d", mVideoQueue.size());
                    if(mVideoQueue.size() == 0 && mAudioQueue.size() == 0){
                        setStatus(STATUS.BUFFERING);
                    }
                    if(mVideoQueue.size() < (120 * 5)){
                        mPlaylistLoader.retrieveMoreContent();
                    }
                }
            }catch(InterruptedException ex){
                // interrupted: stop buffering
            }
        }
    }

    private void stopDecoderIfEndOfStream() {
        // Called when the video decoder reports an empty queue. A live stream keeps going, and a
        // recording stops once the loader has nothing left.
        if(mRecording != null && mPlaylistLoader.isFinished()) {
            stopDecoders();
        }
    }

    /**
     * Set through setStatus, which also informs the fragment.
     */
    public enum STATUS {
        BUFFERING, PLAYING, STOPPED,
    }

    /**
     * Runs on the PlayerEngine thread started by preparePlayer, so position updates and
     * end-of-stream stops happen there. The weak reference keeps the handler from holding the
     * player alive.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<UnifiEmsPlayer> mUnifiEmsPlayer;

        public MessageHandler(UnifiEmsPlayer unifiPlayer, Looper looper) {
            super(looper);
            mUnifiEmsPlayer = new WeakReference<>(unifiPlayer);
        }

        @Override
        public void handleMessage(Message msg) {
            UnifiEmsPlayer unifiPlayer = mUnifiEmsPlayer.get();

            switch (msg.what) {
                case VIDEO_TIMESTAMP:
                    // Only Long payloads are taken as positions.
                    if (msg.obj instanceof Long) {
                        unifiPlayer.setCurrentPositionMs((long) msg.obj);
                    }
                    break;
                case QUEUE_EMPTY:
                    // Only the video decoder's empty queue can end a recording.
                    if(msg.obj instanceof TrackDecoderVideo){
                        unifiPlayer.stopDecoderIfEndOfStream();
                    }
                    break;
                case DECODER_STOPPED:
                    Timber.d("received DECODER_STOPPED message from "+msg.obj);
                    break;

            }
        }
    }

    public interface FrameCallback {
        public void preRender(long presentationTimeUsec);
        public void postRender();
        public void loopReset();
    }
}
