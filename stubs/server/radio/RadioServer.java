/*
 * Unlike a Shoutcast server, whose listener limit and bitrate come from its configuration and
 * which streams MP3 or AAC, this one fixes the limit at 32. It takes the bitrate from each WAV
 * file's header and streams raw WAV samples over plain HTTP on loopback.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio host that the app's remote tracks live on. It serves, from its
 * own folder (stubs/radio by default):
 * <ul>
 * <li>/files/NAME: the audio files in files/;</li>
 * <li>/playlists/NAME: the .pls and .m3u playlists in playlists/;</li>
 * <li>/live: a live stream that plays the files in stream/ one after another, in real time, to each
 * listener until the listener leaves;</li>
 * <li>/7.html: the Shoutcast status page, "current listeners,stream status,peak listeners,max
 * listeners,unique listeners,bitrate,song title", counted from the listeners it really has.</li>
 * </ul>
 * Start it on loopback with: java stubs/server/radio/RadioServer.java [port] [folder]
 */
public class RadioServer {
    /** Listeners beyond this many are turned away. */
    static final int MAX_LISTENERS = 32;
    /** A WAV file's header comes before its samples. */
    private static final int WAV_HEADER = 44;
    /** The stream sends its audio in slices of this many milliseconds. */
    private static final int SLICE_MILLIS = 100;

    private final HttpServer server;
    private final File folder;
    private final List<String> listenerAddresses = new ArrayList<>();
    private int peakListeners;
    /** Bytes per second that files are sent at; 0 sends them as fast as the network takes them. */
    public volatile int fileBytesPerSecond;

    // What the stream is playing: the file, the slice and its number, and the file's byte rate.
    private String songTitle = "";
    private byte[] slice = new byte[0];
    private long sliceNumber;
    private int byteRate;
    private final Thread station;

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
        File folder = new File((args.length > 1) ? args[1] : "stubs/radio");
        RadioServer radio = new RadioServer(port, folder);
        System.out.println("Radio server on http://localhost:" + radio.getPort() + "/ serving " + folder);
    }

    public RadioServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", exchange -> serveFile(exchange, "files"));
        server.createContext("/playlists/", exchange -> serveFile(exchange, "playlists"));
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.createContext("/", exchange -> send(exchange, 404, "text/html", "<html><body>Not found</body></html>"));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "radio-server");
            thread.setDaemon(true);
            return thread;
        }));
        station = new Thread(this::broadcast, "radio-station");
        station.setDaemon(true);
        station.start();
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        station.interrupt();
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange, String subfolder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(subfolder.length() + 2);
        File file = new File(new File(folder, subfolder), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found: " + name + "</body></html>");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int step = (fileBytesPerSecond > 0) ? Math.max(1, fileBytesPerSecond / 10) : bytes.length;
            for (int offset = 0; offset < bytes.length; offset += step) {
                out.write(bytes, offset, Math.min(step, bytes.length - offset));
                out.flush();
                if (fileBytesPerSecond > 0) {
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away before the whole file was sent.
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "application/octet-stream";
    }

    /** Plays the stream folder's files in turn, one slice at a time, in real time. */
    private void broadcast() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                File[] files = new File(folder, "stream").listFiles((dir, name) -> name.toLowerCase().endsWith(".wav"));
                if (files == null || files.length == 0) {
                    synchronized (this) {
                        songTitle = "";
                        byteRate = 0;
                    }
                    Thread.sleep(SLICE_MILLIS);
                    continue;
                }
                Arrays.sort(files);
                for (File file : files) {
                    byte[] audio = Files.readAllBytes(file.toPath());
                    int rate = (audio.length > WAV_HEADER)
                        ? (audio[28] & 0xff) | (audio[29] & 0xff) << 8 | (audio[30] & 0xff) << 16 | (audio[31] & 0xff) << 24 : 0;
                    int step = Math.max(1, rate * SLICE_MILLIS / 1000);
                    synchronized (this) {
                        songTitle = file.getName().substring(0, file.getName().lastIndexOf('.'));
                        byteRate = rate;
                    }
                    for (int offset = WAV_HEADER; offset < audio.length; offset += step) {
                        synchronized (this) {
                            slice = Arrays.copyOfRange(audio, offset, Math.min(offset + step, audio.length));
                            sliceNumber++;
                            notifyAll();
                        }
                        Thread.sleep(SLICE_MILLIS);
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // Stopped with the server, or the stream folder can't be read.
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listenerAddresses.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/html", "<html><body>Server full</body></html>");
                return;
            }
            listenerAddresses.add(address);
            peakListeners = Math.max(peakListeners, listenerAddresses.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Only icy-name is sent, and a request's Icy-MetaData header is ignored. Unlike
            // Shoutcast, no icy-metaint is given and no song titles are ever mixed into the audio,
            // so the title is only on /7.html.
            exchange.getResponseHeaders().set("icy-name", "Hi1 Radio");
            exchange.sendResponseHeaders(200, 0);
            long sent;
            synchronized (this) {
                sent = sliceNumber;
            }
            while (true) {
                byte[] next;
                synchronized (this) {
                    while (sliceNumber == sent) {
                        wait(1000);
                    }
                    sent = sliceNumber;
                    next = slice;
                }
                out.write(next);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            synchronized (this) {
                listenerAddresses.remove(address);
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            int current = listenerAddresses.size();
            int unique = (int) listenerAddresses.stream().distinct().count();
            int status = songTitle.isEmpty() ? 0 : 1;
            body = current + "," + status + "," + peakListeners + "," + MAX_LISTENERS + "," + unique + ","
                + (byteRate * 8 / 1000) + "," + songTitle;
        }
        send(exchange, 200, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
