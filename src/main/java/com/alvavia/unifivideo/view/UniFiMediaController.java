package com.alvavia.unifivideo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavia.unifivideo.R;

import java.util.Locale;

/**
 * Playback controls under the video: play/pause, audio on/off, talkback and, for recordings, a
 * seek bar with the played and total time. Live views hide the seek bar.
 */
public class UniFiMediaController extends FrameLayout {

    /**
     * What the controls drive; implemented by the players.
     */
    public interface MediaPlayerControl {
        void start();
        void pause();
        long getDuration();
        long getCurrentPosition();
        void seekTo(long pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean isAudioEnabled();
        void toggleAudio();
        void restartPlay();
    }

    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    private final boolean mIsLive;
    private MediaPlayerControl mPlayer;
    private boolean mDragging;

    private ImageButton mPauseButton;
    private ImageButton mAudioButton;
    private ImageButton mTalkbackButton;
    private View mSeekBarLayout;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mPlayer != null && mPlayer.isPlaying() && !mDragging) {
                postDelayed(mShowProgress, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };

    public UniFiMediaController(Context context, boolean isLive) {
        super(context);
        mIsLive = isLive;

        LayoutInflater.from(context).inflate(R.layout.view_media_controller, this, true);
        mPauseButton = (ImageButton) findViewById(R.id.media_controller_pause);
        mAudioButton = (ImageButton) findViewById(R.id.media_controller_audio);
        mTalkbackButton = (ImageButton) findViewById(R.id.media_controller_talkback);
        mSeekBarLayout = findViewById(R.id.media_controller_seek_layout);
        mProgress = (SeekBar) findViewById(R.id.media_controller_progress);
        mCurrentTime = (TextView) findViewById(R.id.media_controller_time_current);
        mEndTime = (TextView) findViewById(R.id.media_controller_time);

        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                if (mPlayer.isPlaying()) {
                    if (mPlayer.canPause()) {
                        mPlayer.pause();
                    }
                } else {
                    mPlayer.start();
                }
                updatePausePlay();
            }
        });

        mAudioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.toggleAudio();
                    updateAudio();
                }
            }
        });

        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mDragging = true;
                removeCallbacks(mShowProgress);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser || mPlayer == null) {
                    return;
                }
                long newPosition = (mPlayer.getDuration() * progress) / 1000L;
                mCurrentTime.setText(stringForTime(newPosition));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mDragging = false;
                if (mPlayer != null) {
                    mPlayer.seekTo((mPlayer.getDuration() * bar.getProgress()) / 1000L);
                }
                refresh();
            }
        });

        mTalkbackButton.setVisibility(View.GONE);
        if (mIsLive) {
            hideSeekBar();
        }
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPauseButton.setEnabled(enabled);
        mAudioButton.setEnabled(enabled);
        mTalkbackButton.setEnabled(enabled);
        mProgress.setEnabled(enabled && !mIsLive);
    }

    public void hideSeekBar() {
        mSeekBarLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the talkback button only when talkback is available; it is dimmed while the microphone
     * is off.
     */
    public void setTalkback(boolean available, boolean on, OnClickListener listener) {
        mTalkbackButton.setVisibility(available ? View.VISIBLE : View.GONE);
        mTalkbackButton.setSelected(on);
        mTalkbackButton.setAlpha(on ? 1.0f : 0.5f);
        mTalkbackButton.setOnClickListener(listener);
    }

    /**
     * Brings the buttons and the seek bar in line with the player.
     */
    public void refresh() {
        updatePausePlay();
        updateAudio();
        removeCallbacks(mShowProgress);
        post(mShowProgress);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mShowProgress);
        super.onDetachedFromWindow();
    }

    private void updatePausePlay() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateAudio() {
        boolean audio = mPlayer != null && mPlayer.isAudioEnabled();
        mAudioButton.setImageResource(audio ? android.R.drawable.ic_lock_silent_mode_off : android.R.drawable.ic_lock_silent_mode);
    }

    private void updateProgress() {
        if (mPlayer == null || mDragging || mIsLive) {
            return;
        }
        long position = mPlayer.getCurrentPosition();
        long duration = mPlayer.getDuration();
        if (duration > 0) {
            mProgress.setProgress((int) (1000L * position / duration));
            mEndTime.setText(stringForTime(duration));
        } else {
            mProgress.setProgress(0);
            mEndTime.setText("");
        }
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mCurrentTime.setText(stringForTime(position));
    }

    private static String stringForTime(long timeMs) {
        long totalSeconds = Math.max(0, timeMs) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
