/*
 * Feeds queued audio frames into a MediaCodec AAC decoder on one worker thread and writes the
 * decoded PCM to a streaming AudioTrack. Each loop turn, processIncomingFrames takes one frame
 * from the queue (or waits up to 100 ms on this object's monitor), starts the decoder if there is
 * none, and queues the frame once an input buffer is free; processDecodedFrames then drains every
 * ready output buffer without blocking. startDecoder configures with whatever mMediaFormat holds,
 * so onFirstKeyframe has to have set it first. The object's monitor guards the AudioTrack, which
 * the worker and callers of the volume methods both use.
 */
package com.alvavia.emsplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.alvavia.emsplayer.frames.FrameUBNTProtocol;
import com.alvavia.emsplayer.frames.IFrame;
import com.alvavia.unifivideo.player.UnifiEmsPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;

import timber.log.Timber;

/**
 * Decodes the AAC audio track and plays it through an AudioTrack. Live frames (UBNT protocol)
 * carry ADTS headers; MP4 frames are raw AAC, for which an AAC-LC mono configuration is built from
 * the frame's sampling rate. The decoder is set up from the first frame, and the AudioTrack from
 * the decoder's output format. Audio starts muted: enableAudio, disabledAudio and setVolume only
 * change the AudioTrack's volume, so decoding and timing go on while muted.
 */
public class TrackDecoderAudio extends TrackDecoder {
    private static final String MIME = "audio/mp4a-latm";
    /**
     * AAC object type written into the first 5 bits of the AudioSpecificConfig.
     */
    private static final int AAC_LC = 2;
    /**
     * The MPEG-4 sampling frequency index table: a rate's position here is the 4-bit index written
     * into the config, e.g. 16000 Hz is index 8.
     */
    private static final int[] SAMPLING_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * Input buffers are waited for up to 10 ms; output buffers are dequeued with no wait.
     */
    private static final long DEQUEUE_TIMEOUT_USEC = 10000L;

    private final Synchronizer mSynchronizer;
    private final UnifiEmsPlayer.FrameCallback mFrameCallback;
    private final boolean mSynchronize;

    /**
     * Written by onFirstKeyframe and read by the worker when it starts a decoder; volatile so the
     * worker sees the latest format.
     */
    private volatile MediaFormat mMediaFormat;
    /**
     * A frame taken from the queue but not yet queued into the decoder; it is kept across loop
     * turns while no input buffer is free, so it is neither lost nor passed by a later frame.
     */
    private IFrame mPendingFrame;
    /**
     * Made on the first output format change or the first decoded buffer, whichever comes first;
     * read and replaced only under this object's monitor.
     */
    private AudioTrack mAudioTrack;
    private volatile boolean mEnabled;
    /**
     * Kept while muted, so enableAudio brings back the last level set.
     */
    private volatile float mVolume = 1.0f;

    /**
     * @param synchronize when true, decoded audio is held until its presentation time on the
     *                    synchronizer's clock, as the video track does; when false it is played as
     *                    soon as it is decoded.
     */
    public TrackDecoderAudio(String name, Synchronizer synchronizer, Queue<IFrame> queue, Handler playerEngineHandler,
                             TrackDecoderCallback callback, UnifiEmsPlayer.FrameCallback frameCallback, boolean synchronize) {
        super(name, queue, playerEngineHandler, callback);
        mSynchronizer = synchronizer;
        mFrameCallback = frameCallback;
        mSynchronize = synchronize;
    }

    public void enableAudio() {
        mEnabled = true;
        // Before the AudioTrack exists this only stores the flag; createAudioTrack applies it when
        // the track is made.
        applyVolume();
    }

    public void disabledAudio() {
        mEnabled = false;
        applyVolume();
    }

    public void setVolume(float volume) {
        mVolume = volume;
        applyVolume();
    }

