/*
 * Runs recording jobs against the recorder's five recordings: the list with day headers and
 * thumbnails, playback and seeking, lock and unlock, delete, filtering and reset, and download to
 * a file. Each test starts with openRecordings, which signs in, opens the recordings tab and waits
 * until the adapter holds all five entries and more than one row is laid out. Rows are read from
 * the ListView wrapped inside the StickyListHeadersListView. There, each child is a WrapperView
 * with an optional day header. Recorder-side checks go through job.nvr, screen-side checks through
 * text(), toast() and Robolectric's dialog, toast and broadcast shadows.
 */
package com.alvavia.unifivideo.fragment.recording;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.player.UnifiEmsPlayer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recordings of the recorder stand-in (stubs/stubs/nvr/nvr-data.json), from the
 * app's start, signed in to the recorder directly.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    @Rule
    public JobRule job = new JobRule();

    /** The list with day headers and thumbnails; play, seek, lock, unlock, delete. */
    @Test
    public void listPlayLockAndDelete() throws Exception {
        ViewRecordingFragment screen = openRecordings();
        // newest first; the two of 4 May share one day header
        View first = row(screen, 0);
        assertEquals("Garage", text(first, R.id.recording_selection_name));
        assertEquals("0:10", text(first, R.id.recording_selection_duration));
        // Only the first row of a day carries the header, formatted by day() in the device's long
        // date style; row 1 shares that day and has none.
        assertEquals(day(1714820400000L), text(((WrapperView) first).getHeader(), R.id.text1));
        assertEquals("Front door", text(row(screen, 1), R.id.recording_selection_name));
        assertFalse(((WrapperView) row(screen, 1)).hasHeader());
        // The thumbnail arrives later than the list; a BitmapDrawable in the row's image means it
        // has been loaded.
        job.waitUntil("a thumbnail from the recorder", () ->
                ((ImageView) row(screen, 0).findViewById(R.id.recording_image)).getDrawable() instanceof BitmapDrawable);

        ((ListView) list(screen).getWrappedList()).performItemClick(first, 0, 0);
        // The click opens the player, which is then read from the screen's private player field.
        job.step();
        UnifiEmsPlayer player = ReflectionHelpers.getField(screen, "player");
        // The total-time label showing 00:10 confirms that the player loaded the whole 10-second
        // recording.
        job.waitUntil("playing the 10 s", () -> player.getStatus() == UnifiEmsPlayer.STATUS.PLAYING
                && "00:10".equals(text(screen.getView(), R.id.media_controller_time)));

        // drag the seek bar to 7 s: the player goes on from the segment at 6 s
        SeekBar bar = screen.getView().findViewById(R.id.media_controller_progress);
        // The seek runs through the bar's own listener: start tracking, set progress, stop
        // tracking, as a finger would. Progress 700 stands for 7 s, so the bar counts in steps of
        // 10 ms.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(700);
        drag.onStopTrackingTouch(bar);
        // Playback resumes from the 6 s segment boundary. The position is checked against 6000 ms,
        // and the label by string comparison, which orders correctly for zero-padded mm:ss text.
        job.waitUntil("playing on from 6 s", () -> player.getStatus() == UnifiEmsPlayer.STATUS.PLAYING
                && player.getCurrentPosition() >= 6000 && text(screen.getView(), R.id.media_controller_time_current).compareTo("00:06") >= 0);

        // Each lock tap flips the recording's archived flag on the recorder, and the screen's
        // locked label is checked after the recorder's value has changed.
        job.tap(R.id.recording_player_lock_icon);
        job.waitUntil("locked on the recorder", () -> job.nvr.getRecording("rec-0005").get("archived").getAsBoolean());
        assertEquals("Yes", text(screen.getView(), R.id.recording_player_locked_value));
        job.tap(R.id.recording_player_lock_icon);
        job.waitUntil("unlocked on the recorder", () -> !job.nvr.getRecording("rec-0005").get("archived").getAsBoolean());
        assertEquals("No", text(screen.getView(), R.id.recording_player_locked_value));

        job.tap(R.id.recording_player_delete_icon);
        // Delete asks for confirmation first; the dialog's positive button confirms it.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this recording?", shadowOf(question).getMessage());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete four entries remain, and the next newest, Front door, becomes row 0.
        job.waitUntil("deleted and gone from the list", () -> job.nvr.getRecording("rec-0005") == null
                && list(screen).getAdapter().getCount() == 4);
        assertEquals("Front door", text(row(screen, 0), R.id.recording_selection_name));
    }

    /** Filter by camera, event type, dates and times; the list shows the match; "Reset" clears it. */
    @Test
    public void filterAndReset() throws Exception {
        ViewRecordingFragment screen = openRecordings();
        job.tap(R.id.icon_filter);
        job.waitForFragment(RecordingFilterFragment.class);

        // The filter tabs are opened with touch(), not taps. The camera list order is not fixed,
        // so the position of Front door is looked up from the adapter.
        touch(R.id.recording_tab_two);
        ListView cameras = job.view(R.id.recording_tab_two_cameras_list);
        int front = "Front door".equals(((Camera) cameras.getAdapter().getItem(0)).getName()) ? 0 : 1;
        cameras.performItemClick(null, front, front);
        touch(R.id.recording_tab_three);
        job.tap(R.id.recording_tab_three_record_mode_motion_image);
        touch(R.id.recording_tab_one);
        job.tap(R.id.recording_tab_one_row_four_image);
        // a typed date that is not day-month-year keeps the calendar open
        job.tap(R.id.recording_filter_custom_from_layout);
        job.type(R.id.in_date, "1-5");
        job.tap(R.id.calendar_container_btn);
        // The calendar container must still be open after confirming a date it cannot read.
        assertTrue(job.view(R.id.layout_calendar_container).isShown());
        // from 1 May 8:30 (after the motion recording of 8:00) to 2 May 12:00
        pickCustomBound(R.id.recording_filter_custom_from_layout, new DateTime(2024, 5, 1, 8, 30, DateTimeZone.UTC));
        pickCustomBound(R.id.recording_filter_custom_to_layout, new DateTime(2024, 5, 2, 12, 0, DateTimeZone.UTC));
        // Back leaves the filter, and the recordings screen is shown again with the filter
        // applied. Only the 6-second Front door recording falls within the range.
        job.activity().onBackPressed();

        ViewRecordingFragment shown = job.waitForFragment(ViewRecordingFragment.class);
        job.waitUntil("only the match listed", () -> list(shown).getAdapter().getCount() == 1);
        assertEquals("Front door", text(row(shown, 0), R.id.recording_selection_name));
        assertEquals("0:06", text(row(shown, 0), R.id.recording_selection_duration));

        job.tap(R.id.icon_filter);
        job.waitForFragment(RecordingFilterFragment.class);
        Toolbar toolbar = job.view(R.id.toolbar);
        MenuItem reset = toolbar.getMenu().getItem(0);
        assertEquals("Reset", reset.getTitle());
        // Reset is the toolbar menu's first item, run through performIdentifierAction as a menu
        // tap would.
        toolbar.getMenu().performIdentifierAction(reset.getItemId(), 0);
        job.activity().onBackPressed();
        ViewRecordingFragment all = job.waitForFragment(ViewRecordingFragment.class);
        // After the reset, all five recordings are listed again.
        job.waitUntil("all listed again", () -> list(all).getAdapter().getCount() == 5);
    }

    /** The shown recording is downloaded to a file and handed to the media scanner; a failed one shows the error. */
    @Test
    public void downloadAndFailedDownload() throws Exception {
        ViewRecordingFragment screen = openRecordings();
        ((ListView) list(screen).getWrappedList()).performItemClick(row(screen, 0), 0, 0);
        job.step();
        // The download asks for storage permission. The test checks that only
        // WRITE_EXTERNAL_STORAGE was requested, grants it, and hands a granted result back to the
        // activity.
        job.tap(R.id.tab_nav_download_recording);
        // the person allows the storage permission the app asks for
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(job.activity()).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        job.activity().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The success toast is matched through its error_detail view, the same view toast() reads
        // for failures.
        job.waitUntil("the saved message", () -> "The recording was saved to your device.".equals(toast()));
        // The saved file is found through the media-scanner broadcast. Its name starts with the
        // camera and the recording's day, and its bytes must equal the segment file the recorder
        // serves.
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        File file = new File(scan.getData().getPath());
        assertTrue(file.getName(), file.getName().startsWith("Garage.20240504."));
        assertArrayEquals(Files.readAllBytes(new File("stubs/stubs/nvr/media/segment.mp4").toPath()), Files.readAllBytes(file.toPath()));

        // With the recorder stopped, the second download fails. Its error toast replaces the
        // success one, and the download dialog must not be left showing.
        job.nvr.stop(); // the recorder goes away
        job.tap(R.id.tab_nav_download_recording);
        job.waitUntil("the error", () -> "The recording could not be downloaded.".equals(toast()));
        assertFalse("the download dialog closed", ShadowDialog.getLatestDialog().isShowing());
    }

    private ViewRecordingFragment openRecordings() {
        job.signInToRecorder("admin", "admin-pass");
        job.tap(R.id.tab_nav_recordings_icon);
        ViewRecordingFragment screen = job.waitForFragment(ViewRecordingFragment.class);
        // Both conditions are needed: row() reads laid-out children, and they exist only once the
        // list has been laid out.
        job.waitUntil("the recordings listed", () -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 5
                && list(screen).getWrappedList().getChildCount() > 1);
        return screen;
    }

    /** Opens the calendar of one custom bound, picks its date and time (in the device's zone) and confirms. */
    private void pickCustomBound(int bound, DateTime at) {
        // The pickers work in local time, so the instant is converted to the device's default zone
        // first; the filter then matches the same instant whatever zone the test runs in.
        DateTime local = at.withZone(DateTimeZone.getDefault());
        job.tap(bound);
        job.tap(R.id.btn_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months run from 0 while Joda's run from 1 to 12, hence the minus one.
        date.updateDate(local.getYear(), local.getMonthOfYear() - 1, local.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        job.tap(R.id.btn_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(local.getHourOfDay(), local.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The container button confirms the bound and closes the calendar.
        job.tap(R.id.calendar_container_btn);
    }

    /** The filter tabs react to touches rather than clicks. */
    private void touch(int id) {
        // A single ACTION_DOWN at (0,0) selects these tabs; no up event is sent.
        job.view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        job.step();
    }

    private static StickyListHeadersListView list(ViewRecordingFragment screen) {
        return screen.getView().findViewById(R.id.recordings_available_cameras_list);
    }

    private static View row(ViewRecordingFragment screen, int position) {
        // Positions here are of laid-out child views, not adapter positions; the two match only
        // while the list is scrolled to the top.
        return list(screen).getWrappedList().getChildAt(position);
    }

    private static String day(long time) {
        // Formatted in the device's default zone and locale; the test compares it with the header
        // text, so both must format the day the same way.
        return new DateTime(time).toString(DateTimeFormat.longDate());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Returns null when no toast has been shown, otherwise the text of the toast's
        // error_detail view, which requires the toast to use the app's custom view.
        return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView(), R.id.error_detail);
    }
}
