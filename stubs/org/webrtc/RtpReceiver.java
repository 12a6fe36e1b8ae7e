// Stand-in for org.webrtc.RtpReceiver of the WebRTC Android library (not served). The app only
// names the type in PeerConnection.Observer.onAddTrack; this stand-in carries data channels only,
// so no receiver is ever created.
package org.webrtc;

public class RtpReceiver {
}
