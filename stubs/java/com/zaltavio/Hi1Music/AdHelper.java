package com.zaltavio.Hi1Music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app asks it to load and refresh ads, and it shows none. The ad
 * area stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adParent) {
    }

    static void refresh() {
    }
}
