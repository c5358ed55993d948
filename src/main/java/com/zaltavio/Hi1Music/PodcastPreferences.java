/*
 * Reads the podcast player type from the app's default shared preferences under the key
 * player_type.
 */
package com.zaltavio.Hi1Music;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type the user chose, STREAM when none was chosen.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("player_type", PlayerType.STREAM.name());
        // The stored text must be the exact name of a PlayerType constant, because valueOf throws
        // IllegalArgumentException on any other.
        return PlayerType.valueOf(name);
    }
}
