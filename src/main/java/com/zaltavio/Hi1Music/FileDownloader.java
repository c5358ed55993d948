package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.Intent;

// Smallest form that compiles; its issue writes it.
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
