package com.pridetix.dj.kemarin.seventen;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme resource an attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; resourceId is 0 when the theme gives a
        // literal value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour half way between the given colour and the theme's background, for things that
     * are off.
     */
    public static int blendColor(Context context, int color) {
        int background = getAttrColor(context, android.R.attr.colorBackground);
        // Keeps the colour's own alpha. Each channel is the integer mean, e.g. red 255 over a
        // background red of 0 gives 127.
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // An attribute the theme does not set reads as black.
            return Color.BLACK;
        }
        // A resource id has to be looked up against the theme; otherwise data already holds the
        // colour.
        return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }
}
