package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by key (the track's path). Setters create the entry they
 * need; getters of a missing entry give NONE, "", false or CacheItem.empty(). The map is read and
 * changed from several threads.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String sKey, String sFilename, boolean bFilesDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.items = new ConcurrentHashMap<String, CacheItem>(size);
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String sKey)
    { return (sKey != null) ? items.get(sKey) : null; }

    private CacheItem entry(String sKey)
    {
        CacheItem item = find(sKey);
        if ((item == null) && (sKey != null))
        {
            item = CacheItem.empty();
            item.localFilename = sKey;
            items.put(sKey, item);
        }
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Writes the entries to filename in the app's files folder; a cancelled save writes nothing.
     * Each entry: true, key, status name, pinned, file path, position; a false ends the list.
     */
    public void save(Context context, String filename, Cancellable task) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (CacheItem item : items.values())
        {
            if (task.isCancelled())
                return;
            out.writeBoolean(true);
            out.writeUTF(item.localFilename);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
        out.writeBoolean(false);

        if (task.isCancelled())
            return;
        FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            bytes.writeTo(file);
        }
        finally
        {
            file.close();
        }
    }

    /**
     * Takes in the entries of other, which replace entries of the same key. A replaced entry's
     * file that differs from the new one is deleted and reported to deleteListener.
     */
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet())
        {
            CacheItem old = items.put(e.getKey(), e.getValue());
            if ((old != null) && (old.path.length() > 0) &&
                    (e.getValue().path.length() > 0) && !old.path.equals(e.getValue().path))
            {
                File file = new File(old.path);
                if (file.exists())
                {
                    boolean bDeleted = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(e.getKey(), old.path, bDeleted);
                }
            }
        }
    }

    public boolean hasItem(String sKey)
    { return find(sKey) != null; }

    public CacheItem getItem(String sKey)
    {
        CacheItem item = find(sKey);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The name of the entry's file, "" when it has none.
     */
    public String getName(String sKey)
    { return new File(getFilePath(sKey)).getName(); }

    public CacheItem.CacheStatus getStatus(String sKey)
    { return getItem(sKey).status; }

    /**
     * A status that differs from the entry's is stored and reported to statusListener.
     */
    public void setStatus(String sKey, CacheItem.CacheStatus status)
    {
        CacheItem item = entry(sKey);
        if (item.status != status)
        {
            item.status = status;
            AudioCacheControl.StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(sKey, status);
        }
    }

    public void setCached(String sKey, boolean bCached)
    { entry(sKey).pinned = bCached; }

    public boolean isCached(String sKey)
    { return getItem(sKey).pinned; }

    public String getFilePath(String sKey)
    { return getItem(sKey).path; }

    public void setFilePath(String sKey, String sPath)
    { entry(sKey).path = sPath; }

    /**
     * Where the key's download goes: the cache folder, then a hash of the key before the file
     * name taken from it, so two tracks of one name keep their own files.
     */
    public String buildFilePath(String sKey)
    {
        return getDirectory() + "/" + Integer.toHexString(sKey.hashCode()) + "_" +
                URLUtil.guessFileName(sKey, null, null);
    }

    /**
     * The "audio" folder of the app's files on external storage, "" while that storage is not
     * available.
     */
    public String getDirectory()
    {
        File dir = NetworkChecker.context().getExternalFilesDir("audio");
        return (dir != null) ? dir.getPath() : "";
    }

    public void setProgress(String sKey, int progress)
    { entry(sKey).progress = progress; }

    public void setProgressAndStatus(String sKey, int progress, CacheItem.CacheStatus status)
    {
        setProgress(sKey, progress);
        setStatus(sKey, status);
    }
}
