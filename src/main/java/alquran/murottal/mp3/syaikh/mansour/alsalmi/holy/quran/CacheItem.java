package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * One entry of an AudioCacheMap: its status, whether its file is cached (pinned), the file's path
 * and the stored playback position.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public boolean pinned;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The name the entry is filed under in its map (the track's path); the map's getFilePath
     * gives its file.
     */
    public String localFilename = "";
    String path = "";
    int progress;

    /**
     * A new entry with no status, file or position.
     */
    public static CacheItem empty()
    { return new CacheItem(); }
}