    @Override
    public void onFirstKeyframe(boolean audio, IFrame frame) {
        // Only the sampling rate comes from the frame; the channel count is fixed at 1.
        int sampleRate = frame.getSamplingRate();
        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, 1);
        // Live frames carry an ADTS header each, so the decoder is told to parse it; raw MP4
        // frames have none and need the AudioSpecificConfig as codec-specific data instead.
        if (frame instanceof FrameUBNTProtocol) {
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        } else {
            format.setByteBuffer("csd-0", audioSpecificConfig(sampleRate, 1));
        }
        // Assigned only once fully built, so the worker never reads a format without its ADTS flag
        // or csd-0.
        mMediaFormat = format;
    }

    @Override
    protected void worker() throws IOException {
        try {
            // Reset so the first decoded buffer of this run becomes the start time that
            // synchronization measures from.
            mTrackStart = -1;
            if (mCallback != null) {
                mCallback.workerHasStarted(this);
            }
            // a new stream starts: render pacing begins again
            if (mFrameCallback != null) {
                mFrameCallback.loopReset();
            }

            while (!mustExit()) {
                try {
                    processIncomingFrames();
                    if (mDecoder != null) {
                        processDecodedFrames();
                    }
                } catch (InterruptedException ie) {
                    Timber.d("Audio decoder will exit.");
                    break;
                } catch (IllegalStateException ise) {
                    if (mDecoder == null) {
                        // the decoder could not be created; already reported
                        break;
                    }
                    Timber.e(ise, "[%s] Audio decoding failed, restarting the decoder.", getName());
                    stopDecoder();
                }
            }
        } finally {
            // Runs on every exit, including an IOException, so the engine and the callback always
            // learn the worker has ended.
            if (mPlayerEngineHandler != null) {
                Message msg = Message.obtain();
                msg.what = UnifiEmsPlayer.DECODER_STOPPED;
                msg.obj = this;
                mPlayerEngineHandler.sendMessage(msg);
            }
            if (mCallback != null) {
                mCallback.workerHasStopped(this);
            }
        }
    }

    /**
     * Also releases the AudioTrack and drops a frame waiting for an input buffer. The format is
     * kept for a restart of the decoder; the next stream's first frame replaces it.
     */
    @Override
    public void stopDecoder() {
        super.stopDecoder();
        // Under the monitor so a volume change cannot reach a track while it is being released.
        synchronized (this) {
            if (mAudioTrack != null) {
                try {
                    mAudioTrack.stop();
                } catch (IllegalStateException e) {
                    // not playing
                }
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
        // A frame held for the old decoder's input buffer is discarded; after a restart decoding
        // resumes from the next queued frame.
        mPendingFrame = null;
    }

    private void startDecoder(MediaFormat format) throws IOException {
        try {
            mDecoder = MediaCodec.createDecoderByType(MIME);
            mDecoder.configure(format, null, null, 0);
            mDecoder.start();
            if (mCallback != null) {
                mCallback.decoderHasStarted(this);
            }
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            // Cleared so the worker's IllegalStateException handler sees a null decoder and exits
            // instead of retrying creation.
            mDecoder = null;
            if (mCallback != null) {
                mCallback.decoderInitializationException(this, e);
            }
            throw new IllegalStateException(e);
        }
    }

    private void processIncomingFrames() throws InterruptedException, IOException {
        // A new frame is polled only when none is held; wait needs the monitor, and returns after
        // 100 ms at most or earlier on a notify of this object.
        if (mPendingFrame == null) {
            synchronized (this) {
                mPendingFrame = mQueue.poll();
                if (mPendingFrame == null) {
                    wait(100);
                    return;
                }
            }
        }
        // The decoder is created lazily, at the first frame after the worker starts or after a
        // restart.
        if (mDecoder == null) {
            startDecoder(mMediaFormat);
        }

        int index = mDecoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_USEC);
        // A negative index means no buffer freed up within 10 ms.
        if (index < 0) {
            // no free input buffer yet: the frame waits while output is drained
            return;
        }
        ByteBuffer inputBuffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputBuffer = mDecoder.getInputBuffer(index);
        } else {
            inputBuffer = mDecoder.getInputBuffers()[index];
        }
        // clear sets position to 0 and limit to capacity, so position0 is 0 and the frame is
        // copied from the start.
        inputBuffer.clear();
        int position0 = inputBuffer.position();
        int bytesCopied = mPendingFrame.copyDataTo(inputBuffer, 0);
        // The frame's timestamp travels with the data, so the matching output buffer carries the
        // presentationTimeUs that playDecoded synchronizes on.
        mDecoder.queueInputBuffer(index, position0, bytesCopied, mPendingFrame.getPtsMicros(), 0);
        // Cleared only after queueing, so an early return above keeps the frame for the next turn.
        mPendingFrame = null;
    }

    private void processDecodedFrames() {
        while (true) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // With a timeout of 0 this returns at once, so all ready output is drained and the
            // loop goes back to input.
            int status = mDecoder.dequeueOutputBuffer(info, 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The real output sample rate and channel count are known here, and the AudioTrack
                // is rebuilt to match; other negative statuses are skipped and dequeuing goes on.
                createAudioTrack(mDecoder.getOutputFormat());
            } else if (status >= 0) {
                // Buffers with no data are handed back without being played.
                if (info.size > 0) {
                    playDecoded(status, info);
                }
                mDecoder.releaseOutputBuffer(status, false);
                // Checked between buffers so a stop does not wait for the whole backlog to play.
                if (mustExit()) {
                    return;
                }
            }
        }
    }

    private void playDecoded(int index, MediaCodec.BufferInfo info) {
        ByteBuffer outputBuffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outputBuffer = mDecoder.getOutputBuffer(index);
        } else {
            outputBuffer = mDecoder.getOutputBuffers()[index];
        }
        // The PCM is copied out because the buffer goes back to the codec right after this call
        // returns.
        byte[] pcm = new byte[info.size];
        outputBuffer.position(info.offset);
        outputBuffer.get(pcm, 0, info.size);

        if (mTrackStart < 0) {
            mTrackStart = info.presentationTimeUs;
        }
        if (mSynchronize) {
            // A positive sleep is taken on the worker thread itself, so input feeding also pauses
            // for that time.
            long sleepDuration = mSynchronizer.getSleepAmount(mTrackStart, info.presentationTimeUs);
            if (sleepDuration > 0) {
                sleep(sleepDuration);
            }
        }

        AudioTrack audioTrack;
        synchronized (this) {
            if (mAudioTrack == null) {
                // Covers a first buffer that arrives before any output format change.
                createAudioTrack(mDecoder.getOutputFormat());
            }
            audioTrack = mAudioTrack;
        }
        // The blocking write runs outside the monitor, so volume changes do not wait for it.
        audioTrack.write(pcm, 0, pcm.length);
    }

    private synchronized void createAudioTrack(MediaFormat outputFormat) {
        // The earlier track is released first, so each format change leaves only one track.
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
        int sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Any channel count other than 1 is played as stereo.
        int channelConfig = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 4096 bytes, then doubled: a minimum of 3000 gives max(3000, 4096)
        // * 2 = 8192 bytes.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096) * 2, AudioTrack.MODE_STREAM);
        // Volume is set before play, so a muted track starts silent.
        applyVolume();
        mAudioTrack.play();
    }

    private synchronized void applyVolume() {
        if (mAudioTrack != null) {
            // Muting sets the volume to 0 instead of stopping the track, so playback timing goes
            // on.
            float volume = mEnabled ? mVolume : 0.0f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioTrack.setVolume(volume);
            } else {
                mAudioTrack.setStereoVolume(volume, volume);
            }
        }
    }

    // AudioSpecificConfig: 5 bits object type, 4 bits sampling frequency index, 4 bits channels.
    private static ByteBuffer audioSpecificConfig(int sampleRate, int channels) {
        int frequencyIndex = 4; // 44100 Hz when the rate is not in the table
        for (int i = 0; i < SAMPLING_RATES.length; i++) {
            if (SAMPLING_RATES[i] == sampleRate) {
                frequencyIndex = i;
            }
        }
        byte[] config = new byte[2];
        // For 16000 Hz mono: index 8, so byte 0 is (2 << 3) | (8 >> 1) = 0x14 and byte 1 is ((8 &
        // 1) << 7) | (1 << 3) = 0x08.
        config[0] = (byte) ((AAC_LC << 3) | (frequencyIndex >> 1));
        config[1] = (byte) (((frequencyIndex & 1) << 7) | (channels << 3));
        return ByteBuffer.wrap(config);
    }
}
