// Stand-in for org.webrtc.SessionDescription of the WebRTC Android library (org.webrtc:google-webrtc,
// not served). Only the members the app calls.
package org.webrtc;

/**
 * An SDP blob and its role in the offer/answer exchange.
 */
public class SessionDescription {

  public enum Type {
    OFFER, PRANSWER, ANSWER
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
