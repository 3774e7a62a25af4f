package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the recitation audio host, which is outside the app: a small HTTP server on
 * localhost that serves the surah files (short tones made with sox, in stubs/audio/) under
 * /surah/, the M3U playlist /playlist.m3u, an endless live stream /live that plays the surahs in
 * turn, and that stream's Shoutcast v1 status page /7.html.
 */
public class AudioHost {

    private static final File DIR = new File("stubs/audio");
    private static final String[] FILES = {"001", "036", "055", "112", "113"};
    private static final String[] TITLES = {"Al-Fatihah", "Ya-Sin", "Ar-Rahman", "Al-Ikhlas", "Al-Falaq"};
    /** Length of each file, and its bit rate in kbit/s. */
    private static final int TRACK_MILLIS = 2160;
    private static final int BITRATE = 8;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final long startMillis = System.currentTimeMillis();
    /** Addresses of the listeners connected to /live now, one entry per connection. */
    private final ArrayList<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    private AudioHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static AudioHost start(int port) throws IOException {
        return new AudioHost(port);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        start(8053);
        System.out.println("Audio host on http://localhost:8053/");
    }

    /** The file the live stream plays now: each plays for its length, in turn. */
    private int onAir() {
        return (int) ((System.currentTimeMillis() - startMillis) / TRACK_MILLIS % FILES.length);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(DIR, path.replaceFirst("^/surah/", ""));
        if (path.matches("/surah/\\d+\\.mp3") && file.isFile()) {
            send(exchange, "audio/mpeg", Files.readAllBytes(file.toPath()));
        } else if (path.equals("/playlist.m3u")) {
            send(exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:2," + TITLES[3] + "\nsurah/" + FILES[3]
                    + ".mp3\n#EXTINF:2," + TITLES[4] + "\nsurah/" + FILES[4] + ".mp3\n").getBytes("UTF-8"));
        } else if (path.equals("/7.html")) {
            String status;
            synchronized (listeners) {
                status = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + new HashSet<>(listeners).size() + "," + BITRATE + "," + TITLES[onAir()];
            }
            send(exchange, "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + status + "</body></html>").getBytes("UTF-8"));
        } else if (path.equals("/live")) {
            live(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Sends the file on air whole, then waits for the next one, until the listener leaves or the
     * host stops.
     */
    private void live(HttpExchange exchange) throws IOException {
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(Files.readAllBytes(new File(DIR, FILES[onAir()] + ".mp3").toPath()));
                out.flush();
                Thread.sleep(TRACK_MILLIS - (System.currentTimeMillis() - startMillis) % TRACK_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the host stopped
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }
}
