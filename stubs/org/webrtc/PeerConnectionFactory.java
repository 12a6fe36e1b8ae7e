// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library (not served; the
// served io.pristine:libjingle is older than this API and its natives are Android-only). Only the
// members the app calls. See PeerConnection for how the connection reaches the far peer.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {

  private static volatile Context sApplicationContext;

  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context applicationContext) {
      this.applicationContext = applicationContext;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext);
      }
    }
  }

  /**
   * Must run before a factory is constructed. There are no native libraries to load here; the
   * application context is kept as the proof of initialisation.
   */
  public static void initialize(InitializationOptions options) {
    sApplicationContext = options.applicationContext;
  }

  public PeerConnectionFactory() {
    if (sApplicationContext == null) {
      throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
    }
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                             PeerConnection.Observer observer) {
    return new PeerConnection(iceServers, constraints, observer);
  }
}
