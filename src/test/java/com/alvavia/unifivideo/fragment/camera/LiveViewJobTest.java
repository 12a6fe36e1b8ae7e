package com.alvavia.unifivideo.fragment.camera;

import android.Manifest;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.dialog.MagicZoomDialogFragment;
import com.alvavia.unifivideo.player.exoplayer.UnifiExoPlayer;
import com.alvavia.unifivideo.view.ZoomableTextureViewGroup;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs on live video (7 watch live, 8 talkback, 9 multi-camera view, 12 magic zoom): the recorder
 * stand-in's video websockets (port 7446, fixed by the app) decoded by the host's H.264 decoder
 * (Robolectric's MediaCodec, registered here as a device has it).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewJobTest {

    @Rule
    public JobRule job = new JobRule().withVideo();

    /** Access units the host's decoder got that start as the stand-in's do (access unit delimiter). */
    private final AtomicInteger framesDecoded = new AtomicInteger();

    @Before
    public void hostDecoder() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024, 1024, (in, out) -> {
            int p = in.position();
            if (in.remaining() > 5 && in.get(p) == 0 && in.get(p + 1) == 0 && in.get(p + 2) == 0 && in.get(p + 3) == 1
                    && in.get(p + 4) == 9) {
                framesDecoded.incrementAndGet();
            }
            in.position(in.limit());
        }));
    }

    @Test
    public void watchLiveSwipeToNextCameraAndPinchZoom() {
        synchronized (job.nvr) {
            job.nvr.getCamera("cam-garage").addProperty("state", "CONNECTED");
        }
        openLiveView("Front door");
        job.waitUntil("live video playing", () -> framesDecoded.get() >= 5
                && !job.view(R.id.buffering_progress).isShown() && !job.view(R.id.static_thumbnail_image).isShown());
        assertTrue(job.view(R.id.media_controller_pause).isShown());
        assertEquals("Front door", ((TextView) job.view(R.id.camera_name)).getText().toString());

        ZoomableTextureViewGroup video = job.view(R.id.custom_view_group);
        swipeLeft(video);
        job.waitUntil("next camera shown", () -> ((TextView) job.view(R.id.camera_name)).getText().toString().equals("Garage"));
        framesDecoded.set(0);
        job.waitUntil("next camera playing", () -> framesDecoded.get() >= 5);

        pinchOut(video);
        assertTrue(video.getScale() > 1.5);
        assertTrue(((TextureView) video.getChildAt(0)).getLayoutParams().width > video.getWidth());
    }

    @Test
    public void watchLiveOverHlsFromAVersion31Recorder() {
        job.nvr.setFirmwareVersion("3.1.5");
        openLiveView("Front door");
        job.waitUntil("HLS playing", () -> !job.view(R.id.buffering_progress).isShown()
                && !job.view(R.id.static_thumbnail_image).isShown());
        Object player = ReflectionHelpers.getField(job.fragment(), "player");
        assertTrue(player instanceof UnifiExoPlayer);
        assertTrue(((UnifiExoPlayer) player).isPlaying());
        assertTrue(job.view(R.id.media_controller_pause).isShown());
    }

    @Test
    public void multiCameraTilesPlayAndATileOpensItsCamera() {
        job.signInToRecorder("admin", "admin-pass");
        job.waitUntil("cameras listed", () -> job.shows("Front door"));
        job.tap(R.id.icon_multi_camera);
        job.waitForFragment(ViewMultiCameraLiveFeedFragment.class);
        for (int tile : new int[] {R.id.textureview1, R.id.textureview2, R.id.textureview3, R.id.textureview4}) {
            CameraScreens.showSurface(job.view(tile));
        }
        // the connected camera plays in the first tile; the others have no camera
        job.waitUntil("first tile playing", () -> framesDecoded.get() >= 5 && !job.view(R.id.snapshot1).isShown());
        assertTrue(job.view(R.id.camera_status2).isShown());

        job.tap(R.id.textureview1);
        job.tap(R.id.view_camera1);
        job.waitForFragment(ViewCameraFragment.class);
        job.waitUntil("camera shown", () -> ((TextView) job.view(R.id.camera_name)).getText().toString().equals("Front door"));
    }

    @Test
    public void magicZoomFromTheToolbarSavesTheZoomOnTheCamera() {
        openLiveView("Front door"); // a G3 camera
        ZoomableTextureViewGroup video = job.view(R.id.custom_view_group);
        View magicZoom = job.view(R.id.tab_nav_magic_zoom);
        assertFalse(magicZoom.isShown());
        pinchOut(video);
        job.waitUntil("magic zoom offered", magicZoom::isShown);

        job.tap(R.id.tab_nav_magic_zoom);
        MagicZoomDialogFragment dialog = CameraScreens.dialog(job, MagicZoomDialogFragment.class);
        dialog.getDialog().findViewById(R.id.ok_button).performClick();
        job.waitUntil("zoom kept by the camera", () -> {
            synchronized (job.nvr) {
                JsonObject isp = job.nvr.getCamera("cam-front").getAsJsonObject("ispSettings");
                return isp.get("dZoomStreamId").getAsInt() == 0 && isp.get("dZoomScale").getAsInt() > 0;
            }
        });
        job.waitUntil("local zoom undone", () -> video.getScale() == 1.0);
    }

    @Test
    public void talkbackSendsTheMicrophonesAudioToTheRecorder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        hostAacEncoder();
        // The microphone: 16-bit mono PCM in real time (22050 samples/s), a ramp repeating every 1024 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                pause(size * 1000L / 2 / 22050);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i + 1 < size; i += 2) {
                    buffer.putShort(i, (short) (i % 1024 * 32));
                }
                return size;
            }
        });
        openLiveView("Front door");
        View talk = job.view(R.id.media_controller_talkback);
        job.waitUntil("talkback offered", talk::isShown);

        Thread encoderStart = hostEncoderEmitsItsConfig(job.fragment());
        talk.performClick();
        encoderStart.join(JobRule.TIMEOUT_MS);
        job.waitUntil("audio received by the recorder", () -> job.nvr.getTalkback("1c9d2a4e-7b35-4f60-8e12-3a4b5c6d7e01").size() >= 3);
        byte[] message = job.nvr.getTalkback("1c9d2a4e-7b35-4f60-8e12-3a4b5c6d7e01").get(1);
        // an ADTS frame (sync word, AAC-LC, 22050 Hz) around the encoder's output: the start of the spoken PCM
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF9, 0x5C}, Arrays.copyOf(message, 3));
        assertArrayEquals(new byte[] {0, 0, 64, 0, (byte) 128, 0, (byte) 192, 0}, Arrays.copyOfRange(message, 7, message.length));
        assertTrue(talk.isSelected());

        talk.performClick();
        job.step();
        assertFalse(talk.isSelected());
    }

    /**
     * The host's AAC encoder, by the name a device gives it: each input encodes to its first 8
     * bytes (Robolectric hands the codec the input buffer as filled and an output buffer as long as the input).
     */
    private static void hostAacEncoder() {
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build());
        ShadowMediaCodec.addEncoder("OMX.google.aac.encoder", new ShadowMediaCodec.CodecConfig(4096, 1024, (in, out) -> {
            ByteBuffer input = (ByteBuffer) in.duplicate().clear();
            for (int i = 0, size = out.remaining(); i < Math.min(8, size); i++) {
                out.put(input.get(i));
            }
        }));
    }

    /**
     * A device's AAC encoder gives its codec config (AudioSpecificConfig) as its first output once
     * started; Robolectric's codec gives output only for input: this queues that config as input.
     */
    private static Thread hostEncoderEmitsItsConfig(Object cameraScreen) {
        Thread thread = new Thread(() -> {
            for (long end = System.currentTimeMillis() + JobRule.TIMEOUT_MS; System.currentTimeMillis() < end; pause(5)) {
                Object encoder = ReflectionHelpers.getField(cameraScreen, "mEncoder");
                MediaCodec codec = encoder == null ? null : ReflectionHelpers.getField(encoder, "mEncoder");
                int index = codec == null ? -1 : codec.dequeueInputBuffer(0);
                if (index >= 0) {
                    codec.getInputBuffer(index).put(new byte[] {0x13, (byte) 0x88});
                    codec.queueInputBuffer(index, 0, 2, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    return;
                }
            }
        }, "host-aac-encoder");
        thread.start();
        return thread;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void openLiveView(String camera) {
        CameraScreens.openCamera(job, camera);
        CameraScreens.showVideoSurface(job);
    }

    private void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() - 20, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, v.getWidth() - 20 - i * 50, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, v.getWidth() - 270, y, 0));
        job.step();
    }

    /** Two fingers from the middle outwards. */
    private void pinchOut(View v) {
        long t = SystemClock.uptimeMillis();
        int cx = v.getWidth() / 2;
        int cy = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 20, cy, 0));
        v.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 20));
        for (int i = 1; i <= 8; i++) {
            v.dispatchTouchEvent(twoFingers(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, cx, cy, 20 + i * 10));
        }
        v.dispatchTouchEvent(twoFingers(t, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 100));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, cx - 100, cy, 0));
        job.step();
    }

    private static MotionEvent twoFingers(long down, long time, int action, int cx, int cy, int half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
