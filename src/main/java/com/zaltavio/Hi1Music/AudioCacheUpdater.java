package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.Intent;

// Smallest form that compiles; its issue writes it.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
