package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * Where the playlist manager stands with the saved playlist; kept by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
