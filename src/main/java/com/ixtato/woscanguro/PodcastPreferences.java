/*
 * Static accessor for the PlayerType setting, whose value is fixed in code rather than read from
 * storage.
 */
package com.ixtato.woscanguro;

import android.content.Context;

/**
 * Player settings. No screen offers a choice, so the player type is always STREAM.
 */
public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
