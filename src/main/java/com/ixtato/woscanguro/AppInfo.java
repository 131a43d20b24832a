/*
 * Looks up the running app's theme resource and label through PackageManager. An Activity context
 * gives its own theme, and any other context gives the application's.
 */
package com.ixtato.woscanguro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Theme id and name of the app.
 */
public class AppInfo
{
    /**
     * The activity's theme (the application's when the activity sets none).
     */
    public static int getThemeId(Context context)
    {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity)context).getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e) {
                // Falls back to the application theme.
            }
        }

        // Reached for services and application contexts, and for activities whose manifest entry
        // could not be found.
        return context.getApplicationInfo().theme;
    }

    /**
     * The application label. The theme id does not change it.
     */
    public static String getAppName(Context context, int themeId)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
