package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH marks the key DOWNLOADED there (in the registered map, or
 * else the file as stored) and saves the file. Broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile Cancellable cacheTask;

    public AudioCacheUpdater()
    { super("AudioCacheUpdater"); }

    /**
     * Started with startForegroundService, so the saving notification goes up at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUDIO_CACHE_FILENAME");
        String sKey = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.KEY");
        String result = "ERROR";
        Cancellable task = cacheTask = new CancelableDownload();
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.read(this, filename, task);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.defaultMapSize(), null);
                }
            }
            map.setFilePath(sKey, intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PATH"));
            map.setCached(sKey, true);
            map.setStatus(sKey, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename, task);
            result = task.isCancelled() ? "CANCELLED" : "SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /**
     * An update still running when the service goes away ends as CANCELLED.
     */
    @Override
    public void onDestroy()
    {
        if (cacheTask != null)
            cacheTask.cancel();
        super.onDestroy();
    }
}
