// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library (not served; the
// served io.pristine:libjingle is older than this API and its natives are Android-only). Only the
// members the app calls. See PeerConnection for how the connection reaches the far peer.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {

  private static volatile boolean sInitialized;

  /**
   * The application context is not needed: there are no native libraries to load.
   */
  public static class InitializationOptions {

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  /**
   * Must run before a factory is constructed. There are no native libraries to load here.
   */
  public static void initialize(InitializationOptions options) {
    sInitialized = true;
  }

  public PeerConnectionFactory() {
    if (!sInitialized) {
      throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
    }
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                             PeerConnection.Observer observer) {
    return new PeerConnection(iceServers, constraints, observer);
  }
}
