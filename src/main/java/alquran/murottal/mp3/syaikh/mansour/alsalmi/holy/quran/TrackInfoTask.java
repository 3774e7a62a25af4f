package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info off the main thread and hands the result to the listener on it.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackResult> {

    interface Listener {
        void onTrackInfo(TrackResult result);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        listener.onTrackInfo(result);
    }

    /**
     * The title tag of the retriever's source as the song title, or empty() without one. The
     * retriever is released.
     */
    static TrackResult readTitle(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title != null ? new TrackResult(title) : TrackResult.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
