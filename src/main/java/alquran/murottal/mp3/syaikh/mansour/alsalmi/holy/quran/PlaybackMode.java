package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * How tracks reach the player; streaming from their path is the only mode.
 */
public enum PlaybackMode {
    STREAM
}
