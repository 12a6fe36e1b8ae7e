package com.alvavia.unifivideo;

/**
 * Build flags of the app (release build).
 */
public final class BuildConfig {
  // Fields from build type: release
  public static final boolean LOG_RETROFIT_QUERIES = false;
  public static final boolean ENABLE_TWO_WAY_AUDIO = true;
  public static final boolean ENABLE_ADD_NEW_CAMERA = true;
  public static final boolean FORCE_WEBRTC_WHEN_LOCAL = false;
}
