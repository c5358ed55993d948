/*
 * Runs each request on the IntentService worker thread, one at a time. It reads the item, the
 * asset folder and the sound type from the intent, copies the audio to a public storage folder,
 * inserts the copy into the media store's audio table flagged for that type, and sets the new
 * content uri as the system default for the type. A null item or uri, an IOException or
 * RuntimeException along the way, or a rejected insert ends with the ERROR broadcast instead.
 */
package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for its kind of sound, adds it to the media store as that
 * kind and makes it the default. Each request ends with a RINGTONE_SET or an ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.zaltavio.Hi1Music.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.zaltavio.Hi1Music.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means ringtone. Any value other than notification or alarm also goes to
        // the ringtones folder in copy.
        int type = intent.getIntExtra("com.zaltavio.Hi1Music.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as the error action and changes only after the default is set, so every path that
        // does not finish broadcasts ERROR.
        String action = "com.zaltavio.Hi1Music.SetRingtoneService.ERROR";
        if (item != null && item.uri != null) {
            try {
                Uri sound = addToMediaStore(item, copy(item, folder, type), type);
                if (sound != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    action = "com.zaltavio.Hi1Music.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        // All of an intent's categories must be in a receiver's filter, so receivers of this
        // broadcast have to list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's audio into the public folder for the type, under the last part of its uri.
     * A failed copy leaves no file behind.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The public folder may not exist yet. If mkdirs fails, the FileOutputStream below fails
        // too.
        dir.mkdirs();
        String path = AudioItem.normalizeUri(item.uri);
        // The copy takes the part after the last slash as its name, so a path ending in
        // /files/a.wav becomes a.wav in that folder, replacing any file already there.
        File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));

        HttpURLConnection connection = null;
        InputStream in;
        // Assets are looked up under the folder extra when it is non-empty, and at the asset root
        // otherwise.
        if (item.isAsset()) {
            in = getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        }
        else if (item.isWebUrl()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // Only 200 is accepted. The target file has not been opened yet, so nothing is left to
            // delete.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        else {
            in = new FileInputStream(path);
        }

        // Declaring in as a resource closes it even when opening the output file throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Removes the partial copy before passing the error up, so onHandleIntent reports
            // ERROR and no half-written sound is left.
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Null when the media store does not take the file.
     */
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file's extension. An extension it does not know falls back to the
        // generic audio type.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Only the flag that matches the type is true. A type that is none of the three leaves all
        // three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
