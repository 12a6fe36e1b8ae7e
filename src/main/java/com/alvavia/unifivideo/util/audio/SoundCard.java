package com.alvavia.unifivideo.util.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import timber.log.Timber;

/**
 * Captures mono 16-bit PCM on a background thread. Each filled buffer is handed to the handler on
 * the thread that created the SoundCard.
 */
public class SoundCard {
    /** The number of bytes sent to the processor per sample ie. PCM_16BIT */
    public static final int bytesPerSample = 2;
    /** The number of channels sent to the encoder. */
    public static final int nChannels = 1; // one audio channel
    private static int recorderSampleRate = -1;
    private static int recorderBufferSize = -1;
    /**
     * Probed in order, and the first rate that works wins. Only 22050 is tried.
     */
    private static int[] SampleRates = new int[] { 22050 };

    private int audioSource;
    private ISoundCardHandler soundCardHandler;
    private Recorder recorder;

    /**
     * Returns whether the recorder is supported on this device
     *
     * @return a boolean indicating whether this recorder is supported on this device
     */
    public static boolean isRecorderSupported() {
        return (getSampleRate() != -1);
    }

    /**
     * Returns the sample rate that this recorder is configured to use
     *
     * @return a recorder sample rate
     */
    public static int getSampleRate() {
        // -1 means either not probed yet or no rate works, so an unsupported device re-probes on
        // every call.
        if (recorderSampleRate == -1) {
            updateSupportedRecorderConfigs();
        }

        return recorderSampleRate;
    }

    /**
     * Determines what recorder sample rates and buffer sizes we can use on this device. This is
     * done by trying various combinations until one is found that works. Recorder configuration
     * settings are then stored and can be retrieved.
     *
     */
    static boolean updateSupportedRecorderConfigs() {

        // If no rate works, this returns false and leaves recorderSampleRate and
        // recorderBufferSize at -1.
        for (int sampleRate : SampleRates) {
            int calculatedBufferSize =
                    AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);

            // check if we can instantiate and have a success
            if (calculatedBufferSize > 0) {
                AudioRecord recorder = null;

                try {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            calculatedBufferSize);

                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        // This recorder only tests the configuration and is released at once.
                        // Capture uses its own AudioRecord.
                        recorder.release();

                        // round up calculatedBufferSize to the nearest 1024
                        if (calculatedBufferSize % 1024 != 0) {
                            // For example, a minimum of 3528 rounds up to 4096. Exact multiples of
                            // 1024 are kept as they are.
                            calculatedBufferSize =
                                    (calculatedBufferSize / 1024 + 1) * 1024;
                        }

                        recorderSampleRate = sampleRate;
                        recorderBufferSize = calculatedBufferSize;

                        return true;
                    }
                    recorder.release();
                }
                catch (IllegalArgumentException e) {
                    // unsupported configuration, try the next sample rate
                }
            }
        }

        return false;
    }

    /**
     * SoundCard constructor.
     */
    public SoundCard(int audioSource, ISoundCardHandler soundCardHandler) {
        this.audioSource = audioSource;
        this.soundCardHandler = soundCardHandler;
        recorder = new Recorder();
    }

    /**
     * Callback for starting soundcard capture.
     */
    public void startCallback() {
        recorder.start();
    }

    /**
     * Callback for stopping soundcard capture
     */
    public void stopCallback() {
        // Interrupting ends the read loop, and the recorder thread then stops and releases its
        // AudioRecord. The recorder is then nulled, so capture cannot be restarted on this
        // instance.
        try {
            if (recorder != null) {
                recorder.interrupt();
            }
        }
        catch (Exception e) {
            Timber.e(e, null);
        }
        recorder = null;
    }

    /**
     * Thread that continuously reads audio data from Android's AudioRecord and passes it
     * to the sound card handler for processing.
     *
     */
    private class Recorder extends Thread {
        private final ConcurrentLinkedQueue<ByteBuffer> audioBuffers =
                new ConcurrentLinkedQueue<ByteBuffer>();
        private Handler processFrameHandler;
        private AudioRecord record;

        /**
         * Creates a Recorder instance
         */
        public Recorder() {
            // A Handler created without a Looper binds to the current thread's Looper. This
            // constructor must therefore run on a Looper thread, and frames are processed there.
            processFrameHandler = new Handler();

            // returning false means we weren't able to determine the supported record configs
            if (updateSupportedRecorderConfigs() == false) {
                Timber.e("Cannot determine supported recorder sample rate and buffer size configs");
                // record stays null here, so run logs an error and exits without recording.
                return;
            }

            // we make the buffer size an integral multiple of min buffer size
            int multiple = recorderSampleRate / recorderBufferSize;
            // For example, 22050 / 4096 = 5 gives 20480 bytes. Reads still use
            // recorderBufferSize-sized buffers.
            int actualBufferSize = (multiple * recorderBufferSize);

            // create our audio record
            record =
                    new AudioRecord(audioSource,
                            recorderSampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, actualBufferSize);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // This also covers an AudioRecord whose native setup failed silently.
            if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
                Timber.e("Could not initialize AudioRecord");
                return;
            }

            record.startRecording();

            // read continuously until told to stop
            while (this.isInterrupted() == false) {

                // Buffers come back from ProcessFrameRunnable once they have been processed. A new
                // direct buffer is allocated only when the pool is empty.
                ByteBuffer frameBuf = audioBuffers.poll();
                if (frameBuf == null) {
                    frameBuf = ByteBuffer.allocateDirect(recorderBufferSize);
                }

                frameBuf.clear();
                // A buffer posted to the handler is not touched again here until it returns to the
                // pool, so each one has a single owner at a time.
                int read = record.read(frameBuf, frameBuf.remaining());
                // successful read, notify callback of available data
                if (read > 0) {
                    frameBuf.limit(read);
                    // callback
                    processFrameHandler.post(new ProcessFrameRunnable(frameBuf));
                } else {
                    // Failed or empty reads hand the buffer straight back to the pool.
                    audioBuffers.offer(frameBuf);
                }
            }

            // stop recording and release resources
            processFrameHandler.removeCallbacksAndMessages(null);
            // Frames still queued on the handler were dropped above, so their buffers never return
            // to the pool.
            record.stop();
            record.release();
            record = null;
        }

        class ProcessFrameRunnable implements Runnable {
            private final ByteBuffer frameBuf;

            ProcessFrameRunnable(ByteBuffer frameBuf) {
                this.frameBuf = frameBuf;
            }

            @Override
            public void run() {
                // The boolean from process is ignored. The buffer returns to the pool only after
                // process returns.
                soundCardHandler.process(frameBuf);
                audioBuffers.offer(frameBuf);
            }
        }
    }
}
