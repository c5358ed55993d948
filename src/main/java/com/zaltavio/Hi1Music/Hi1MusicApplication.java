/*
 * Gives ConnectivityUtils its context when the process starts, before any component asks about the
 * network.
 */
package com.zaltavio.Hi1Music;

import android.app.Application;

public class Hi1MusicApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
    }
}
