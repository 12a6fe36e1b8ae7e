// Stand-in for ExoMedia's listener interface com.devbrackets.android.exomedia.listener.OnPreparedListener
// (ExoMedia is not served by Maven Central). Called when the media is ready to play.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
