package com.alvavia.emsplayer;

import com.alvavia.unifivideo.player.UnifiEmsPlayer;

import timber.log.Timber;

/**
 * Paces live video rendering by presentation time: preRender holds a frame until as much wall
 * clock time has passed since the previous frame as their presentation times differ. A gap of a
 * second or more, or a step back, is taken as a new stream and not waited for. loopReset drops the
 * baseline, so the next frame is rendered at once. One instance is shared by a player's decoders;
 * only the video decoder renders through it.
 */
public class SpeedControlCallback implements UnifiEmsPlayer.FrameCallback {
    private static final long MAX_FRAME_GAP_USEC = 1000000L;

    private long mPrevPresentUsec;
    private long mPrevMonoUsec = -1;
    private long mRenderedFrames;
    private volatile boolean mLoopReset;

    @Override
    public void preRender(long presentationTimeUsec) {
        if (mLoopReset) {
            mLoopReset = false;
            mPrevMonoUsec = -1;
        }
        long nowUsec = System.nanoTime() / 1000;
        long scheduledUsec = nowUsec;
        if (mPrevMonoUsec >= 0) {
            long frameDelta = presentationTimeUsec - mPrevPresentUsec;
            if (frameDelta > 0 && frameDelta < MAX_FRAME_GAP_USEC) {
                long desiredUsec = mPrevMonoUsec + frameDelta;
                while (nowUsec < desiredUsec) {
                    try {
                        Thread.sleep((desiredUsec - nowUsec) / 1000, (int) ((desiredUsec - nowUsec) % 1000) * 1000);
                    } catch (InterruptedException e) {
                        // the decoder is stopping: render now
                        Thread.currentThread().interrupt();
                        break;
                    }
                    nowUsec = System.nanoTime() / 1000;
                }
                // The next frame is timed from this frame's slot, not from when it was rendered,
                // unless rendering has fallen a whole gap behind.
                if (nowUsec - desiredUsec < MAX_FRAME_GAP_USEC) {
                    scheduledUsec = desiredUsec;
                } else {
                    scheduledUsec = nowUsec;
                }
            }
        }
        mPrevMonoUsec = scheduledUsec;
        mPrevPresentUsec = presentationTimeUsec;
    }

    @Override
    public void postRender() {
        mRenderedFrames++;
        if (mRenderedFrames % 300 == 0) {
            Timber.d("%d frames rendered.", mRenderedFrames);
        }
    }

    @Override
    public void loopReset() {
        mLoopReset = true;
    }
}
