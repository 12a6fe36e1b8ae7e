/*
 * Loads the app's bundled fonts from assets into one process-wide instance, mapped by FontName,
 * and applies them to TextViews. The first getInstance call builds the instance and loads every
 * font. Later calls return that instance and ignore their context.
 */
package com.alvavia.unifivideo.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

public class FontManager {

    private static FontManager instance;
    private HashMap<FontName, Typeface> customFonts;

    /**
     * @param context
     * @return FontManager instance
     */
    public static FontManager getInstance(Context context) {
        if (instance != null)
            return instance;

        instance = new FontManager();
        instance.loadFont(context, FontName.FONT_HERO, "fonts/Hero.otf");
        instance.loadFont(context, FontName.FONT_LATO_REGULAR, "fonts/Lato-Reg.ttf");
        instance.loadFont(context, FontName.FONT_LATO_BOLD, "fonts/Lato-Bol.ttf");
        instance.loadFont(context, FontName.FONT_LATO_BLACK, "fonts/Lato-Bla.ttf");
        instance.loadFont(context, FontName.FONT_LATO_LIGHT, "fonts/Lato-Lig.ttf");
        instance.loadFont(context, FontName.FONT_UBNT, "fonts/ubnt.ttf");

        return instance;
    }

    private FontManager() {
        customFonts = new HashMap<FontName, Typeface>();
    }

    /**
     * @param fontName
     * @param views
     */
    public void setTypefaceForView(FontName fontName, TextView... views) {
        // Null views are skipped, and a name with no loaded typeface leaves every view unchanged.
        for (TextView view : views)
            if (view != null && customFonts.containsKey(fontName))
                view.setTypeface(customFonts.get(fontName));
    }

    /**
     * @param fontName
     * @return Typeface instance
     */
    public Typeface getTypeface(FontName fontName) {
        // Returns null for a name that has no loaded typeface.
        return customFonts.get(fontName);
    }

    /**
     * @param context
     * @param key
     * @param fontPath
     */
    private void loadFont(Context context, FontName key, String fontPath) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
        customFonts.put(key, typeface);

        return;
    }

    /**
     * getInstance loads all six constants, so each has a typeface once getInstance has returned.
     */
    public static enum FontName{
        FONT_HERO,
        FONT_LATO_REGULAR,
        FONT_LATO_BOLD,
        FONT_LATO_BLACK,
        FONT_LATO_LIGHT,
        FONT_UBNT
    }
}
