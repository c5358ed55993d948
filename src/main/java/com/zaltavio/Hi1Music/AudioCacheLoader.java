package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.Intent;

// Smallest form that compiles; its issue writes it.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
