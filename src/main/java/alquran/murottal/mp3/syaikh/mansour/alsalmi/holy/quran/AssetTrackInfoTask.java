/*
 * Opens a MediaMetadataRetriever on the asset descriptor it is given, closes that descriptor, and
 * passes the retriever to readTitle for the result.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset. An unreadable asset gives TrackResult.empty().
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's slice of the file that the descriptor
            // points into.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(),
                    fds[0].getLength());
        } catch (RuntimeException e) {
            // A failed open is only logged, and the retriever still reaches readTitle.
            e.printStackTrace();
        } finally {
            try {
                fds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTitle(retriever);
    }
}
