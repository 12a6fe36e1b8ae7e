package com.alvavia.unifivideo.fragment.camera;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.player.exoplayer.UnifiExoPlayer;
import com.alvavia.unifivideo.view.ZoomableTextureViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Live video from the recorder stand-in's video websocket (port 7446, fixed by the app), decoded
 * by the host's H.264 decoder (Robolectric's MediaCodec, registered here as a device has it).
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
        synchronized (job.nvr) {
            job.nvr.getServer().addProperty("firmwareVersion", "3.1.5");
        }
        openLiveView("Front door");
        job.waitUntil("HLS playing", () -> !job.view(R.id.buffering_progress).isShown()
                && !job.view(R.id.static_thumbnail_image).isShown());
        Object player = ReflectionHelpers.getField(job.fragment(), "player");
        assertTrue(player instanceof UnifiExoPlayer);
        assertTrue(((UnifiExoPlayer) player).isPlaying());
        assertTrue(job.view(R.id.media_controller_pause).isShown());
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
