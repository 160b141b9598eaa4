/*
 * Reads the chosen player type from the app's private preferences file, with STREAM when nothing
 * is stored.
 */
package com.mivorio.dev633959.app858346;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings shared by the audio screens.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev633959.app858346.PodcastPreferences", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a PlayerType name.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
