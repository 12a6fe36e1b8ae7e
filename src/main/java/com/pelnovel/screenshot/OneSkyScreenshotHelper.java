package com.pelnovel.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screenshot helper for translators, the package's public entry. init() loads the app's string
 * resources; showButton() puts a round camera button over an activity. A tap saves a screenshot of
 * the activity together with the names of the string resources whose text is on screen, so each
 * string can be translated in its context, and confirms with a toast showing the picture.
 */
public class OneSkyScreenshotHelper {
    private static final String TAG = "OneSkyScreenshotHelper";
    private static final String SCREENSHOT_DIR = "screenshots";

    private static OneSkyScreenshotHelper sHelper;

    private boolean mDebug;
    // Resource name -> pattern of its text, from StringHelper.
    private Map<String, String> mStringResources = new HashMap<String, String>();

    private OneSkyScreenshotHelper() {
    }

    public static synchronized OneSkyScreenshotHelper getHelper() {
        if (sHelper == null) {
            sHelper = new OneSkyScreenshotHelper();
        }
        return sHelper;
    }

    public boolean isDebug() {
        return mDebug;
    }

    /**
     * Loads the string resources of the app's dex, plus those of the given R$string and R$array
     * classes. debug turns on the helper's logging.
     */
    public void init(Context context, boolean debug, Class<?>... resourceClasses) {
        mDebug = debug;
        mStringResources = StringHelper.getStringResourcesWithRegex(context, resourceClasses);
        if (mDebug) {
            Log.d(TAG, "Loaded " + mStringResources.size() + " string resources");
        }
    }

    /**
     * Adds the screenshot button over the activity's content, at its bottom right corner.
     */
    public void showButton(final Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ScreenshotButton button = new ScreenshotButton(activity);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button itself stays out of the picture.
                v.setVisibility(View.INVISIBLE);
                takeScreenshot(activity);
                v.setVisibility(View.VISIBLE);
            }
        });
        content.addView(button);
    }

    /**
     * Saves the activity's screen as PNG, with the names of the string resources shown on it in a
     * text file of the same name, in the app's files directory. Returns the PNG file, or null if
     * it could not be written.
     */
    public File takeScreenshot(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        List<String> names = findStringResourceNames(root);

        File dir = new File(activity.getFilesDir(), SCREENSHOT_DIR);
        String baseName = activity.getClass().getSimpleName() + "_" + System.currentTimeMillis();
        File imageFile = new File(dir, baseName + ".png");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            FileOutputStream imageOut = new FileOutputStream(imageFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
            } finally {
                imageOut.close();
            }
            OutputStreamWriter namesOut = new OutputStreamWriter(new FileOutputStream(new File(dir, baseName + ".txt")), "UTF-8");
            try {
                for (String name : names) {
                    namesOut.write(name + "\n");
                }
            } finally {
                namesOut.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Error saving screenshot", e);
            return null;
        }
        if (mDebug) {
            Log.d(TAG, "Saved " + imageFile + " with strings " + names);
        }
        ToastHelper.showToast(activity, bitmap, "Screenshot saved with " + names.size() + " strings", Toast.LENGTH_LONG);
        return imageFile;
    }

    /**
     * Names of the string resources whose text a shown TextView under root displays, in the order
     * the views are found.
     */
    public List<String> findStringResourceNames(View root) {
        List<String> names = new ArrayList<String>();
        collectStringResourceNames(root, names);
        return names;
    }

    private void collectStringResourceNames(View view, List<String> names) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                List<String> matches = new ArrayList<String>();
                for (Map.Entry<String, String> entry : mStringResources.entrySet()) {
                    if (!names.contains(entry.getKey()) && StringHelper.compareStrings(text.toString(), entry.getValue())) {
                        matches.add(entry.getKey());
                    }
                }
                Collections.sort(matches);
                names.addAll(matches);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectStringResourceNames(group.getChildAt(i), names);
            }
        }
    }
}
