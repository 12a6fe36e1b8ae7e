// Stand-in for org.webrtc.MediaStream of the WebRTC Android library (not served). The app only
// names the type in PeerConnection.Observer callbacks; this stand-in carries data channels only,
// so no stream is ever created.
package org.webrtc;

public class MediaStream {
}
