package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a file path or URL. An unreadable source gives TrackResult.empty().
 */
final class MediaTrackInfoTask extends TrackInfoTask<String> {

    MediaTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL is only taken with headers; the plain form wants a file path.
            if (paths[0].contains("://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return readTitle(retriever);
    }
}
