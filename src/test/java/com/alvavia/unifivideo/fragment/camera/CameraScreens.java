package com.alvavia.unifivideo.fragment.camera;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;

/** Steps the camera job tests share: open a camera from the list, find an open dialog. */
final class CameraScreens {

    private CameraScreens() {
    }

    /** From the start: signs in as the admin and taps the camera's row in the camera list. */
    static void openCamera(JobRule job, String camera) {
        job.signInToRecorder("admin", "admin-pass");
        tapCamera(job, camera);
    }

    /** Taps the camera's row in the camera list shown. */
    static void tapCamera(JobRule job, String camera) {
        job.waitUntil(camera + " listed", () -> job.shows(camera));
        ListView list = job.view(R.id.cameras_list);
        View row = (View) JobRule.find(list, camera).getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        job.step();
    }

    /** Waits until a dialog of this type is shown, and returns it. */
    static <T extends DialogFragment> T dialog(JobRule job, Class<T> type) {
        job.waitUntil(type.getSimpleName() + " shown", () -> find(job, type) != null);
        return find(job, type);
    }

    private static <T extends DialogFragment> T find(JobRule job, Class<T> type) {
        for (Fragment f : ((FragmentActivity) job.activity()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed() && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }
}
