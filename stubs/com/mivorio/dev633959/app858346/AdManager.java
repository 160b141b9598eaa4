/*
 * Hides a non-null ad layout; refresh does nothing.
 */
package com.mivorio.dev633959.app858346;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens load their content ad from: it shows no ad and keeps
 * the ad area out of the layout.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
        {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh()
    {
    }
}
