// Stand-in for org.webrtc.MediaConstraints of the WebRTC Android library (not served). Only the
// members the app calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Mandatory and optional key/value constraints for an offer or answer.
 */
public class MediaConstraints {

  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  @Override
  public String toString() {
    return "mandatory: " + mandatory + ", optional: " + optional;
  }
}
