/*
 * Static helpers that read colours and resource ids from a context's theme and derive text colours
 * and muted colours from them.
 */
package com.zaltavio.Hi1Music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute names, or 0 when the theme leaves it unset.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another resource yields
        // the final one.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour that a theme attribute gives, black when it is unset.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // data holds the packed ARGB value when the attribute resolves to a colour.
            return value.data;
        }
        return Color.BLACK;
    }

    /**
     * The colorPrimary of the given theme style.
     */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = array.getColor(0, Color.BLACK);
        // TypedArrays are pooled, so this one is recycled right after it is read.
        array.recycle();
        return color;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    static int getContrastColor(int color) {
        // A weighted sum of the channels, scaled to 0..1. Yellow (255,255,0) gives about 0.89 and
        // gets black, and pure blue gives 0.114 and gets white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }

    /**
     * The primary colour blended halfway into the background, for controls that are off.
     */
    static int getSecondaryColor(int backgroundColor, int primaryColor) {
        // Each channel is the integer mean of the two, and the result is opaque. White with pure
        // blue gives (127,127,255).
        return Color.rgb((Color.red(backgroundColor) + Color.red(primaryColor)) / 2,
            (Color.green(backgroundColor) + Color.green(primaryColor)) / 2,
            (Color.blue(backgroundColor) + Color.blue(primaryColor)) / 2);
    }
}
