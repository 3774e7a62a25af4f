package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME on the worker thread, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService
{
    private volatile Cancellable cacheTask;

    public AudioCacheLoader()
    { super("AudioCacheLoader"); }

    /**
     * Reads what AudioCacheMap.save wrote; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename, Cancellable task)
            throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultMapSize(), null);
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            while (!task.isCancelled() && in.readBoolean())
            {
                String sKey = in.readUTF();
                map.setStatus(sKey, CacheItem.CacheStatus.valueOf(in.readUTF()));
                map.setCached(sKey, in.readBoolean());
                map.setFilePath(sKey, in.readUTF());
                map.setProgress(sKey, in.readInt());
            }
        }
        finally
        {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
        String result = "ERROR";
        Cancellable task = cacheTask = new CancelableDownload();
        try
        {
            AudioCacheMap map = read(this, filename, task);
            if (task.isCancelled())
                result = "CANCELLED";
            else
            {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A load still running when the service goes away ends as CANCELLED.
     */
    @Override
    public void onDestroy()
    {
        if (cacheTask != null)
            cacheTask.cancel();
        super.onDestroy();
    }
}
