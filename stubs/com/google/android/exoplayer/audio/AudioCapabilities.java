// Stand-in for com.google.android.exoplayer.audio.AudioCapabilities of ExoPlayer r1 (not served).
// The app only names the type and compares instances; nothing here creates one.
package com.google.android.exoplayer.audio;

public final class AudioCapabilities {
}
