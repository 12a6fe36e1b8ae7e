/*
 * Drives the camera details screen through the shared CameraScreens steps and checks that each
 * dialog's choice is written back to the camera held by the rule's recorder. The test opens the
 * camera, then changes record mode, resolution and the LED and sound-alert pair in turn. Each time
 * it waits first for the recorder's JSON to change and only then for the screen's label. Reads of
 * job.nvr go through a synchronized block on it, and recording() returns a deep copy taken under
 * that lock, so assertions read a snapshot rather than the live object.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.dialog.CameraSettingsFragment;
import com.alvavia.unifivideo.dialog.RecordModeFragment;
import com.alvavia.unifivideo.dialog.RecordResolutionFragment;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Record mode, record resolution, status LED and sound alert are saved to the recorder. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsJobTest {

    @Rule
    public JobRule job = new JobRule();

    @Test
    public void recordModeResolutionLedAndSoundAlertSaved() {
        // The waits below read this reference directly instead of looking the camera up again, so
        // they only pass if the saved values land in this same object.
        final JsonObject kept = job.nvr.getCamera("cam-front");
        synchronized (job.nvr) {
            // Changed before openCamera, so the details the screen loads already carry this model.
            kept.addProperty("model", "UVC Micro"); // the model with a status LED and sound alert
        }
        CameraScreens.openCamera(job, "Front door");
        job.waitUntil("camera details", () -> text(R.id.camera_record_mode).equals("On motion")
                && text(R.id.camera_record_resolution).equals("High"));

        job.tap(R.id.camera_record_mode_layout);
        CameraScreens.dialog(job, RecordModeFragment.class).getDialog().findViewById(R.id.always_recording).performClick();
        // The recorder's flags are awaited before the label, so a label that changed on screen
        // without a save would not let the test pass.
        job.waitUntil("record mode kept", () -> recording(kept).get("fullTimeRecordEnabled").getAsBoolean()
                && !recording(kept).get("motionRecordEnabled").getAsBoolean());
        job.waitUntil("record mode shown", () -> text(R.id.camera_record_mode).equals("Always"));

        job.tap(R.id.camera_resolution_layout);
        CameraScreens.dialog(job, RecordResolutionFragment.class).getDialog().findViewById(R.id.record_resolution_low).performClick();
        // The low choice is stored as channel "2" in recordingSettings, compared as a string.
        job.waitUntil("resolution kept", () -> recording(kept).get("channel").getAsString().equals("2"));
        job.waitUntil("resolution shown", () -> text(R.id.camera_record_resolution).equals("Low"));

        job.tap(R.id.camera_setting_layout);
        CameraSettingsFragment settings = CameraScreens.dialog(job, CameraSettingsFragment.class);
        // The LED toggle must be visible before it is clicked; this depends on the model set at
        // the start.
        assertTrue(settings.getDialog().findViewById(R.id.camera_led).isShown());
        settings.getDialog().findViewById(R.id.camera_led).performClick();
        settings.getDialog().findViewById(R.id.sound_motion_alert).performClick();
        settings.getDialog().findViewById(R.id.ok_button).performClick();
        // Both values are read inside one lock, so the pair is checked as it stands at a single
        // moment.
        job.waitUntil("LED and sound alert kept", () -> {
            synchronized (job.nvr) {
                return !kept.get("enableStatusLed").getAsBoolean() && kept.get("enableSoundAlert").getAsBoolean();
            }
        });
        synchronized (job.nvr) {
            assertEquals("2", recording(kept).get("channel").getAsString()); // earlier changes stay
        }
    }

    private String text(int id) {
        return ((TextView) job.view(id)).getText().toString();
    }

    /**
     * The copy is taken under the lock, so the caller can read its fields after the lock is
     * released without seeing later edits.
     */
    private JsonObject recording(JsonObject camera) {
        synchronized (job.nvr) {
            return camera.getAsJsonObject("recordingSettings").deepCopy();
        }
    }
}
