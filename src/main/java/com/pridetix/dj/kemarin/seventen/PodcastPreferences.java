package com.pridetix.dj.kemarin.seventen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's own preferences file.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.pridetix.dj.kemarin.seventen.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /**
     * The stored player type by enum name; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored name matches no constant.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
