// Stand-in for org.webrtc.PeerConnection of the WebRTC Android library (org.webrtc:google-webrtc is
// not served; the served io.pristine:libjingle is older than this API and its natives are
// Android-only). Only the members the app calls, and only data channels: no audio or video.
//
// How it reaches the far peer: the app always answers an offer made by the far peer. The offer's
// first TCP candidate that is not "tcptype active" names the far peer's address; after the local
// answer is set, this side gathers one host candidate ("tcp ... 9 typ host tcptype active"),
// connects a plain TCP socket to that address and exchanges frames:
//
//   | type (1 byte) | stream id (2 bytes, big-endian) | payload length (4 bytes, big-endian) | payload |
//
//   1 BIND     this side -> far peer, stream 0, payload "<offer ice-ufrag>:<answer ice-ufrag>" (UTF-8)
//   2 BIND_OK  far peer -> this side, stream 0: ICE is CONNECTED (the far peer may wait for the
//              answer to arrive through signaling before it sends this)
//   3 OPEN     opens a data channel, payload = label (UTF-8); this side uses even stream ids, the
//              far peer odd ones
//   4 ACK      acknowledges OPEN; a channel opened here becomes OPEN on it
//   5 TEXT     a message, DataChannel.Buffer.binary == false
//   6 BINARY   a message, DataChannel.Buffer.binary == true
//   7 CLOSE    closes the channel
//
// A lost link closes every channel and turns ICE to FAILED; no TURN/STUN server is contacted.
// PeerConnection.accept (not a member of the WebRTC library) is the far peer's end of the same link,
// used by the recorder stand-in (stubs.nvr.NvrStandIn).
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnection {

  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
  }

  public enum IceGatheringState {
    NEW, GATHERING, COMPLETE
  }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    public IceServer(String uri) {
      this(uri, "", "");
    }

    public IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }

    @Override
    public String toString() {
      return uri + " [" + username + ":" + (password == null || password.isEmpty() ? "" : "<hidden>") + "]";
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  static final int FRAME_BIND = 1;
  static final int FRAME_BIND_OK = 2;
  static final int FRAME_OPEN = 3;
  static final int FRAME_ACK = 4;
  static final int FRAME_TEXT = 5;
  static final int FRAME_BINARY = 6;
  static final int FRAME_CLOSE = 7;

  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final int CONNECT_TIMEOUT_MS = 10000;
  // An ICE check that gets no answer fails after about this long, as in real ICE.
  private static final int BIND_TIMEOUT_MS = 30000;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  private final Observer mObserver;
  private final ExecutorService mSignalingThread;
  private final Map<Integer, DataChannel> mChannels = new ConcurrentHashMap<>();
  private final Object mWriteLock = new Object();
  private final String mLocalUfrag = randomIceString(4);
  private final String mLocalPwd = randomIceString(22);

  private volatile IceConnectionState mIceConnectionState = IceConnectionState.NEW;
  private volatile SessionDescription mLocalDescription;
  private SessionDescription mRemoteDescription;
  private String mRemoteUfrag;
  private String mMid;
  private InetSocketAddress mRemoteAddress;
  private int mNextStreamId = 0;
  private Socket mSocket;
  private DataOutputStream mOut;
  private boolean mLinkUp;
  private volatile boolean mClosed;

  // The ICE servers and constraints are not used: the far peer is reached directly.
  PeerConnection(List<IceServer> iceServers, MediaConstraints constraints, Observer observer) {
    mObserver = observer;
    mSignalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "PeerConnection-signaling");
        thread.setDaemon(true);
        return thread;
      }
    });
  }

  public IceConnectionState iceConnectionState() {
    return mIceConnectionState;
  }

  public SessionDescription getLocalDescription() {
    return mLocalDescription;
  }

  /**
   * Only an offer can be set: this side always answers. The offer must carry an ice-ufrag.
   */
  public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
    post(new Runnable() {
      @Override
      public void run() {
        if (mClosed) {
          sdpObserver.onSetFailure("The peer connection is closed.");
          return;
        }
        if (sdp.type != SessionDescription.Type.OFFER) {
          sdpObserver.onSetFailure("Called in wrong state: only a remote offer can be set.");
          return;
        }
        String ufrag = attribute(sdp.description, "ice-ufrag");
        if (ufrag == null) {
          sdpObserver.onSetFailure("The remote description has no ice-ufrag.");
          return;
        }
        mRemoteDescription = sdp;
        mRemoteUfrag = ufrag;
        String mid = attribute(sdp.description, "mid");
        mMid = mid == null ? "0" : mid;
        mRemoteAddress = firstTcpCandidate(sdp.description);
        mObserver.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
        sdpObserver.onSetSuccess();
      }
    });
  }

  public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
    post(new Runnable() {
      @Override
      public void run() {
        if (mClosed || mRemoteDescription == null) {
          sdpObserver.onCreateFailure("CreateAnswer needs a remote offer.");
          return;
        }
        String answer = "v=0\r\n"
            + "o=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "a=group:BUNDLE " + mMid + "\r\n"
            + "m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=ice-ufrag:" + mLocalUfrag + "\r\n"
            + "a=ice-pwd:" + mLocalPwd + "\r\n"
            + "a=setup:active\r\n"
            + "a=mid:" + mMid + "\r\n"
            + "a=sctp-port:5000\r\n";
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer));
      }
    });
  }

  /**
   * Setting the answer starts ICE: the candidate is gathered and the far peer is connected.
   */
  public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
    post(new Runnable() {
      @Override
      public void run() {
        if (mClosed || mRemoteDescription == null || sdp.type != SessionDescription.Type.ANSWER) {
          sdpObserver.onSetFailure("Called in wrong state: only an answer to a remote offer can be set.");
          return;
        }
        boolean first = mLocalDescription == null;
        mLocalDescription = sdp;
        mObserver.onSignalingChange(SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        if (first) {
          startIce();
        }
      }
    });
  }

  /**
   * The channel is opened on the far peer at once when the link is up, else when it comes up.
   */
  public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel = new DataChannel(this, mNextStreamId, label, DataChannel.State.CONNECTING);
    mNextStreamId += 2;
    mChannels.put(channel.streamId(), channel);
    if (mLinkUp) {
      writeFrameOrFail(FRAME_OPEN, channel.streamId(), label.getBytes(UTF8));
    }
    return channel;
  }

  public void close() {
    synchronized (this) {
      if (mClosed) {
        return;
      }
      mClosed = true;
    }
    closeSocket();
    post(new Runnable() {
      @Override
      public void run() {
        closeAllChannels();
        setIceConnectionState(IceConnectionState.CLOSED);
        mObserver.onSignalingChange(SignalingState.CLOSED);
      }
    });
    mSignalingThread.shutdown();
  }

  void post(Runnable runnable) {
    try {
      mSignalingThread.execute(runnable);
    } catch (java.util.concurrent.RejectedExecutionException e) {
      // closed: nothing is reported any more
    }
  }

  boolean sendMessage(int streamId, byte[] bytes, boolean binary) {
    return writeFrameOrFail(binary ? FRAME_BINARY : FRAME_TEXT, streamId, bytes);
  }

  void closeChannel(final DataChannel channel) {
    channel.markClosing();
    synchronized (this) {
      mChannels.remove(channel.streamId());
      if (mLinkUp) {
        writeFrameOrFail(FRAME_CLOSE, channel.streamId(), new byte[0]);
      }
    }
    post(new Runnable() {
      @Override
      public void run() {
        channel.changeState(DataChannel.State.CLOSED);
      }
    });
  }

  // Runs on the signaling thread once the local answer is set.
  private void startIce() {
    mObserver.onIceGatheringChange(IceGatheringState.GATHERING);
    if (mRemoteAddress != null) {
      String address = localAddressTowards(mRemoteAddress);
      // host type preference 126, local preference 65535, component 1
      long priority = (126L << 24) | (65535L << 8) | (256 - 1);
      String candidate = "candidate:" + Math.abs(address.hashCode()) + " 1 tcp " + priority + " " + address
          + " 9 typ host tcptype active generation 0 ufrag " + mLocalUfrag;
      mObserver.onIceCandidate(new IceCandidate(mMid, 0, candidate));
    }
    mObserver.onIceGatheringChange(IceGatheringState.COMPLETE);
    if (mRemoteAddress == null) {
      setIceConnectionState(IceConnectionState.FAILED);
      return;
    }
    setIceConnectionState(IceConnectionState.CHECKING);
    startLink(null);
  }

  /**
   * The far peer's end of a link (not in the WebRTC library; the recorder stand-in uses it): on a
   * socket accepted where the offer's candidate points, it takes the BIND, answers BIND_OK and then
   * serves the channels the other side opens (Observer.onDataChannel) over the same frames.
   */
  public static PeerConnection accept(Socket socket, Observer observer) {
    PeerConnection peer = new PeerConnection(null, null, observer);
    peer.mNextStreamId = 1;
    peer.startLink(socket);
    return peer;
  }

  private void startLink(final Socket accepted) {
    Thread network = new Thread(new Runnable() {
      @Override
      public void run() {
        runLink(accepted);
      }
    }, "PeerConnection-network");
    network.setDaemon(true);
    network.start();
  }

  private void runLink(Socket accepted) {
    try {
      Socket socket = accepted != null ? accepted : new Socket();
      synchronized (this) {
        if (mClosed) {
          return;
        }
        mSocket = socket;
      }
      if (accepted == null) {
        socket.connect(mRemoteAddress, CONNECT_TIMEOUT_MS);
      }
      socket.setTcpNoDelay(true);
      socket.setSoTimeout(BIND_TIMEOUT_MS);
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      synchronized (mWriteLock) {
        mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      }
      if (accepted == null) {
        writeFrame(FRAME_BIND, 0, (mRemoteUfrag + ":" + mLocalUfrag).getBytes(UTF8));
        if (readFrame(in).type != FRAME_BIND_OK) {
          throw new IOException("The far peer refused the ICE check.");
        }
      } else if (readFrame(in).type == FRAME_BIND) {
        writeFrame(FRAME_BIND_OK, 0, new byte[0]);
      } else {
        throw new IOException("The link did not start with an ICE check.");
      }
      socket.setSoTimeout(0);
      post(new Runnable() {
        @Override
        public void run() {
          synchronized (PeerConnection.this) {
            mLinkUp = true;
            // channels created before the link was up are opened now
            for (DataChannel channel : mChannels.values()) {
              if (channel.state() == DataChannel.State.CONNECTING) {
                writeFrameOrFail(FRAME_OPEN, channel.streamId(), channel.label().getBytes(UTF8));
              }
            }
          }
          setIceConnectionState(IceConnectionState.CONNECTED);
        }
      });
      while (true) {
        dispatch(readFrame(in));
      }
    } catch (IOException e) {
      if (!mClosed) {
        post(new Runnable() {
          @Override
          public void run() {
            if (!mClosed) {
              closeSocket();
              closeAllChannels();
              setIceConnectionState(IceConnectionState.FAILED);
            }
          }
        });
      }
    }
  }

  // Runs on the network thread; everything the app sees is posted to the signaling thread.
  private void dispatch(final Frame frame) throws IOException {
    final DataChannel channel = mChannels.get(frame.streamId);
    switch (frame.type) {
      case FRAME_OPEN:
        final DataChannel opened = new DataChannel(this, frame.streamId, new String(frame.payload, UTF8),
            DataChannel.State.OPEN);
        mChannels.put(frame.streamId, opened);
        writeFrame(FRAME_ACK, frame.streamId, new byte[0]);
        post(new Runnable() {
          @Override
          public void run() {
            mObserver.onDataChannel(opened);
          }
        });
        break;
      case FRAME_ACK:
        if (channel != null) {
          post(new Runnable() {
            @Override
            public void run() {
              if (channel.state() == DataChannel.State.CONNECTING) {
                channel.changeState(DataChannel.State.OPEN);
              }
            }
          });
        }
        break;
      case FRAME_TEXT:
      case FRAME_BINARY:
        if (channel != null) {
          final DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(frame.payload), frame.type == FRAME_BINARY);
          post(new Runnable() {
            @Override
            public void run() {
              channel.receive(buffer);
            }
          });
        }
        break;
      case FRAME_CLOSE:
        if (channel != null) {
          mChannels.remove(frame.streamId);
          post(new Runnable() {
            @Override
            public void run() {
              channel.changeState(DataChannel.State.CLOSED);
            }
          });
        }
        break;
      default:
        throw new IOException("Unknown frame type " + frame.type);
    }
  }

  private void setIceConnectionState(IceConnectionState state) {
    if (mIceConnectionState == state) {
      return;
    }
    mIceConnectionState = state;
    mObserver.onIceConnectionChange(state);
  }

  private void closeAllChannels() {
    for (DataChannel channel : mChannels.values()) {
      channel.changeState(DataChannel.State.CLOSED);
    }
    mChannels.clear();
  }

  private void closeSocket() {
    Socket socket;
    synchronized (this) {
      socket = mSocket;
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }

  private boolean writeFrameOrFail(int type, int streamId, byte[] payload) {
    try {
      writeFrame(type, streamId, payload);
      return true;
    } catch (IOException e) {
      closeSocket();
      return false;
    }
  }

  private void writeFrame(int type, int streamId, byte[] payload) throws IOException {
    synchronized (mWriteLock) {
      if (mOut == null) {
        throw new IOException("The link to the far peer is not up.");
      }
      mOut.writeByte(type);
      mOut.writeShort(streamId);
      mOut.writeInt(payload.length);
      mOut.write(payload);
      mOut.flush();
    }
  }

  private static Frame readFrame(DataInputStream in) throws IOException {
    Frame frame = new Frame();
    frame.type = in.readUnsignedByte();
    frame.streamId = in.readUnsignedShort();
    int length = in.readInt();
    if (length < 0) {
      throw new IOException("Bad frame length " + length);
    }
    frame.payload = new byte[length];
    in.readFully(frame.payload);
    return frame;
  }

  private static final class Frame {
    int type;
    int streamId;
    byte[] payload;
  }

  private static String attribute(String sdp, String name) {
    String prefix = "a=" + name + ":";
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith(prefix)) {
        return line.substring(prefix.length()).trim();
      }
    }
    return null;
  }

  // "a=candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type> ..."
  private static InetSocketAddress firstTcpCandidate(String sdp) {
    for (String line : sdp.split("\r?\n")) {
      if (!line.startsWith("a=candidate:")) {
        continue;
      }
      String[] fields = line.substring(2).trim().split("\\s+");
      if (fields.length < 8 || !"tcp".equalsIgnoreCase(fields[2]) || line.contains("tcptype active")) {
        continue;
      }
      try {
        return new InetSocketAddress(fields[4], Integer.parseInt(fields[5]));
      } catch (IllegalArgumentException e) {
        // not a usable address, try the next one
      }
    }
    return null;
  }

  // The source address the system would use to reach the far peer; nothing is sent.
  private static String localAddressTowards(InetSocketAddress remote) {
    try (DatagramSocket probe = new DatagramSocket()) {
      probe.connect(remote.getAddress(), remote.getPort());
      return probe.getLocalAddress().getHostAddress();
    } catch (IOException | RuntimeException e) {
      return "0.0.0.0";
    }
  }

  private static String randomIceString(int length) {
    StringBuilder builder = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      builder.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
    }
    return builder.toString();
  }
}
