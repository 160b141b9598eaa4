/*
 * Resolves a fallback share name from a string resource id, using the package name when the id is
 * 0.
 */
package com.mivorio.dev633959.app858346;

import android.content.Context;

/**
 * The name a share text gives when it has nothing else to say: a string resource, the app's own
 * name by default.
 */
public final class ShareSource
{
    private ShareSource()
    {
    }

    public static int getDefaultId(Context context)
    {
        // labelRes is 0 when the manifest label is literal text, which sends getName to the
        // package name.
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id)
    {
        return id > 0 ? context.getString(id) : context.getPackageName();
    }
}
