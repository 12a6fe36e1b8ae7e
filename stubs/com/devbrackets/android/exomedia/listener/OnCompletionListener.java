// Stand-in for ExoMedia's listener interface com.devbrackets.android.exomedia.listener.OnCompletionListener
// (ExoMedia is not served by Maven Central). Called when playback of the media reaches its end.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
