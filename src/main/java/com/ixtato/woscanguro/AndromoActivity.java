/*
 * Base class of the app's screens. onCreate drives the subclass through its abstract hooks for
 * content, title, ads and colors, always in the same order. Navigation comes from
 * getActivityClasses(): onOptionsMenuInflated adds one item per other screen and uses the array
 * index as the item id. onOptionsItemSelected maps that id back to a class name and starts it.
 * Labels come from the manifest, or else from the class name.
 */
package com.ixtato.woscanguro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the screens. It calls the hooks the screens override and adds an options item for
 * each other screen named by getActivityClasses().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Group of the navigation items. The item id is the index in getActivityClasses().
     */
    private static final int NAVIGATION_GROUP = 1000;

    protected abstract void applyContentView();

    protected abstract String getSectionName();

    protected abstract String getTitleText();

    public abstract String[] getActivityClasses();

    protected abstract boolean shouldShowAds();

    /**
     * @param backgroundColor The background color, or -1 to keep the current one
     * @param iconColor The icon color, or -1 to take it from the theme
     */
    protected abstract void applyColor(int backgroundColor, int iconColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Order: content view, title, ads only when shouldShowAds() is true, then applyColor(-1,
        // -1), which keeps the current background and takes the icon color from the theme.
        applyContentView();

        setTitle(getTitleText());

        if (shouldShowAds()) {
            showAds();
        }

        applyColor(-1, -1);
    }

    /**
     * Called when ads are enabled. The screens load their own ad on top of this.
     */
    public void showAds()
    {
    }

    public void setActivityTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Finishes the options menu: one item for each other screen. Returns true so the menu shows.
     */
    public boolean onOptionsMenuInflated(MenuInflater inflater, Menu menu)
    {
        String[] classes = getActivityClasses();

        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                // The running screen is skipped, which leaves a gap in the ids: with classes [A,
                // B, C] on screen B, the menu gets ids 0 (A) and 2 (C).
                if (!classes[i].equals(getClass().getName())) {
                    menu.add(NAVIGATION_GROUP, i, Menu.NONE, getScreenLabel(classes[i]));
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            String[] classes = getActivityClasses();

            try {
                // The item id indexes the same array again, so getActivityClasses() must return
                // the same order each time. A name that matches no class returns false and nothing
                // starts.
                startActivity(new Intent(this, Class.forName(classes[item.getItemId()])));
            }
            catch (ClassNotFoundException e) {
                return false;
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen's label from the manifest, or its simple class name.
     */
    private CharSequence getScreenLabel(String className)
    {
        try {
            PackageManager packageManager = getPackageManager();

            return packageManager.getActivityInfo(new ComponentName(this, className), 0).loadLabel(packageManager);
        }
        catch (PackageManager.NameNotFoundException e) {
            // Fallback: "com.example.PlayerActivity" gives "PlayerActivity". A name with no dot
            // has lastIndexOf -1, so the whole string is used.
            return className.substring(className.lastIndexOf('.') + 1);
        }
    }

    /**
     * Says whether ads of a network are shown. "none" means no ads.
     */
    public static class AdController
    {
        public boolean isEnabled(Context context, String network)
        {
            // Null and the exact string "none" disable ads. The comparison is case-sensitive, so
            // "None" counts as enabled, and the context is never read.
            return network != null && !"none".equals(network);
        }
    }
}
