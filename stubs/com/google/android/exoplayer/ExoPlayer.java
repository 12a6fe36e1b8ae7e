// Stand-in for com.google.android.exoplayer.ExoPlayer of ExoPlayer r1 (1.5.x, not served; only 2.x
// is). Only the members the app calls: the playback states and the unknown-time marker.
package com.google.android.exoplayer;

public interface ExoPlayer {
  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;

  long UNKNOWN_TIME = -1L;
}
