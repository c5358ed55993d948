package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.Intent;

// Smallest form that compiles; its issue writes it.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
