/*
 * Static helpers that turn theme attributes into resource ids, layered themes and colors. A theme
 * built by obtainTheme can be passed to getForegroundColor and getDisabledColor.
 */
package com.ixtato.woscanguro;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and theme ids from the current theme.
 */
public class ThemeUtils
{
    /**
     * The resource id an attribute of the context's theme names, or 0.
     */
    public static int getThemeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        // With resolveRefs set to true, attribute references are followed to the final value;
        // resourceId stays 0 when that value is a literal.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /**
     * The context's theme with the given theme applied on top (e.g. a toolbar overlay).
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId)
    {
        Resources.Theme theme = context.getResources().newTheme();

        // Copying first leaves the context's own theme unchanged, and force set to true lets the
        // overlay replace the copied values.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);

        return theme;
    }

    /**
     * The theme's primary text color.
     */
    public static int getForegroundColor(Resources.Theme theme)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // textColorPrimary is usually a color state list, so getColor gives its default color, or
        // white when the attribute is absent.
        int color = a.getColor(0, Color.WHITE);

        a.recycle();

        return color;
    }

    /**
     * The active color faded by the theme's disabled alpha.
     */
    public static int getDisabledColor(Resources.Theme theme, int active)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);

        a.recycle();

        // Only alpha is scaled: opaque black with a disabledAlpha of 0.5 gives round(255 × 0.5) =
        // 128, so 0x80000000.
        return Color.argb(Math.round(Color.alpha(active) * alpha),
                Color.red(active), Color.green(active), Color.blue(active));
    }

    /**
     * A color attribute of the context's theme, or 0.
     */
    public static int getThemeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }

        // An inline color such as #FF0000 arrives as a color-int type with its ARGB in data; any
        // other value is read as a color resource reference.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }

        return ContextCompat.getColor(context, value.resourceId);
    }
}
