/*
 * Wraps a MediaCodec AAC encoder so that raw PCM byte arrays go in and encoded AAC frames come
 * out. configure must run first: it starts the codec and returns its codec-specific config bytes,
 * and it sets the flag that encode checks before doing anything. encode pushes one input buffer
 * and takes back at most one output buffer per call. close stops and releases the codec, and
 * finalize calls it too.
 */
package com.alvavia.unifivideo.util.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import timber.log.Timber;

public class AacEncoder {

    private static final String OMX_ENCODER_NAME = "OMX.google.aac.encoder";
    private MediaCodec mEncoder;
    /**
     * Set to true only by configure and back to false by close; while it is false, encode returns
     * null.
     */
    private Boolean mIsInitialized = false;

    /**
     * Builds an AAC-LC format from the given rate, channels and bitrate, starts the encoder, then
     * blocks until the codec config buffer arrives and returns a copy of it; returns null if any
     * step throws.
     */
    public byte[] configure(int sampleRate, int channelCount, int bitrate) {
        try {
            MediaFormat format =
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

            mEncoder = MediaCodec.createByCodecName(OMX_ENCODER_NAME);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            mEncoder.start();

            // wait for the codec config buffer and return it
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // There is no timeout: the loop polls every 10 microseconds and ignores output until a
            // config buffer shows up.
            while (!mIsInitialized) {
                int outputBufIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 10);
                // The flags must equal CODEC_CONFIG exactly, so a buffer with other flags set as
                // well does not match.
                if (outputBufIndex >= 0 && bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG ) {
                    byte[] bytes = new byte[bufferInfo.size];
                    mEncoder.getOutputBuffers()[outputBufIndex].get(bytes, 0, bufferInfo.size);
                    mEncoder.getOutputBuffers()[outputBufIndex].clear();

                    mEncoder.releaseOutputBuffer(outputBufIndex, false);
                    mIsInitialized = true;
                    return bytes;
                }
            }
        } catch (Exception e) {
            Timber.e(e, "ERROR configuring the encoder.");
        }
        return null;
    }

    /**
     * Returns null for null input, before configure, when no input buffer is free right away, or
     * when no output is ready yet.
     */
    public byte[] encode(byte[] bytes) {
        if (bytes != null && mIsInitialized) {
            try {
                // A timeout of 0 means no waiting, so when the codec is busy the frame is dropped.
                int inputBufIndex = mEncoder.dequeueInputBuffer(0);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = mEncoder.getInputBuffers()[inputBufIndex];
                    inputBuffer.clear();

                    inputBuffer.put(bytes);
                    // The length is the buffer position after the put, which is bytes.length; an
                    // input larger than the buffer throws, and the catch logs it.
                    mEncoder.queueInputBuffer(inputBufIndex, 0, inputBuffer.position(), 0, 0);

                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Output often lags input, so a frame queued now may be returned by a later
                    // call; each call drains one output buffer at most.
                    int outputBufIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 0);

                    if (outputBufIndex >= 0) {
                        ByteBuffer outputBuffer = mEncoder.getOutputBuffers()[outputBufIndex];
                        byte[] outData = new byte[bufferInfo.size];
                        outputBuffer.get(outData);
                        mEncoder.releaseOutputBuffer(outputBufIndex, false);
                        return outData;
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "ERROR encoding the frame.");
            }
        }
        return null;
    }

    public void close() {
        if (mEncoder != null) {
            // Cleared first so encode stops using the codec while it is being torn down.
            mIsInitialized = false;

            try {
                mEncoder.flush();
                mEncoder.stop();
            } catch (Exception e) {
                Timber.e(e, "ERROR trying to flush and stop the encoder.");
            } finally {
                // Release runs even when flush or stop throws; nulling the field makes a second
                // close do nothing.
                mEncoder.release();
                mEncoder = null;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
