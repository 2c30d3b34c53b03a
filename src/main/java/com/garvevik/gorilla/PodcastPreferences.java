package com.garvevik.gorilla;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's stored playback preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS = "com.garvevik.gorilla.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
