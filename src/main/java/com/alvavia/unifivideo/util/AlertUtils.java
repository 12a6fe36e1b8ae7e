package com.alvavia.unifivideo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;

import timber.log.Timber;

/**
 * Toasts and alert dialogs.
 */
public class AlertUtils {

    /**
     * Kind of message; picks the toast's colour.
     */
    public enum ALERT_TYPE {
        ALERT,
        WARNING,
        HAPPY
    }

    /**
     * Shown by the running BaseActivity, which draws the app's own toast. Any thread may call it.
     */
    public static void showToast(Activity activity, ALERT_TYPE alertType, String title, String detail) {
        if (activity == null) {
            return;
        }
        UIBus uiBus = ((ObjectGraphProvider) activity.getApplicationContext()).getObjectGraph().get(UIBus.class);
        uiBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.valueOf(alertType.name()), title, detail, Toast.LENGTH_LONG));
    }

    /**
     * A dialog with one OK button; the listener (may be null) runs when it is pressed.
     */
    public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener onOkListener) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onOkListener)
                .show();
    }

    public static CharSequence getSetErrorMessage(String message) {
        return message;
    }

    /**
     * Logs the error and tells the user under the "application error" title.
     */
    public static void showApplicationError(Activity activity, String message, DialogInterface.OnClickListener onOkListener, Throwable error) {
        Timber.w(error, "Application error: %s", message);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        showAlert(activity, activity.getString(R.string.application_error), message, onOkListener);
    }

    public static void showDefaultApplicationError(Activity activity) {
        if (activity == null) {
            return;
        }
        showApplicationError(activity, activity.getString(R.string.error_unable_to_perform_action), null, null);
    }

    private AlertUtils() {
    }
}
