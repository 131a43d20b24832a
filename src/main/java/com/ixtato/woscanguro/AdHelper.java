/*
 * Two static ad hooks with empty bodies; calling either one leaves the given activity and layout
 * untouched.
 */
package com.ixtato.woscanguro;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this app shows no ads, so nothing is loaded into the layout.
 */
public class AdHelper
{
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    public static void restart()
    {
    }
}
