/*
 * Reads colours and style ids from a context's theme, or from a theme built on it. getColor reads
 * one attribute and gives a fallback when the theme does not set it.
 */
package com.mivorio.dev633959.app858346;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The style an attribute of the theme names, or 0 when it names none.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so resourceId is the final value;
        // an attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme obtainTheme(Context context, int styleId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the context's theme first so the style is layered over it, leaving the context's
        // own theme unchanged.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace ones the copied theme already set.
        theme.applyStyle(styleId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme)
    {
        return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * The theme's secondary text colour, or the accent at half its alpha when it has none.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int accentColor)
    {
        // Shifting right by 25 and then left by 24 halves the alpha byte and keeps the RGB bits:
        // accent 0xFF3366CC gives 0x7F3366CC.
        int halfAlpha = ((accentColor >>> 25) << 24) | (accentColor & 0x00FFFFFF);
        return getColor(theme, android.R.attr.textColorSecondary, halfAlpha);
    }

    public static int resolveColor(Context context, int attr)
    {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try
        {
            return a.getColor(0, fallback);
        } finally
        {
            // Recycled in finally so the array is returned even when getColor throws.
            a.recycle();
        }
    }
}
