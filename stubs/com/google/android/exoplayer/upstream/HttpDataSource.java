// Stand-in for com.google.android.exoplayer.upstream.HttpDataSource of ExoPlayer r1 (not served).
// Only the members the app calls: the errors an HTTP source reports.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource {

  /**
   * A request failed: the connection, the read, or the response code.
   */
  class HttpDataSourceException extends IOException {
    public final String url;

    public HttpDataSourceException(String message, String url) {
      super(message);
      this.url = url;
    }

    public HttpDataSourceException(IOException cause, String url) {
      super(cause);
      this.url = url;
    }
  }

  /**
   * The server answered with a status outside 2xx.
   */
  final class InvalidResponseCodeException extends HttpDataSourceException {
    public final int responseCode;

    public InvalidResponseCodeException(int responseCode, String url) {
      super("Response code: " + responseCode, url);
      this.responseCode = responseCode;
    }
  }
}
