package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * Holds the callback of a stream status page load (see ShoutcastInfoTask for the reasons).
 */
final class TrackLoader {

    interface LoadListener {
        void onFailed(String url, int reason);

        void onLoaded(TrackResult track);
    }
}
