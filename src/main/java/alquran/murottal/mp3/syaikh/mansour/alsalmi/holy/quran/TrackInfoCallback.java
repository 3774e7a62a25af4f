package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * Receives the track info read for an item, or null when none was read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
