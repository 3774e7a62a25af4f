package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests run one at a time on the IntentService worker thread. All results go out as local
 * broadcasts whose action is BROADCAST + "." + one of the BROADCAST_* names.
 */
public class FileDownloader extends IntentService {

    // Constants
    // =========

    /**
     * The package name, used as the prefix for actions, broadcasts and extras.
     */
    private static final String PACKAGE = FileDownloader.class.getPackage()
            .getName();

    /**
     * The prefix for all actions handled by this service.
     */
    private static final String ACTION = PACKAGE + ".FileDownloader.action";

    /**
     * The prefix for all broadcasts sent by this service.
     */
    public static final String BROADCAST = PACKAGE + ".FileDownloader.broadcast";

    /**
     * The prefix for all extras used by this service.
     */
    public static final String EXTRA = PACKAGE + ".extra";

    /**
     * Action: cancel a download.
     */
    public static final String ACTION_CANCEL = "CANCEL";

    /**
     * Broadcast sent when downloading starts.
     */
    public static final String BROADCAST_DOWNLOADING = "DOWNLOADING";

    /**
     * Broadcast sent if downloading was cancelled.
     */

    public static final String BROADCAST_CANCELLED = "CANCELLED";

    /**
     * Broadcast sent if there was a download error.
     */
    public static final String BROADCAST_ERROR = "ERROR";

    /**
     * Broadcast sent when the file has been downloaded.
     */
    public static final String BROADCAST_DOWNLOADED = "DOWNLOADED";

    /**
     * Broadcast sent during downloading progress.
     */
    public static final String BROADCAST_PROGRESS = "PROGRESS";

    /**
     * Extra: URI from which a file is to be downloaded.
     */
    public static final String EXTRA_FROM_URI = EXTRA + ".FROM_URI";

    /**
     * Extra: Timestamp of the request intent sent to `FileDownloader`.  (This is used to determine
     * which request is the most recent.)
     */
    public static final String EXTRA_TIMESTAMP = EXTRA + ".TIMESTAMP";

    /**
     * Extra: Location at which the downloaded file is to be stored.  (If this a directory, the file
     * is stored in it under a name guessed from the URL.)
     */
    public static final String EXTRA_TO_PATH = EXTRA + ".TO_PATH";

    /**
     * Extra: Value of the `Accept` header of the request.
     */
    public static final String EXTRA_ACCEPT_HEADER = EXTRA + ".ACCEPT_HEADER";

    /**
     * Extra: MIME types which are not accepted as a download.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + ".UNACCEPTABLE_MIME_TYPES";

    /**
     * Extra: Whether an existing file is to be overwritten.
     */
    public static final String EXTRA_OVERWRITE = EXTRA + ".OVERWRITE";

    /**
     * Extra: Message describing a download error.
     */
    public static final String EXTRA_ERROR_MESSAGE = EXTRA + ".ERROR_MESSAGE";

    /**
     * Extra: Number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = EXTRA + ".PROGRESS_BYTES";

    /**
     * Extra: Total number of bytes to be downloaded.
     */
    public static final String EXTRA_TOTAL_BYTES = EXTRA + ".TOTAL_BYTES";

    // Members
    // =======

    /**
     * The URL to be fetched.
     */
    private volatile String url;

    /**
     * The 'time stamp' of the `Intent` to be serviced.
     */
    private volatile long timestamp;

    /**
     * A flag to indicate that the download was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The object responsible for broadcasting download progress.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The current progress listener (used to cancel downloading).
     */
    DownloadProgress progressListener;

    // Constructors
    // ============

    public FileDownloader() {
        super("FileDownloader");
    }

    // Private methods
    // ===============

    private File download(String url, String path, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwrite,
                          Intent requestIntent) {
        // Returns null if url or path is null or an IOException occurred. Returns the existing
        // file untouched when overwrite is false and the file is already there.
        File f = null;
        if (url != null && path != null) {
            File result = new File(path);
            if (result.isDirectory()) {
                // A directory target gets a file name derived from the URL.
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                result = new File(result, filename);
            }
            if (overwrite || !result.exists()) {
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        "Andromo-" + FileDownloader.class.getSimpleName());
                try {
                    if (wl != null) {
                        // With reference counting off, the single release in finally frees the
                        // lock no matter how often it was acquired.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            // Failing to take the lock is only logged; the download still goes
                            // ahead.
                            e.printStackTrace();
                        }
                    }
                    // Send a broadcast indicating that the download process has started.
                    try {
                        String toPath = result.getAbsolutePath();
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST + "." + FileDownloader.BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The request's extras are copied first so receivers can match the
                        // broadcast to their request. FROM_URI and TO_PATH are put afterwards and
                        // win over any copied values.
                        if (requestIntent != null) broadcastIntent.putExtras(requestIntent.getExtras());
                        broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
                        broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Do the work.
                        progressListener = new DownloadProgress(url, new Intent(requestIntent));
                        FileFetcher
                                .fetch(url, result, acceptHeader, unacceptableMimeTypes, progressListener);
                        f = result;
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendErrorBroadcast(url, e.getMessage(), requestIntent);
                    }
                } finally {
                    // Released in finally so the lock is freed after success, error or
                    // cancellation.
                    if (wl != null && wl.isHeld()) wl.release();
                }
            } else {
                f = result;
            }
        }
        return f;
    }

    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST + "." + BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) i.putExtras(requestIntent.getExtras());
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST + "." + BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) i.putExtras(requestIntent.getExtras());
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    // Overridden `IntentService` methods
    // ==================================

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a running fetch stop at its next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels are acted on in onStartCommand.
        if ((ACTION + "." + FileDownloader.ACTION_CANCEL).equals(intent.getAction())) return;
        url = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        timestamp = intent
                .getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0L);
        String path = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // An existing file is overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);
        if (url == null || path == null) {
            sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloaded = download(url, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled request never reports DOWNLOADED, even
            // if the file was fetched.
            if (cancelled) {
                sendCancelledBroadcast(url, intent);
            } else if (downloaded != null) {
                String toPath = downloaded.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST + "." + FileDownloader.BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
                broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued. That lets a cancel reach the
     * download already in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION + "." + FileDownloader.ACTION_CANCEL)) {
                String requestedUrl = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long requestedTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0L);
                // A cancel stops the download only if either timestamp is missing (0) or the
                // cancel is no older than the running request. For example, a cancel stamped 1000
                // leaves a request stamped 1200 running.
                boolean stop = (requestedTimestamp == 0L || timestamp == 0L || requestedTimestamp >= timestamp);
                // && binds tighter than ||, so a null URL cancels whatever is running. Otherwise
                // the URL must be non-empty, equal the current one and pass the timestamp test.
                if (requestedUrl == null || requestedUrl.length() > 0 && requestedUrl.equals(url) && stop) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    sendCancelledBroadcast(url, intent);
                    // stopSelf() without a start id stops the service even when other requests are
                    // still queued.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still handed to IntentService and queued;
        // onHandleIntent skips cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    // Classes
    // =======

    final class DownloadProgress implements FileFetcher.ProgressListener {

        private String url;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgress(String url, Intent requestIntent) {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // A twentieth of the file, but at least 2 MiB.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST + "." + FileDownloader.BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
                intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
                intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returning true tells the fetcher to stop.
            return cancelled;
        }

    }

}
