/*
 * Sends one analytics event through a Tracker, adding the label and value only when they are
 * given, and never lets a failure reach the caller.
 */
package com.alvavia.unifivideo.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import timber.log.Timber;

public class TrackingUtil {
    public static final String LOG_TAG = TrackingUtil.class.getSimpleName();

    public static void trackUIEvent(final Tracker tracker, final String category, final String action, final String label, final Long value) {
        // A null tracker makes the call a no-op.
        if (tracker == null) {
            return;
        }

        try {
            final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action);

            if (label != null) {
                eventBuilder.setLabel(label);
            }

            if (value != null) {
                eventBuilder.setValue(value);
            }

            tracker.send(eventBuilder.build());
        } catch (final Exception e) {
            // Errors from building or sending the event are logged and swallowed, so a tracking
            // problem cannot break the calling code.
            Timber.e(e, "Error sending tracking event.");
        }
    }
}
