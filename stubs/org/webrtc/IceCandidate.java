// Stand-in for org.webrtc.IceCandidate of the WebRTC Android library (not served). Only the
// members the app calls.
package org.webrtc;

/**
 * One local ICE candidate; sdp is the "candidate:..." attribute value without the "a=" prefix.
 */
public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  @Override
  public String toString() {
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
  }
}
