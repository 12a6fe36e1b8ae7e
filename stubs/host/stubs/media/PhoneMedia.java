// Stand-in for the phone's media hardware (codecs, microphone, the display's surfaces), behind
// Robolectric's MediaCodec, AudioRecord and TextureView: what a device gives the app's players and talkback.
package stubs.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The phone's media, as the host (a test or the console host) plays it: install() gives it an H.264
 * and an AAC decoder, the AAC encoder by the name a device gives it (with {@link Encoder} among the
 * shadows of the run) and a microphone; showSurfaces() hands each shown
 * TextureView its surface, as the display's first draw of it does.
 */
public final class PhoneMedia {

    /** Access units the H.264 decoder got (each starts with an access unit delimiter). */
    public static final AtomicInteger framesDecoded = new AtomicInteger();
    private static final String AAC_ENCODER = "OMX.google.aac.encoder";

    private PhoneMedia() {
    }

    public static void install() {
        framesDecoded.set(0);
        addCodec("host.avc.decoder", new MediaFormat(), MediaFormat.MIMETYPE_VIDEO_AVC, false);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> {
            int p = in.position();
            if (in.remaining() > 5 && in.get(p) == 0 && in.get(p + 1) == 0 && in.get(p + 2) == 0 && in.get(p + 3) == 1 && in.get(p + 4) == 9) {
                framesDecoded.incrementAndGet();
            }
            out.put(in);
        }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        addCodec(AAC_ENCODER, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1), null, true);
        // each input encodes to its first 8 bytes (Robolectric hands the codec the input buffer as filled)
        ShadowMediaCodec.addEncoder(AAC_ENCODER, new ShadowMediaCodec.CodecConfig(4096, 1024, (in, out) -> {
            ByteBuffer input = (ByteBuffer) in.duplicate().clear();
            for (int i = 0, size = out.remaining(); i < Math.min(8, size); i++) {
                out.put(input.get(i));
            }
        }));
        // the microphone: 16-bit mono PCM in real time (22050 samples/s), a ramp repeating every 1024 bytes
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 2 / 22050);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i + 1 < size; i += 2) {
                    buffer.putShort(i, (short) (i % 1024 * 32));
                }
                return size;
            }
        });
    }

    private static void addCodec(String name, MediaFormat format, String mime, boolean encoder) {
        if (mime != null) format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
        if (!encoder) capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(capabilities.build()).build());
    }

    /** Hands each shown, laid out TextureView in v without a surface its own, as the display's first draw of it does. */
    public static void showSurfaces(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextureView) {
            TextureView texture = (TextureView) v;
            if (texture.getSurfaceTexture() == null && texture.getSurfaceTextureListener() != null && v.getWidth() > 0 && v.getHeight() > 0) {
                SurfaceTexture surface = new SurfaceTexture(0);
                texture.setSurfaceTexture(surface);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, v.getWidth(), v.getHeight());
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            showSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * A device's AAC encoder gives its codec config (AudioSpecificConfig, from the configured rate
     * and channels) as its first output once started; Robolectric's gives output only for input,
     * so this shadow queues that config as the encoder's first input when its output is first asked for.
     */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {

        private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        private boolean aac;
        private boolean configGiven;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            aac = nameIsType ? encoder && name.equals(MediaFormat.MIMETYPE_AUDIO_AAC) : name.equals(AAC_ENCODER);
        }

        @Override
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            if (aac && !configGiven) {
                configGiven = true;
                MediaFormat format = getInputFormat();
                int rate = 0;
                while (RATES[rate] != format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) rate++;
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int index = native_dequeueInputBuffer(0);
                getBuffer(true, index).put(new byte[] {(byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)});
                native_queueInputBuffer(index, 0, 2, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
    }
}
