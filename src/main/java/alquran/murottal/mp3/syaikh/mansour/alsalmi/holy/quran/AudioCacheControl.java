package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCacheControl
{
    /**
     * Told of each change of an entry's status, the entry named by its key.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
