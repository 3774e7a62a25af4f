package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * What a track info fetch read: the song title and, for a stream, its status page counts.
 * empty() is the one instance that stands for no result.
 */
final class TrackResult {

    private static final TrackResult EMPTY = new TrackResult("");

    private final String songTitle;
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    TrackResult(String songTitle) {
        this.songTitle = songTitle;
    }

    static TrackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
