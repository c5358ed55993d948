package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.Intent;

// Smallest form that compiles; its issue writes it.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
