/*
 * Runs as a TrackInfoTask. doInBackground fetches and parses the page on a worker thread and
 * leaves any failure's code and text in fields. onPostExecute then hands the result and any
 * failure to the listener on the main thread. An AsyncTask instance runs only once, so its error
 * fields always belong to a single load.
 */
package com.zaltavio.Hi1Music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page, /7.html, of the server that a stream's URL names. Its body is "current
 * listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title", and
 * the song title may hold commas. A page that is not a status page is reported through onError
 * with code -1, an HTTP error with -3, each with the page's text, and a failed connection with -2
 * and no text; onLoaded(null) follows each of them.
 */
public class ShoutcastInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Listener {
        void onLoaded(ShoutcastInfo info);

        void onError(String html, int code);
    }

    /**
     * Greedy and DOTALL, so the group spans from the first body tag to the last closing tag across
     * lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    // Set on the worker thread when no info was read, handed on in onPostExecute
    private String errorHtml;
    private int errorCode;

    public ShoutcastInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Resolving an absolute path against the stream URL keeps the scheme, host and port
            // and replaces the path. A stream at /stream on port 8000 gives /7.html on the same
            // host and port.
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Ten seconds each for connecting and for reading, after which an IOException ends the
            // load with code -2.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code >= 400) {
                errorCode = -3;
                // The error stream may be null, which read turns into empty text.
                errorHtml = read(connection.getErrorStream());
                return null;
            }
            String page = read(connection.getInputStream());
            ShoutcastInfo info = parse(page);
            if (info == null) {
                errorCode = -1;
                errorHtml = page;
            }
            return info;
        } catch (IOException e) {
            // errorHtml stays null on this path.
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onLoaded(info);
    }

    /**
     * Reads the whole stream as UTF-8 and always closes it.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Null when the page's body does not hold the seven fields, the first six of them numbers.
     */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // Splitting into at most seven parts keeps commas in the title, so 5,1,9,100,4,128,Song,
        // Part 2 gives the title "Song, Part 2".
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // The page lists current listeners first and status second, which is why fields[1]
            // goes to status.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Only the whole body was trimmed, so the title keeps any space that follows its comma.
        info.songTitle = fields[6];
        return info;
    }
}
