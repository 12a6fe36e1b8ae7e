// Stand-in for org.webrtc.DataChannel of the WebRTC Android library (not served). Only the
// members the app calls. Its messages travel over the owning PeerConnection's link to the far
// peer (see PeerConnection for the wire format).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * A labelled, ordered, reliable message channel. A channel created here starts CONNECTING and
 * becomes OPEN when the far peer acknowledges it; a channel the far peer opens arrives through
 * PeerConnection.Observer.onDataChannel already OPEN. Callbacks run on the peer connection's
 * signaling thread. Messages that arrive before an observer is registered are kept and handed to
 * it on registration, and a state change it missed is reported then.
 */
public class DataChannel {

  public static class Init {
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State {
    CONNECTING, OPEN, CLOSING, CLOSED
  }

  private final PeerConnection mPeerConnection;
  private final int mStreamId;
  private final String mLabel;
  private volatile State mState;
  private volatile Observer mObserver;
  private final ArrayDeque<Buffer> mUndelivered = new ArrayDeque<>();
  private boolean mStateChangeMissed;

  DataChannel(PeerConnection peerConnection, int streamId, String label, State state) {
    mPeerConnection = peerConnection;
    mStreamId = streamId;
    mLabel = label;
    mState = state;
  }

  public String label() {
    return mLabel;
  }

  public State state() {
    return mState;
  }

  int streamId() {
    return mStreamId;
  }

  public void registerObserver(Observer observer) {
    synchronized (this) {
      mObserver = observer;
    }
    mPeerConnection.post(new Runnable() {
      @Override
      public void run() {
        deliverPending();
      }
    });
  }

  /**
   * Sends data.remaining() bytes from data's position; the caller's buffer is left untouched.
   * Returns false when the channel is not open or the link fails.
   */
  public boolean send(Buffer buffer) {
    if (mState != State.OPEN) {
      return false;
    }
    ByteBuffer data = buffer.data.duplicate();
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    return mPeerConnection.sendMessage(mStreamId, bytes, buffer.binary);
  }

  public void close() {
    if (mState == State.CLOSED || mState == State.CLOSING) {
      return;
    }
    mPeerConnection.closeChannel(this);
  }

  // Refuses further sends at once; PeerConnection reports CLOSED on the signaling thread.
  void markClosing() {
    mState = State.CLOSING;
  }

  // Called on the signaling thread by PeerConnection.
  void changeState(State state) {
    if (mState == state) {
      return;
    }
    mState = state;
    Observer observer;
    synchronized (this) {
      observer = mObserver;
      if (observer == null) {
        mStateChangeMissed = true;
      }
    }
    if (observer != null) {
      observer.onStateChange();
    }
  }

  // Called on the signaling thread by PeerConnection.
  void receive(Buffer buffer) {
    synchronized (this) {
      mUndelivered.add(buffer);
    }
    deliverPending();
  }

  private void deliverPending() {
    while (true) {
      Observer observer;
      Buffer buffer = null;
      boolean stateChange = false;
      synchronized (this) {
        observer = mObserver;
        if (observer == null) {
          return;
        }
        if (mStateChangeMissed) {
          mStateChangeMissed = false;
          stateChange = true;
        } else {
          buffer = mUndelivered.poll();
          if (buffer == null) {
            return;
          }
        }
      }
      if (stateChange) {
        observer.onStateChange();
      } else {
        observer.onMessage(buffer);
      }
    }
  }
}
