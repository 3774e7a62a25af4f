package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast v1 status page of a stream: /7.html on the stream's host and port, whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE (the title may hold commas). The listener gets the result, or the stream URL and a
 * reason: -1 the server could not be reached or read, -2 it answered with an HTTP error, -3 the
 * page is no status page.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");

    private final TrackLoader.LoadListener loadListener;
    private String url;
    private int reason;

    ShoutcastInfoTask(TrackLoader.LoadListener loadListener) {
        super(null);
        this.loadListener = loadListener;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    reason = -2;
                    return null;
                }
                // The page is short; reading stops after 8 KB should a stream come instead.
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int length = 0;
                int count;
                while ((length < buffer.length)
                        && ((count = in.read(buffer, length, buffer.length - length)) > 0)) {
                    length += count;
                }
                page = new String(buffer, 0, length, "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            reason = -1;
            return null;
        }
        Matcher body = BODY.matcher(page);
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        reason = -3;
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackResult result = new TrackResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result != null) {
            loadListener.onLoaded(result);
        } else {
            loadListener.onFailed(url, reason);
        }
    }
}
