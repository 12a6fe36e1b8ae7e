/*
 * Opens the image settings screen from the camera settings dialog and checks that brightness, WDR
 * and reset each reach the front camera's ispSettings on the recorder. Brightness is changed by
 * synthetic touches on the seek bar in drag(), WDR and reset by taps. Every check polls isp(),
 * which reads the recorder's JSON under its lock. The sequence expects brightness to start at 50
 * and a reset to bring WDR to 1 and brightness to 50.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.dialog.CameraSettingsFragment;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Image settings (brightness ... WDR, reset) reach the recorder's camera. */
@RunWith(RobolectricTestRunner.class)
public class ImageSettingsJobTest {

    @Rule
    public JobRule job = new JobRule();

    @Test
    public void brightnessAndWdrChangedThenReset() {
        CameraScreens.openCamera(job, "Front door");
        job.tap(R.id.camera_setting_layout);
        CameraScreens.dialog(job, CameraSettingsFragment.class).getDialog().findViewById(R.id.image_settings).performClick();
        ImageSettingsFragment screen = job.waitForFragment(ImageSettingsFragment.class);

        SeekBar brightness = job.view(R.id.camera_settings_seek_bar);
        // The drag starts its finger at the middle of the track, which matches this starting value
        // of 50.
        assertEquals(50, brightness.getProgress());
        // A drag to 0.8 of the width should give about 80. The wait accepts anything above 70 and
        // requires the recorder to equal the bar's own progress, since the exact value depends on
        // the bar's touch handling.
        drag(brightness, 0.8f);
        job.waitUntil("brightness kept", () -> isp("brightness") == brightness.getProgress() && isp("brightness") > 70);

        job.tap(R.id.camera_settings_wdr_layout);
        job.tap(R.id.wdr_high_text_view);
        job.waitUntil("WDR kept", () -> isp("wdr") == 3);

        job.tap(R.id.camera_settings_reset_layout);
        job.tap(R.id.reset_layout_button);
        job.waitUntil("image reset", () -> isp("wdr") == 1 && isp("brightness") == 50);
        // Back on the brightness view, the bar must show the reset value rather than the dragged
        // one.
        job.tap(R.id.camera_settings_brightness_layout);
        job.waitUntil("reset brightness shown", () -> brightness.getProgress() == 50);
    }

    private int isp(String key) {
        synchronized (job.nvr) {
            JsonObject camera = job.nvr.getCamera("cam-front");
            return camera.getAsJsonObject("ispSettings").get(key).getAsInt();
        }
    }

    /** A finger on the bar's thumb side moved to this fraction of its width, then lifted. */
    private void drag(SeekBar bar, float to) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Both x positions lie inside the padded track: left padding plus a fraction of the track
        // width. For example, with width 500 and padding 20 on each side, x0 = 20 + 460 × 0.5 =
        // 250, and x1 for 0.8 = 20 + 368 = 388.
        float x0 = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.5f;
        float x1 = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * to;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // A midway move comes before the end point, with the events 50 ms apart, so the bar
        // receives a drag rather than a single jump.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y, 0));
        job.step();
    }
}
