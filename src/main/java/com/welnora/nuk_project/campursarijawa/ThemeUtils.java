package com.welnora.nuk_project.campursarijawa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource (for example a style) a theme attribute points at; 0 when the theme does not
     * set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style themeResId laid over it.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Black when the theme sets no primary text colour.
        int color = a.getColor(0, Color.BLACK);
        // A TypedArray must be recycled once read.
        a.recycle();
        return color;
    }

    /**
     * color dimmed as the theme dims its secondary text against its primary text. For example, a
     * dark toolbar theme (primary text alpha 255, secondary 179) gives color at 70% alpha.
     */
    public static int getSecondaryTextColor(Context themedContext, int color) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary});
        // Falling back to color gives a ratio of 1 when the theme sets neither colour.
        int primaryAlpha = Color.alpha(a.getColor(0, color));
        int secondaryAlpha = Color.alpha(a.getColor(1, color));
        a.recycle();
        // Scales color's alpha by secondary/primary: 255 × 179 / 255 = 179. A primary alpha of 0
        // would divide by zero, so color's own alpha is kept. The result is capped at 255 when
        // secondary is more opaque than primary.
        int alpha = primaryAlpha == 0 ? Color.alpha(color) : Math.min(255, Color.alpha(color) * secondaryAlpha / primaryAlpha);
        // Keeps the RGB bits and puts the new alpha in the top byte.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The colour a theme attribute gives; 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
