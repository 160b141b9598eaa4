/*
 * Base screen that fixes the order of setup. onCreate calls the setContentView hook and then shows
 * the action bar's up arrow when isParentReachable says so. onPostCreate runs after the subclass's
 * own onCreate, so onToolbarSwatchReady sees built views and gets the theme's primary colour with
 * no title colour. The other hooks return defaults that subclasses override. NavigationHelper asks
 * the package manager whether any of a screen's parent class names resolves to an activity.
 */
package com.mivorio.dev633959.app858346;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's content view and action bar, and hands the
 * action bar's colour to the screen once the screen has built its views.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells whether one of a screen's parent screens is part of this app.
     */
    public static class NavigationHelper
    {
        public boolean isParentReachable(Activity activity, String style)
        {
            // Screens outside this base class have no parent list, so they count as unreachable.
            if (!(activity instanceof MivorioActivity))
            {
                return false;
            }
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray())
            {
                Intent intent = new Intent().setClassName(activity, className);
                // The first parent that resolves is enough. With the default empty array, the loop
                // never runs and the answer is false.
                if (activity.getPackageManager().resolveActivity(intent, 0) != null)
                {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Defaults to false, so the up arrow stays hidden unless a subclass overrides
            // isParentReachable.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // -1 stands for no title colour, as onToolbarSwatchReady's contract says.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Sets the screen's layout.
     */
    protected void setContentView()
    {
    }

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleId);
        }
        // The activity title is set as well, so the title holds even when there is no action bar.
        setTitle(titleId);
    }

    /**
     * A colour of -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated)
    {
        // Passes only the menu on to the platform's onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad()
    {
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        // String.valueOf turns a null title into "null" instead of failing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        // Names the runtime subclass, not this base class.
        return getClass().getSimpleName();
    }
}
