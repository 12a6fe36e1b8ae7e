// Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.VideoView (ExoMedia is not served
// by Maven Central). Plays a video through the platform's android.widget.VideoView, with ExoMedia's
// no-argument completion / prepared listeners and restart(); only the members the app calls.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends android.widget.VideoView {

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared();
            }
        });
    }

    /**
     * Plays the current media again from its start.
     * @return true when playback was restarted
     */
    public boolean restart() {
        seekTo(0);
        start();
        return true;
    }
}
