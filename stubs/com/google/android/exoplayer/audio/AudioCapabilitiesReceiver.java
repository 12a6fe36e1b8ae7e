// Stand-in for com.google.android.exoplayer.audio.AudioCapabilitiesReceiver of ExoPlayer r1 (not
// served). The app only implements its Listener.
package com.google.android.exoplayer.audio;

public final class AudioCapabilitiesReceiver {

  public interface Listener {
    void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
  }
}
