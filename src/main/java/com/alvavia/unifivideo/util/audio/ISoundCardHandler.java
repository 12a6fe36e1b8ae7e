package com.alvavia.unifivideo.util.audio;

import java.nio.ByteBuffer;

/**
 * process runs on the SoundCard creator's Looper thread. The buffer is reused after it returns.
 */
public interface ISoundCardHandler {
    /**
     * Processes a frame of PCM audio data.
     *
     * @param pcmData PCM audio sample data, 16 bit short
     */
    boolean process(ByteBuffer pcmData);
}
