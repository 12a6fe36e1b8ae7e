/*
 * Exercises live video on the camera screen: websocket or HLS playback, swiping between cameras,
 * pinch zoom, the multi-camera tiles, magic zoom saved on the camera, and talkback audio reaching
 * the recorder. Most tests reach the screen through openLiveView, which signs in and taps a camera
 * via CameraScreens. They then poll PhoneMedia.framesDecoded, or the player the fragment holds,
 * which is read by reflection. framesDecoded is a shared counter, so a test resets it when it
 * needs to count only the frames of a new stream.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.Manifest;
import android.graphics.Rect;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.dialog.MagicZoomDialogFragment;
import com.alvavia.unifivideo.fragment.SettingsFragment;
import com.alvavia.unifivideo.player.exoplayer.UnifiExoPlayer;
import com.alvavia.unifivideo.view.ZoomableTextureViewGroup;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import console.ConsoleHost;
import stubs.media.PhoneMedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs on live video (watch live, talkback, multi-camera view, magic zoom): the recorder
 * stand-in's video websockets (port 7446, fixed by the app) decoded by the host's H.264 decoder, talkback
 * through the host's microphone and AAC encoder ({@link PhoneMedia}, with its encoder shadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneMedia.Encoder.class)
public class LiveViewJobTest {

    @Rule
    public JobRule job = new JobRule().withVideo();

    @Test
    public void watchLiveSwipeToNextCameraAndPinchZoom() {
        synchronized (job.nvr) {
            // Marking the garage camera connected before the screen opens gives the swipe a second
            // camera that can play.
            job.nvr.getCamera("cam-garage").addProperty("state", "CONNECTED");
        }
        openLiveView("Front door");
        // Live playback counts only when all three hold together: at least five decoded frames,
        // the buffering spinner hidden and the static snapshot hidden.
        job.waitUntil("live video playing", () -> PhoneMedia.framesDecoded.get() >= 5
                && !job.view(R.id.buffering_progress).isShown() && !job.view(R.id.static_thumbnail_image).isShown());
        assertTrue(job.view(R.id.media_controller_pause).isShown());
        assertEquals("Front door", ((TextView) job.view(R.id.camera_name)).getText().toString());
        // getGlobalVisibleRect returns false when the view is entirely clipped, so this checks
        // that the name really lies on screen, not merely that it is marked visible.
        assertTrue("camera name on the screen, under the video", job.view(R.id.camera_name).getGlobalVisibleRect(new Rect()));

        ZoomableTextureViewGroup video = job.view(R.id.custom_view_group);
        // A leftward swipe (dx -1) moves to the next camera.
        job.swipe(video, -1, 0);
        job.waitUntil("next camera shown", () -> ((TextView) job.view(R.id.camera_name)).getText().toString().equals("Garage"));
        // Zeroed so the next wait counts only frames of the new camera's stream, not those already
        // decoded from the first.
        PhoneMedia.framesDecoded.set(0);
        job.waitUntil("next camera playing", () -> PhoneMedia.framesDecoded.get() >= 5);

        pinchOut(video);
        // The pinch must scale past 1.5 and widen the texture view beyond its parent group.
        assertTrue(video.getScale() > 1.5);
        assertTrue(((TextureView) video.getChildAt(0)).getLayoutParams().width > video.getWidth());
    }

    @Test
    public void watchLiveOverHlsFromAVersion31RecorderAndOverPlainHttpOnceSet() {
        // With this firmware the app plays HLS; the first URL is expected on the secure scheme
        // and, after force_http_video is set, on plain HTTP.
        job.nvr.setFirmwareVersion("3.1.5");
        openLiveView("Front door");
        assertTrue(hlsPlayingFrom().startsWith("https://127.0.0.1:7443/api/2.0/hls/"));

        // The setting is checked when the camera is opened again, so the test goes back to the
        // camera list and taps the camera once more.
        job.tap(R.id.tab_nav_settings_layout);
        job.waitForFragment(SettingsFragment.class);
        job.tap(R.id.force_http_video);
        job.tap(R.id.tab_nav_cameras_icon);
        CameraScreens.tapCamera(job, "Front door");
        assertTrue(hlsPlayingFrom().startsWith("http://127.0.0.1:7080/api/2.0/hls/"));
    }

    /** Waits until the camera screen plays its HLS stream; returns the playlist's URL. */
    private String hlsPlayingFrom() {
        // The fragment must be the camera screen and its private player field a UnifiExoPlayer
        // that is playing, with neither the spinner nor the snapshot visible.
        job.waitUntil("HLS playing", () -> job.fragment() instanceof ViewCameraFragment
                && ReflectionHelpers.getField(job.fragment(), "player") instanceof UnifiExoPlayer
                && ((UnifiExoPlayer) ReflectionHelpers.getField(job.fragment(), "player")).isPlaying()
                && !job.view(R.id.buffering_progress).isShown() && !job.view(R.id.static_thumbnail_image).isShown());
        assertTrue(job.view(R.id.media_controller_pause).isShown());
        // The URL comes from the player's private mRendererBuilder, which keeps the playlist
        // address the player was built with.
        Object builder = ReflectionHelpers.getField(ReflectionHelpers.getField(job.fragment(), "player"), "mRendererBuilder");
        return ReflectionHelpers.getField(builder, "mUrl");
    }

    @Test
    public void multiCameraTilesPlayAndATileOpensItsCamera() {
        job.signInToRecorder("admin", "admin-pass");
        job.waitUntil("cameras listed", () -> job.shows("Front door"));
        job.tap(R.id.icon_multi_camera);
        job.waitForFragment(ViewMultiCameraLiveFeedFragment.class);
        // the tiles take the cameras in name order: Backyard and Front door play, Garage is disconnected
        job.waitUntil("first tile playing", () -> PhoneMedia.framesDecoded.get() >= 5 && !job.view(R.id.snapshot1).isShown());
        // The third tile belongs to the disconnected camera, so it shows its status label instead
        // of video.
        assertTrue(job.view(R.id.camera_status3).isShown());

        // Tapping the first tile and then its view_camera1 button opens that tile's camera,
        // Backyard by name order.
        job.tap(R.id.textureview1);
        job.tap(R.id.view_camera1);
        job.waitForFragment(ViewCameraFragment.class);
        job.waitUntil("camera shown", () -> ((TextView) job.view(R.id.camera_name)).getText().toString().equals("Backyard"));
    }

    @Test
    public void magicZoomFromTheToolbarSavesTheZoomOnTheCamera() {
        // Magic zoom starts hidden and appears only once the picture has been pinched larger.
        openLiveView("Front door"); // a G3 camera
        ZoomableTextureViewGroup video = job.view(R.id.custom_view_group);
        View magicZoom = job.view(R.id.tab_nav_magic_zoom);
        assertFalse(magicZoom.isShown());
        pinchOut(video);
        job.waitUntil("magic zoom offered", magicZoom::isShown);

        job.tap(R.id.tab_nav_magic_zoom);
        MagicZoomDialogFragment dialog = CameraScreens.dialog(job, MagicZoomDialogFragment.class);
        dialog.getDialog().findViewById(R.id.ok_button).performClick();
        // After OK the camera's ispSettings must hold a zoom on stream 0 with a positive scale;
        // the next wait then expects the on-screen zoom back at 1.0.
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
        // The permission is granted beforehand, so the talkback click needs no permission dialog
        // in the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO); // allowed before
        openLiveView("Front door");
        View talk = job.view(R.id.media_controller_talkback);
        job.waitUntil("talkback offered", talk::isShown);

        talk.performClick();
        // At least three messages must arrive before one is inspected. Message index 1 is the one
        // compared.
        job.waitUntil("audio received by the recorder", () -> job.nvr.getTalkback("1c9d2a4e-7b35-4f60-8e12-3a4b5c6d7e01").size() >= 3);
        byte[] message = job.nvr.getTalkback("1c9d2a4e-7b35-4f60-8e12-3a4b5c6d7e01").get(1);
        // an ADTS frame (sync word, AAC-LC, 22050 Hz) around the encoder's output: the start of the spoken PCM
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF9, 0x5C}, Arrays.copyOf(message, 3));
        // From offset 7 on, after the 7-byte ADTS header that has no CRC, the payload must equal
        // the encoder's output exactly.
        assertArrayEquals(new byte[] {0, 0, 64, 0, (byte) 128, 0, (byte) 192, 0}, Arrays.copyOfRange(message, 7, message.length));
        assertTrue(talk.isSelected());

        // A second click stops talkback; step lets it settle before the selected state is checked.
        talk.performClick();
        job.step();
        assertFalse(talk.isSelected());
    }

    private void openLiveView(String camera) {
        CameraScreens.openCamera(job, camera);
    }

    /** Two fingers from the middle outwards. */
    private void pinchOut(View v) {
        ConsoleHost.pinch(v, 1, job::step);
    }
}
