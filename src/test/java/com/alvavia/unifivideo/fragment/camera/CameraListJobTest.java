package com.alvavia.unifivideo.fragment.camera;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.entity.NVR;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/**
 * The camera list shows the recorder's cameras with their snapshots (over HTTP, or through
 * the cloud's data channel); a pull refreshes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraListJobTest {

    @Rule
    public JobRule job = new JobRule().withCloud();

    @Test
    public void camerasWithSnapshotsAndPullToRefresh() {
        job.signInToRecorder("admin", "admin-pass");
        waitForCamerasWithSnapshots();

        synchronized (job.nvr) {
            job.nvr.getCamera("cam-garage").addProperty("name", "Carport"); // no update pushed
        }
        SwipeRefreshLayout swipe = job.view(R.id.swipeContainer);
        long down = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner's move animation ends in drawing, which the host does not do: end it as drawing would.
        View spinner = ReflectionHelpers.getField(swipe, "mCircleView");
        job.waitUntil("spinner in place", () -> spinner.getAnimation() == null);
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
        job.waitUntil("renamed camera listed", () -> job.shows("Carport") && !swipe.isRefreshing());
    }

    /** Through the cloud the snapshots come over the data channel (ImageContentProvider). */
    @Test
    public void camerasWithSnapshotsThroughTheCloud() {
        job.signInToCloud("ada", "ada-pass-1");
        ListView recorders = job.view(R.id.nvr_listview);
        job.waitUntil("the cloud recorder", () -> cloudRow(recorders) != null);
        cloudRow(recorders).performClick();
        job.waitForActivity(MainMenuActivity.class);
        waitForCamerasWithSnapshots();
    }

    private void waitForCamerasWithSnapshots() {
        job.waitUntil("cameras listed", () -> job.shows("Front door") && job.shows("Garage"));
        ListView list = job.view(R.id.cameras_list);
        job.waitUntil("snapshots loaded", () -> {
            boolean all = list.getChildCount() == 3;
            for (int i = 0; i < list.getChildCount(); i++) {
                // Picasso shows a loaded image in its own drawable; placeholder and error are resources
                all &= ((ImageView) list.getChildAt(i).findViewById(R.id.camera_list_image)).getDrawable()
                        .getClass().getSimpleName().equals("PicassoDrawable");
            }
            return all;
        });
    }

    private static View cloudRow(ListView recorders) {
        for (int i = 0; i < recorders.getChildCount(); i++) {
            if ("dev-home".equals(((NVR) recorders.getAdapter().getItem(i)).getDeviceId())) {
                return recorders.getChildAt(i);
            }
        }
        return null;
    }
}
