package com.cyrevik.ayat_alkursi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Returns the resource id the theme attribute attr points to, or 0 if it does not resolve. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Returns a context that applies themeRes over the theme of context. */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Returns the primary text colour of the themed context. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** Returns color dimmed by the themed context's disabled alpha. */
    public static int getInactiveColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Returns the colour the theme attribute attr holds (0 if it holds none). */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
