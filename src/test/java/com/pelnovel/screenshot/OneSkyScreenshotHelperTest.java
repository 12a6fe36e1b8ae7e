package com.pelnovel.screenshot;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

// The app's own R (com.alvavia.unifivideo) is still left out of the build; appcompat's R names
// the same resources.
import android.support.v7.appcompat.R;

import dalvik.system.DexFile;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The helper finds which string resources the texts shown on an activity come from, a formatted
 * one ("Share with %s") included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OneSkyScreenshotHelperTest.ShadowDexFile.class)
public class OneSkyScreenshotHelperTest {

    /**
     * The JVM has no dex to list classes from (Robolectric leaves DexFile's natives empty, and
     * entries() then fails): the R classes come from init's arguments only.
     */
    @Implements(DexFile.class)
    public static class ShadowDexFile {
        @Implementation
        protected Enumeration<String> entries() {
            return Collections.emptyEnumeration();
        }
    }

    @Test
    public void shownTextsAreMatchedToTheirStringResources() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        TextView plain = new TextView(activity);
        plain.setText(activity.getString(R.string.abc_action_bar_home_description));
        TextView formatted = new TextView(activity);
        formatted.setText(activity.getString(R.string.abc_shareactionprovider_share_with_application, "Mail"));
        layout.addView(plain);
        layout.addView(formatted);
        activity.setContentView(layout);

        OneSkyScreenshotHelper helper = OneSkyScreenshotHelper.getHelper();
        helper.init(activity, false, R.string.class);

        List<String> names = helper.findStringResourceNames(activity.getWindow().getDecorView());

        assertTrue(names.toString(), names.containsAll(Arrays.asList(
                "abc_action_bar_home_description", "abc_shareactionprovider_share_with_application")));
    }
}
