package com.pelnovel.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavia.unifivideo.R;

import dalvik.system.DexFile;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowToast;

/**
 * As the README's example uses it: a tap on the helper's button saves the screen and the names of
 * the string resources its texts come from, a formatted one ("Recorder version %s") included, and says so.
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
    public void theButtonSavesTheScreenWithTheShownStringsNames() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        TextView plain = new TextView(activity);
        plain.setText(activity.getString(R.string.cameras));
        TextView formatted = new TextView(activity);
        formatted.setText(activity.getString(R.string.controller_version_text, "3.10.1"));
        layout.addView(plain);
        layout.addView(formatted);
        activity.setContentView(layout);

        OneSkyScreenshotHelper helper = OneSkyScreenshotHelper.getHelper();
        helper.init(activity, true, R.string.class);
        helper.showButton(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).performClick();

        File[] saved = new File(activity.getFilesDir(), "screenshots").listFiles();
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Activity_\\d+\\.png") && saved[0].length() > 0);
        List<String> names = Files.readAllLines(saved[1].toPath());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("cameras", "controller_version_text")));
        assertEquals("Screenshot saved with " + names.size() + " strings", ShadowToast.getTextOfLatestToast());
    }
}
