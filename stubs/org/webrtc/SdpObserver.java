// Stand-in for org.webrtc.SdpObserver of the WebRTC Android library (not served).
package org.webrtc;

/**
 * Result of createAnswer and of setting a local or remote description. Called on the peer
 * connection's signaling thread.
 */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
