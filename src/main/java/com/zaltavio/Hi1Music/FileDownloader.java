/*
 * onStartCommand, on the main thread, records CANCEL requests in cancelTimes, while onHandleIntent
 * takes download requests one by one on the IntentService worker thread and checks that map before
 * connecting and after each read; the map is concurrent because both threads use it. A request
 * ends in one broadcast of CANCELLED, ERROR or DOWNLOADED, preceded by DOWNLOADING unless it was
 * cancelled while queued, with PROGRESS in between. result copies the request's extras onto each
 * broadcast so receivers can tell which download it is about.
 */
package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells AudioCacheService how it
 * goes: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT as they came. An answer that is not a success
 * or whose type is in UNACCEPTABLE_MIME_TYPES is an ERROR and nothing is kept.
 */
public class FileDownloader extends IntentService {
    /**
     * The TIMESTAMP of the latest CANCEL for each uri. A download requested at or before it stops,
     * whether it is running or still waiting.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here because onHandleIntent runs queued intents in order and would see it
     * only after the running download ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.zaltavio.Hi1Music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI");
            if (uri != null) {
                // With no TIMESTAMP the cancel time is Long.MAX_VALUE, so it stops the next
                // download of this uri that checks it, whatever that download's time; a newer
                // cancel for the same uri replaces the older one.
                cancelTimes.put(uri, intent.getLongExtra("com.zaltavio.Hi1Music.extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // The CANCEL intent is still passed on, so it is queued too and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel that stops a download is used up by it, so a later request for the uri runs.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel at 500 stops a request stamped 400 but not one stamped 600.
        // remove(uri, cancelTime) only succeeds if the entry still holds the time just read; if a
        // newer cancel replaced it meanwhile, this check answers false and the next check sees the
        // newer one.
        return (cancelTime != null) && (cancelTime >= timestamp) && cancelTimes.remove(uri, cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.zaltavio.Hi1Music.FileDownloader.action.CANCEL".equals(intent.getAction())) { return; }
        String fromUri = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.zaltavio.Hi1Music.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its uri with a time
        // of 0 or more stops it.
        long timestamp = intent.getLongExtra("com.zaltavio.Hi1Music.extra.TIMESTAMP", 0);
        // Checked before connecting, so a request cancelled while waiting in the queue sends only
        // CANCELLED and never DOWNLOADING.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(toPath);
        String error = null;
        boolean cancelled = false;
        boolean opened = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.zaltavio.Hi1Music.extra.ACCEPT_HEADER");
            if (accept != null) { connection.setRequestProperty("Accept", accept); }
            // This call sends the request, so the Accept header has to be set before it.
            int code = connection.getResponseCode();
            String type = (connection.getContentType() == null) ? "" : connection.getContentType();
            // Keeps only the media type, lower-cased, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg" before it is checked against the refused list.
            type = type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.zaltavio.Hi1Music.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299, such as 404, becomes an ERROR whose message holds the
            // code and the reason text.
            if ((code < 200) || (code > 299)) {
                error = getString(R.string.download_failed, code + " " + connection.getResponseMessage());
            } else if ((refused != null) && refused.contains(type)) {
                error = getString(R.string.download_refused, type);
            } else {
                // This is -1 when no length is sent. Example: 5,000,000 bytes gives a step of
                // 50,000, while a 50-byte file gives max(1, 0), so every read reports.
                long total = connection.getContentLength();
                // A progress report for each hundredth of the file, or each 64 KB when its size is
                // not known.
                long step = (total > 0) ? Math.max(1, total / 100) : 65536;
                long done = 0;
                long reported = 0;
                // Set before the streams open, so a failure or a cancel from here on deletes the
                // file at toPath.
                opened = true;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) >= 0; ) {
                        // Checked after each read, so the bytes just read are dropped and a cancel
                        // waits at most one blocking read.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // done == total sends a last report for a final part smaller than a step;
                        // with an unknown total of -1 it never matches.
                        if ((done - reported >= step) || (done == total)) {
                            reported = done;
                            Intent progress = result(intent, "PROGRESS");
                            progress.putExtra("com.zaltavio.Hi1Music.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.zaltavio.Hi1Music.extra.TOTAL_BYTES", total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Covers failures to connect, read or write, and also a malformed fromUri, since
            // MalformedURLException is an IOException.
            error = getString(R.string.download_failed, e.getMessage());
        } finally {
            if (connection != null) { connection.disconnect(); }
        }
        // A partial file is not kept; a refused answer never opened one.
        if (opened && (cancelled || (error != null))) { file.delete(); }
        // A cancel wins over an error, and an error over success, so only one of these broadcasts
        // is sent.
        if (cancelled) {
            broadcast(intent, "CANCELLED");
        } else if (error != null) {
            Intent errorIntent = result(intent, "ERROR");
            errorIntent.putExtra("com.zaltavio.Hi1Music.extra.ERROR_MESSAGE", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        } else {
            broadcast(intent, "DOWNLOADED");
        }
    }

    private Intent result(Intent request, String what) {
        // The action is the fixed prefix plus what, such as DOWNLOADED; because CATEGORY_DEFAULT
        // is added, a receiver's filter must include that category to match.
        Intent intent = new Intent("com.zaltavio.Hi1Music.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", request.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI"));
        intent.putExtra("com.zaltavio.Hi1Music.extra.TO_PATH", request.getStringExtra("com.zaltavio.Hi1Music.extra.TO_PATH"));
        intent.putExtra("com.zaltavio.Hi1Music.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.zaltavio.Hi1Music.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", request.getBooleanExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", false));
        // Copied only when present; AUTOPLAY is always put, defaulting to false.
        Parcelable autoplayIntent = request.getParcelableExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, what));
    }
}
