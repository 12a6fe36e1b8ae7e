package com.alvavia.emsplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.alvavia.emsplayer.frames.FrameMP4;
import com.alvavia.emsplayer.frames.FrameUBNTProtocol;
import com.alvavia.emsplayer.frames.IFrame;
import com.alvavia.mp4parser.Frame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;

import timber.log.Timber;

/**
 * Assembles frames into mQueue for the worker thread, which subclasses implement. After start or
 * close, queuing waits for a first frame that onFirstKeyframe handles.
 */
public abstract class TrackDecoder extends BaseThread {
    protected Surface mSurface;
    protected String mName;
    protected Queue<IFrame> mQueue;
    protected Handler mPlayerEngineHandler;
    protected MediaCodec mDecoder;
    protected TrackDecoderCallback mCallback;

    private FrameUBNTProtocol mCurrentFrameUBNTProtocol;
    private boolean mFirstFrame;
    public long mTrackStart = -1;

    public interface TrackDecoderCallback {
        public void decoderHasStarted(TrackDecoder track);
        public void decoderHasStopped(TrackDecoder track);
        public void workerHasStarted(TrackDecoder track);
        public void workerHasStopped(TrackDecoder track);
        public void decoderInitializationException(TrackDecoder track, Exception e);
    }

    public TrackDecoder(String name, Queue<IFrame> queue, Handler playerEngineHandler, TrackDecoderCallback callback) {
        mName = name;
        mQueue = queue;
        mPlayerEngineHandler = playerEngineHandler;
        mCallback = callback;
        mCurrentFrameUBNTProtocol = null;
        mFirstFrame = true;
        Timber.e("byte init TrackDecoder mFirstTime:"+mFirstFrame);
        mDecoder = null;
    }



    public void flush() {
        try{
            mQueue.clear();
            // mDecoder is null until a subclass creates it; the resulting exception is caught and
            // logged.
            mDecoder.flush();
        }catch(Exception e) {
            Timber.e(e, "Error flushing the decoder.");
        }
    }

    public void close() {
        // The worker is asked to stop before the codec is released.
        stopThread();
        stopDecoder();

        // After close, the next protocol frame must again be a keyframe.
        mFirstFrame = true;
        Timber.e("byte close() set mFirstTime:"+mFirstFrame);
    }

    public void start(String threadName, Surface surface) {
        Timber.i("TrackDecoder::start called.");
        mSurface = surface;
        mFirstFrame = true;
        startThread(threadName);
    }

    /**
     * Process packet data
     * @param packetData The packet, with the flag byte at offset 4
     * @param audio Whether this is a audio or video packet
     */
    public void processPacket(ByteBuffer packetData, boolean audio) {
        ((Buffer) packetData).position(4);
        // Reads the flag at offset 4; the Push methods then see the buffer from offset 5 on.
        byte flag = packetData.get();
        /* We're looking for the first packet of a new frame */
        if (mCurrentFrameUBNTProtocol == null) {
            /* If the high bit is 0, this is not the first packet of a frame */
            if ((flag & 0x80) == 0) {
                // Packets before a frame start are dropped, so assembly only begins at a frame
                // boundary.
                return;
            } else {
                mCurrentFrameUBNTProtocol = new FrameUBNTProtocol();
            }
        }

        boolean processData;
        if (audio) {
            processData = mCurrentFrameUBNTProtocol.PushDataAudio(packetData);
        } else {
            processData = mCurrentFrameUBNTProtocol.PushDataVideo(packetData);
        }

        if (!processData) {
            /* Something happened and we have to drop the frame we are busy making */
            mCurrentFrameUBNTProtocol = null;
            return;
        }

        if (!mCurrentFrameUBNTProtocol.isComplete()) {
            return;
        }

        if (mFirstFrame) {
            // mTrackStart stays -1 until the first keyframe has been accepted.
            mTrackStart = -1;
            if (!mCurrentFrameUBNTProtocol.isKeyFrame()) {
                /* The first frame is not a a keyframe ! We can't start decoding with that frame, so drop it */
                mCurrentFrameUBNTProtocol = null;
                return;
            }
            onFirstKeyframe(audio, mCurrentFrameUBNTProtocol);
            mFirstFrame = false;
        }

        // notifyAll uses the same monitor as stopThread, waking a worker waiting on this decoder.
        mQueue.add(mCurrentFrameUBNTProtocol);
        mCurrentFrameUBNTProtocol = null;
        synchronized (this) {
            notifyAll();
        }
    }

    public void processMP4Frame(Frame speedConFrame) {
        FrameMP4 frameMP4 = new FrameMP4(speedConFrame);
        // MP4 frames are not checked for a keyframe, and onFirstKeyframe always gets audio = true.
        if (mFirstFrame) {
            onFirstKeyframe(true, frameMP4);
            mFirstFrame = false;
        }
        mQueue.add(frameMP4);
        synchronized (this) {
            notifyAll();
        }
    }

    abstract public void onFirstKeyframe(boolean audio, IFrame frame);

    public void stopDecoder() {
        if (mDecoder != null) {
            try {
                mDecoder.stop();
            } catch (Exception e) {} // Ignore exceptions trying to stop decoder
            try {
                mDecoder.release();
            } catch (Exception e) {} // Ignore exceptions trying to release decoder
            mDecoder = null;
        }
        // Reported even when no decoder existed.
        if (mCallback != null)
            mCallback.decoderHasStopped(this);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * An interrupt from stopThread ends the sleep early and is swallowed; the caller should check
     * mustExit.
     */
    protected void sleep(long micro)
    {
        try {
            // Microseconds are truncated to ms: 1999 sleeps 1 ms and under 1000 does not sleep. A
            // negative value throws, which is caught and logged.
            Thread.sleep(micro / 1000);
        } catch (InterruptedException e) {
            // Thread was stopped while in sleep
        } catch (Exception e) {
            Timber.d(e, "error attempting to sleep.");
        }
    }

}
