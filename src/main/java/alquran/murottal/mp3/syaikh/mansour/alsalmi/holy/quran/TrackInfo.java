package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * Artist, album and year of a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
