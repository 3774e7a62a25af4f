/*
 * Keeps a map of audio items, keyed by the source string sent as FROM_URI, with each item's cached
 * flag, status and local file path. It drives separate downloader, loader, saver and updater
 * services through intents and reacts to their local broadcasts with the four inner receivers.
 * downloadFile counts each started download and shows a foreground notification, and
 * finishDownload releases that count, saving the map once the count reaches zero. Maps are shared
 * through a static registry keyed by cache file name, and selectCache and mergeCache change which
 * one is current. loadingFilename, savingFilename and queuedLoadFilename hold at most one load and
 * one save in flight, and a load of a file that is being saved waits until the saver reports back.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works on the map held in cacheMap, which selectCache and mergeCache may replace and onDestroy
 * sets to null; each public accessor below therefore checks cacheMap before using it.
 */
public class AudioCacheService extends Service
        implements AudioCacheControl
{
    /**
     * Handles results of AudioCacheLoader. A result flagged MERGE_AND_DELETE refers to an old
     * cache file that is folded into the current map; any other result counts only when it names
     * the current cache or the load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action selects the branch, and every branch reads the cache file name from the
            // FILENAME extra.
            String sAction = intent.getAction();
            String sName;

            // loaded
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheLoader.broadcast.LOADED".equals(sAction))
            {
                // A null or empty name cannot be matched against any state, so a LOADED result
                // without one is dropped.
                sName = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
                if ((sName != null) && (sName.length() > 0))
                {
                    // The old file's map is merged into the current one by mergeCache, which
                    // returns false when no map was registered under that name; in that case
                    // nothing is broadcast.
                    if (intent.getBooleanExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.MERGE_AND_DELETE", false))
                    {
                        // cache is loaded for an item, probably an old file
                        if (mergeCache(AudioCacheService.this, sName))
                        {
                            // Moving lastActivityTime past lastSaveTime makes hasUnsavedChanges
                            // true, so the next save-if-changed writes the merged map.
                            AudioCacheService.this.lastActivityTime =
                                    System.currentTimeMillis();

                            // broadcast success
                            broadcastLoaded(sName);
                        }
                    }
                    else if (sName.equals(AudioCacheService.this.currentFilename))
                    {
                        // cache is loaded
                        selectCache(sName, true);
                        // The deferred load for this name is now satisfied; clearing it stops the
                        // saver receiver from issuing the same load again after a save ends.
                        if (sName.equals(AudioCacheService.this.queuedLoadFilename))
                            AudioCacheService.this.queuedLoadFilename =
                                    "";

                        // Selecting and merging changed the current map, so it is marked as having
                        // unsaved activity.
                        AudioCacheService.this.lastActivityTime =
                                System.currentTimeMillis();

                        // broadcast success
                        broadcastLoaded(sName);

                        // Cleared only after selectCache: if selectCache finds no registered map
                        // and calls loadCache for this same name, loadingFilename still holds it
                        // and that call returns at once instead of starting a second load.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

            // cancelled
            else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheLoader.broadcast.CANCELLED".equals(sAction))
            {
                // A cancel is honoured only for the load now in progress; a late cancel for an
                // earlier name leaves loadingFilename alone.
                sName = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
                if (sName != null)
                {
                    // loading was cancelled
                    if (sName.equals(AudioCacheService.this.loadingFilename))
                    {
                        // broadcast cancelled
                        broadcastCancelled(sName);
                        // Reset to "" so a new loadCache for the same name is no longer
                        // suppressed.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

            // not found
            else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(sAction))
            {
                // The name is read before the MERGE_AND_DELETE check because both branches use it.
                sName = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
                // For an old file the missing cache is recorded in preferences so isNotFound
                // reports it later; markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.MERGE_AND_DELETE", false))
                {
                    // cache does not exist for item probably deleted
                    AudioCacheService.markNotFound(AudioCacheService.this, sName);
                }
                else
                {
                    // For a normal load, a missing file is reported as a plain error, but only
                    // when it is the load in progress.
                    if (sName != null)
                    {
                        // broadcast error
                        if (sName.equals(AudioCacheService.this.loadingFilename))
                        {
                            // broadcastError sends an empty FILE extra, so receivers get no item
                            // name with this error.
                            broadcastError();
                            // Freed so the same name can be loaded again.
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            }

            // error
            else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheLoader.broadcast.ERROR".equals(sAction))
            {
                // Errors while loading an old file for merging are dropped without any broadcast;
                // only the current load reports an error.
                sName = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
                // do not merge old file cache or alert user
                if (!intent.getBooleanExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.MERGE_AND_DELETE", false))
                {
                    // broadcast error
                    if (sName != null)
                    {
                        // A stale error for an earlier load name does nothing.
                        if (sName.equals(AudioCacheService.this.loadingFilename))
                        {
                            // Sent before loadingFilename is cleared; the order has no effect on
                            // which name a listener sees, since the broadcast carries none.
                            broadcastError();
                            // Allows a retry of the same name through loadCache.
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheSaver. Any outcome for the name being saved clears
     * savingFilename and then starts the load deferred in queuedLoadFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Each branch first matches the FILENAME extra against savingFilename, so results of a
         * save this service did not start, or of an earlier one, are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only SAVED, CANCELLED and ERROR are registered for this receiver in onCreate.
            String sAction = intent.getAction();
            String sName;

            // saved
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.SAVED".equals(sAction))
            {
                // cache was saved
                sName = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
                // A null name cannot match savingFilename, which is "" or a real name.
                if (sName != null)
                {
                    // Only the save in progress updates state.
                    if (sName.equals(AudioCacheService.this.savingFilename))
                    {
                        // With lastSaveTime now past lastActivityTime, hasUnsavedChanges turns
                        // false until the next status change; for example, activity at 1000 and
                        // save at 1500 gives 1000 > 1500, which is false.
                        AudioCacheService.this.lastSaveTime =
                                System.currentTimeMillis();
                        // broadcast success
                        broadcastSaved(sName);
                        // savingFilename is cleared before the queued load runs, because loadCache
                        // defers any load whose name still equals savingFilename and would just
                        // queue it again.
                        AudioCacheService.this.savingFilename = "";
                        // A queued name is only ever stored by loadCache when its name matched the
                        // save in progress.
                        if ((AudioCacheService.this.queuedLoadFilename != null) &&
                                (AudioCacheService.this.queuedLoadFilename.length() > 0))
                        {
                            // a load was deferred
                            loadCache(AudioCacheService.this.queuedLoadFilename);
                            // Cleared here as well, because loadCache leaves the queue untouched
                            // when it returns early for a name already loading.
                            AudioCacheService.this.queuedLoadFilename =
                                    "";
                        }
                    }
                }
            }

            // cancelled
            else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.CANCELLED".equals(sAction))
            {
                // A cancelled save does not move lastSaveTime, so hasUnsavedChanges stays true and
                // a later save-if-changed tries again.
                sName = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
                // Null names are skipped, as in the other branches.
                if (sName != null)
                {
                    // save was cancelled
                    if (sName.equals(AudioCacheService.this.savingFilename))
                    {
                        // broadcast cancelled
                        broadcastCancelled(sName);
                        // Cleared before the deferred load for the same reason as in the SAVED
                        // branch.
                        AudioCacheService.this.savingFilename = "";
                        if ((AudioCacheService.this.queuedLoadFilename != null) &&
                                (AudioCacheService.this.queuedLoadFilename.length() > 0))
                        {
                            // a load was deferred
                            loadCache(AudioCacheService.this.queuedLoadFilename);
                            // Dropped even if loadCache returned early.
                            AudioCacheService.this.queuedLoadFilename =
                                    "";
                        }
                    }
                }
            }

            // error
            else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.ERROR".equals(sAction))
            {
                // As with a cancel, a failed save leaves lastSaveTime unchanged, so the changes
                // still count as unsaved.
                sName = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
                // Null names are skipped.
                if (sName != null)
                {
                    // Errors for saves other than the current one are ignored.
                    if (sName.equals(AudioCacheService.this.savingFilename))
                    {
                        // broadcast error
                        broadcastError();
                        // Frees the save slot so the queued load below is not deferred again.
                        AudioCacheService.this.savingFilename = "";
                        if ((AudioCacheService.this.queuedLoadFilename != null) &&
                                (AudioCacheService.this.queuedLoadFilename.length() > 0))
                        {
                            // a load was deferred
                            loadCache(AudioCacheService.this.queuedLoadFilename);
                            // Dropped even if loadCache returned early.
                            AudioCacheService.this.queuedLoadFilename =
                                    "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which startUpdaterService starts for finished
     * downloads that belong to a cache file other than the current one; here the item key arrives
     * in the KEY extra, not in FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Keys that are null or empty are dropped in every branch.
            String sAction = intent.getAction();
            String sKey;

            // saved
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheUpdater.broadcast.SAVED".equals(sAction))
            {
                // cache was saved
                sKey = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.KEY");
                if ((sKey != null) && (sKey.length() > 0))
                {
                    // PATH is the destination that startUpdaterService put into the updater
                    // intent, and it is passed on in the DOWNLOADED broadcast.
                    String sToPath = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PATH");

                    // autoplay the downloaded file
                    if (intent.getBooleanExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY", false))
                    {
                        // The autoplay request travels with the extras that startUpdaterService
                        // copied from the downloader broadcast.
                        PendingIntent piAutoplay = intent.getParcelableExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY_INTENT");
                        if (piAutoplay != null)
                        {
                            try
                            {
                                // A PendingIntent that was cancelled throws CanceledException; it
                                // is ignored so the rest of the handling still runs.
                                piAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // If this service still counts the key as pending, the pending entry and the
                    // foreground count are released; otherwise only the broadcast is sent.
                    if (AudioCacheService.this.isPendingDownload(sKey))
                    {
                        // downloaded
                        removePendingDownload(AudioCacheService.this, sKey);
                        // The key has already been removed from pendingDownloads when this
                        // broadcast goes out.
                        AudioCacheService.this.broadcastDownloaded(sKey, sToPath);
                        // Balances the count added in downloadFile, and saves and leaves the
                        // foreground once no download remains.
                        finishDownload(AudioCacheService.this);
                    }
                    else
                    {
                        // A download this service no longer tracks is still announced to
                        // listeners.
                        AudioCacheService.this.broadcastDownloaded(sKey, sToPath);
                    }
                }
            }

            // cancelled
            else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheUpdater.broadcast.CANCELLED".equals(sAction))
            {
                // A cancel sends no broadcast of its own; it only releases the pending entry and
                // the count.
                sKey = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.KEY");
                if ((sKey != null) && (sKey.length() > 0))
                {
                    // Keys not pending here were already finished, so finishing them again would
                    // drop the count too far.
                    if (AudioCacheService.this.isPendingDownload(sKey))
                    {
                        removePendingDownload(AudioCacheService.this, sKey);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }

            // error
            else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheUpdater.broadcast.ERROR".equals(sAction))
            {
                // An updater error also sends no broadcast; only the bookkeeping is undone.
                sKey = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.KEY");
                if ((sKey != null) && (sKey.length() > 0))
                {
                    // Guarded like the cancel branch so finishDownload runs at most once per
                    // pending key.
                    if (AudioCacheService.this.isPendingDownload(sKey))
                    {
                        removePendingDownload(AudioCacheService.this, sKey);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. bCurrent is true when the download was requested for the
     * cache now current, because downloadFile puts currentFilename into AUDIO_CACHE_FILENAME;
     * otherwise an event is processed only when the key exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // DOWNLOADING, DOWNLOADED and PROGRESS are tested with separate ifs, but an intent has
            // one action, so at most one branch runs.
            String sAction = intent.getAction();
            String sKey, sFilename;

            // Echo of the cache file name sent by downloadFile; it may be null if the downloader
            // did not return it.
            String sCacheFilename = intent
                    .getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUDIO_CACHE_FILENAME");
            // Compared with the current name at the moment the event arrives, so a download
            // started before selectCache changed the cache no longer counts as current.
            boolean bCurrent = (sCacheFilename != null) &&
                    sCacheFilename.equals(AudioCacheService.this.currentFilename);

            // downloading
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.DOWNLOADING".equals(sAction))
            {
                // FROM_URI is the item key used in the map and in pendingDownloads.
                sKey = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI");
                if ((sKey != null) && (sKey.length() > 0))
                {
                    // The check uses hasItem, which is true only for keys that already exist in
                    // the current map.
                    if (bCurrent || AudioCacheService.this.cacheMap.hasItem(sKey))
                    {
                        // The status is set, the key is recorded as pending (an ArraySet keeps a
                        // single entry when downloadFile already added it) and listeners learn the
                        // destination path.
                        sFilename = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TO_PATH");

                        // update the item in the main cache map
                        AudioCacheService.this.cacheMap.setStatus(sKey,
                                CacheItem.CacheStatus.DOWNLOADING);

                        // download started
                        AudioCacheService.this.addPendingDownload(sKey);

                        // broadcast downloading
                        AudioCacheService.this.broadcastDownloading(sKey, sFilename);
                    }
                }
            }

            // downloaded
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.DOWNLOADED".equals(sAction))
            {
                // The key arrives in FROM_URI, as in the other downloader events.
                sKey = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI");
                if ((sKey != null) && (sKey.length() > 0))
                {
                    if (bCurrent || AudioCacheService.this.cacheMap.hasItem(sKey))
                    {
                        // Computed before removePendingDownload, because isPendingDownload is
                        // false once the key is removed.
                        boolean bDownloaded = false;

                        // The destination path is read here for the broadcast below.
                        sFilename = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TO_PATH");
                        // The cached flag is set before the status so that anything reacting to
                        // the DOWNLOADED status already sees the item as cached.
                        AudioCacheService.this.cacheMap.setCached(sKey, true);
                        AudioCacheService.this.cacheMap.setStatus(sKey,
                                CacheItem.CacheStatus.DOWNLOADED);

                        // Fires the caller's autoplay PendingIntent from the downloader extras.
                        if (intent.getBooleanExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY", false))
                        {
                            PendingIntent piAutoplay = intent.getParcelableExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY_INTENT");
                            if (piAutoplay != null)
                            {
                                try
                                {
                                    // CanceledException is ignored, as in the updater receiver.
                                    piAutoplay.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // download ended
                        if (bCurrent || AudioCacheService.this.isPendingDownload(sKey))
                            bDownloaded = true;

                        // Safe for keys that are not pending, since removing an absent element
                        // leaves the set unchanged.
                        removePendingDownload(AudioCacheService.this, sKey);

                        // Listeners are told even when this service no longer counted the
                        // download.
                        AudioCacheService.this.broadcastDownloaded(sKey, sFilename);

                        // finishDownload runs only when a count was held for this download, so
                        // activeDownloads is not lowered twice.
                        if (bDownloaded)
                            finishDownload(AudioCacheService.this);
                    }

                    // A download for another cache file is handed to AudioCacheUpdater, which
                    // works even when the key is missing from the current map; a null or empty
                    // cache name, key or path makes startUpdaterService do nothing.
                    if (!bCurrent)
                    {
                        // TO_PATH is read again here because the block above may not have run.
                        sFilename = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TO_PATH");
                        AudioCacheService.startUpdaterService(AudioCacheService.this,
                                sCacheFilename, sKey, sFilename, intent);
                    }
                }
            }

            // progress
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.PROGRESS".equals(sAction))
            {
                // Progress reaches only the shared notification; the map is not updated here.
                sKey = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI");
                if ((sKey != null) && (sKey.length() > 0))
                {
                    if (bCurrent || AudioCacheService.this.cacheMap.hasItem(sKey))
                    {
                        // Missing byte counts default to 0.
                        long lProgress = intent.getLongExtra(
                                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PROGRESS_BYTES", 0);
                        // With no TOTAL_BYTES the maximum is 0, and setProgress(0, 0, false) shows
                        // no progress bar.
                        long lProgressTotal = intent.getLongExtra(
                                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TOTAL_BYTES", 0);

                        // TO_PATH supplies the title shown in the notification.
                        sFilename = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TO_PATH");

                        // The title stays empty when no path came with the event.
                        String sTitle = "";
                        // baseName keeps only the last path segment, for example "/x/y/a.mp3"
                        // gives "a.mp3".
                        if (sFilename != null)
                            sTitle = baseName(sFilename);

                        // The builder is shared, so this content text and progress replace
                        // whatever the last event set.
                        Notification notification = getNotificationBuilder()
                                .setContentText(sTitle)
                                .setProgress((int) lProgressTotal, (int) lProgress, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification
                        // itself is updated rather than a second one added.
                        AudioCacheService.this.notificationManager
                                .notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // cancelled
            else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.CANCELLED".equals(sAction))
            {
                // The key arrives in FROM_URI.
                sKey = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI");
                if ((sKey != null) && (sKey.length() > 0))
                {
                    // Only cancels for the current cache or keys in the map are processed.
                    if (bCurrent || AudioCacheService.this.cacheMap.hasItem(sKey))
                    {
                        // update the item in the main cache map
                        AudioCacheService.this.cacheMap.setStatus(sKey,
                                CacheItem.CacheStatus.CANCELLED);

                        // download cancelled
                        if (bCurrent || AudioCacheService.this.isPendingDownload(sKey))
                        {
                            // The count is released only for downloads this service still tracks,
                            // or for the current cache.
                            removePendingDownload(AudioCacheService.this, sKey);

                            // May end the foreground and trigger a save when this was the last
                            // active download.
                            finishDownload(AudioCacheService.this);
                        }
                    }
                }
            }

            // error
            else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.ERROR".equals(sAction))
            {
                // The key arrives in FROM_URI.
                sKey = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI");

                // Empty or null keys are dropped.
                if ((sKey != null) && (sKey.length() > 0))
                {
                    // Errors for keys unknown to the current map, from another cache, are ignored
                    // entirely.
                    if (bCurrent || AudioCacheService.this.cacheMap.hasItem(sKey))
                    {
                        // update the item in the main cache map
                        AudioCacheService.this.cacheMap
                                .setStatus(sKey, CacheItem.CacheStatus.ERROR);

                        // Text describing the failure, when the downloader supplied one.
                        String sMessage = intent
                                .getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.ERROR_MESSAGE");
                        if ((sMessage != null) && (sMessage.length() > 0))
                        {
                            // broadcast the error message as the file extra
                            Intent intentError = new Intent();
                            // Here the message goes into the FILE extra, while broadcastErrorFor
                            // puts it in ERROR_MESSAGE and the key in FILE.
                            intentError.setAction(AudioCacheService.BROADCAST_ERROR);
                            // CATEGORY_DEFAULT matches the category used by every broadcast this
                            // class sends.
                            intentError.addCategory(Intent.CATEGORY_DEFAULT);
                            intentError.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILE",
                                    sMessage);
                            // Sent only inside this process through LocalBroadcastManager.
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(intentError);
                        }
                        else
                        {
                            // broadcast error
                            AudioCacheService.this.broadcastError();
                        }

                        // download failed
                        if (bCurrent || AudioCacheService.this.isPendingDownload(sKey))
                        {
                            // Same release as for a cancel: the pending entry is removed and the
                            // count lowered once.
                            removePendingDownload(AudioCacheService.this, sKey);

                            // May end the foreground and trigger a save.
                            finishDownload(AudioCacheService.this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Start action that onStartCommand accepts without doing anything, so it only brings the
     * service up.
     */
    public static final String
            INTENT_ACTION = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.action.START";

    /**
     * Process-wide map from cache file name to its AudioCacheMap; it stays null until
     * registerCache first runs and then holds a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * These actions are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process see them.
     */
    public static final String
            BROADCAST_DELETED = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.broadcast.DELETED";

    public static final String
            BROADCAST_ERROR = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.broadcast.ERROR";

    public static final String
            BROADCAST_LOADED = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.broadcast.LOADED";

    public static final String
            BROADCAST_SAVED = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.broadcast.SAVED";

    public static final String
            BROADCAST_STATUS_CHANGE = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.broadcast.STATUS_CHANGE";

    public static final String
            BROADCAST_DOWNLOADED = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.broadcast.DOWNLOADED";

    public static final String
            BROADCAST_DOWNLOADING =
            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.broadcast.DOWNLOADING";

    public static final String
            BROADCAST_CANCELLED =
            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.broadcast.CANCELLED";

    public static final String
            BROADCAST_ALREADY_IN_CACHE =
            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Records in the private "AudioCacheService" preferences that the cache file sName was not
     * found, under the key "notfound_" plus the name; apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String sName)
    {
        // A null or empty name writes nothing.
        if ((sName != null) && (sName.length() > 0))
        {
            // MODE_PRIVATE keeps the preferences file readable only by this app.
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            // Both getSharedPreferences and edit are checked for null before use.
            if (preferences != null)
            {
                // Each call opens its own editor.
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // The key prefix must match the one read in isNotFound.
                    editor.putBoolean("notfound_" + sName, true);
                    // apply() writes in the background and does not report failure.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheUpdater to mark key as downloaded to toPath inside the cache file filename;
     * all three must be non-empty or nothing starts.
     */
    private static void startUpdaterService(AudioCacheService service, String filename,
                                            String key, String toPath, Intent intent)
    {
        // All three strings must be non-null and non-empty.
        if ((filename != null) && (!filename.isEmpty()) && (key != null) &&
                (!key.isEmpty()) && (toPath != null) && (!toPath.isEmpty()))
        {
            // The action and component together route the intent to AudioCacheUpdater.
            Intent intentUpdate = new Intent(
                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    service.getApplicationContext(), AudioCacheUpdater.class);

            // The downloader's extras, including any autoplay request, are copied first, so the
            // three puts below override any same-named extras.
            if (intent != null)
                intentUpdate.putExtras(intent.getExtras());

            // Overrides AUDIO_CACHE_FILENAME with the name the updater must work on.
            intentUpdate
                    .putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUDIO_CACHE_FILENAME", filename);
            // The updater reports back in KEY, which AudioCacheUpdaterReceiver reads.
            intentUpdate.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.KEY", key);
            // PATH is where the file was written.
            intentUpdate.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PATH", toPath);

            // On API 26 and later a service started this way must call startForeground soon after
            // starting.
            ContextCompat
                    .startForegroundService(service, intentUpdate);
        }
    }

    /**
     * Undoes one startDownloadForeground. Negative counts are clamped to 0, and at zero the map is
     * saved when it has unsaved changes and the foreground notification is removed; with two
     * downloads, the first finish leaves 1 and does nothing else, and the second reaches 0 and
     * saves.
     */
    private static void finishDownload(AudioCacheService service)
    {
        // Decremented first, so a call with no download counted goes to -1 and is then clamped.
        --service.activeDownloads;
        // Zero or below means no download is left.
        if (service.activeDownloads <= 0)
        {
            // Reset to 0 so the next startDownloadForeground starts from 1.
            service.activeDownloads = 0;
            // Saves before leaving the foreground.
            service.saveCacheIfChanged();
            // The true argument also removes the download notification.
            service.stopForeground(true);
        }
    }

    /**
     * Reads the flag written by markNotFound; sName must not be null because its length is read
     * directly.
     */
    static boolean isNotFound(Context context, String sName)
    {
        // Stays false for an empty name or when no flag was written.
        boolean bRet = false;

        // An empty name skips the lookup.
        if (sName.length() > 0)
        {
            // Same private preferences file as markNotFound.
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                // Missing keys read as false.
                bRet = preferences.getBoolean("notfound_" + sName, false);
            }
        }

        // Returns the stored flag, or false.
        return bRet;
    }

    /**
     * Folds the registered map of an old cache file sName into the current cache. The old map
     * takes over this service's listeners and the entries of the current map, becomes the current
     * map and is registered under currentFilename; the old file is then deleted in the background,
     * flagged as not found and unregistered. Returns true only when a map was registered under
     * sName.
     */
    static boolean mergeCache(AudioCacheService service, String sName)
    {
        // Stays false for empty names, the current name, or an unregistered name.
        boolean bRet = false;

        // A null or empty name is ignored.
        if ((sName != null) && (sName.length() > 0))
        {
            // do not merge the current cache
            if (!sName.equals(service.currentFilename))
            {
                // see if this map was registered
                AudioCacheMap map = AudioCacheService.getCache(sName);
                // With no registered map, nothing is deleted or flagged.
                if (map != null)
                {
                    // yes, save a reference to it
                    if (map != null)
                    {
                        // set all listeners to this service
                        map.deleteListener = service.mapDeleteListener;
                        // The old map now notifies this service, so its status changes update
                        // lastActivityTime and are broadcast.
                        map.statusListener = service.statusListener;

                        // merge the maps
                        if ((map != service.cacheMap) && (service.cacheMap != null))
                            map.merge(service.cacheMap);

                        // maintain a reference
                        service.cacheMap = map;
                        // Registered under the current name so getCache(currentFilename) returns
                        // the merged map; registerCache ignores an empty currentFilename.
                        registerCache(service.currentFilename, service.cacheMap);
                    }

                    // delete the common cache file
                    File file = service.getFileStreamPath(sName);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    String sPath = file.getAbsolutePath();
                    // An absent file skips the delete task but still gets flagged below.
                    if (file.exists())
                    {
                        // The delete runs in the background and its result is ignored.
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteResultCallback()
                                {
                                    @Override
                                    public void onDeleteResult(boolean bFilesDeleted)
                                    {
                                    }
                                });

                        // Deletion result arrives later through the empty callback.
                        task.execute(sPath);
                    }

                    // Flags the name so isNotFound reports it.
                    markNotFound(service, sName);
                    // The old registry entry is dropped; the merged map is now reachable under
                    // currentFilename.
                    AudioCacheService.removeCache(sName);

                    // True means the current map changed.
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * A null map removes the entry for sName; null or empty names are ignored, and the registry is
     * created on first use.
     */
    public static void registerCache(String sName, AudioCacheMap map)
    {
        // Null or empty names change nothing.
        if ((sName != null) && (sName.length() > 0))
        {
            // Created lazily on the first registration.
            if (AudioCacheService.cacheRegistry == null)
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();

            if (AudioCacheService.cacheRegistry != null)
            {
                // A null map removes the entry, since a ConcurrentHashMap cannot hold null values.
                if (map != null)
                    AudioCacheService.cacheRegistry.put(sName, map);
                else
                    AudioCacheService.cacheRegistry.remove(sName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCache(String sName)
    {
        // Stays null unless a registered map is found.
        AudioCacheMap map = null;

        // Null or empty names return null.
        if ((sName != null) && (sName.length() > 0))
        {
            // No registry yet means no map.
            if (AudioCacheService.cacheRegistry != null)
                map = AudioCacheService.cacheRegistry.get(sName);
        }

        // Returns the registered map or null.
        return map;
    }

    /**
     * Drops the registry entry for sName; nothing happens if the registry was never created.
     */
    private static void removeCache(String sName)
    {
        // Null or empty names are ignored.
        if ((sName != null) && (sName.length() > 0))
        {
            // No registry means nothing to remove.
            if (AudioCacheService.cacheRegistry != null)
                AudioCacheService.cacheRegistry.remove(sName);
        }
    }

    /**
     * Both times start at 0, so a fresh service reports no changes; activity at 2000 after a save
     * at 1500 reports true.
     */
    private boolean hasUnsavedChanges()
    { return lastActivityTime > lastSaveTime; }

    /**
     * Prefers the last '/', and looks for '\' only when the name has no '/'; "a\b/c" gives "c",
     * "a\b" gives "b", and null gives "".
     */
    private static String baseName(String sFile)
    {
        // Null is treated as an empty string.
        String sName = (sFile != null) ? sFile : "";

        // Forward slash is searched first.
        int iSlash = sName.lastIndexOf('/');
        // Backslash is used only when no forward slash exists.
        if (iSlash < 0)
            iSlash = sName.lastIndexOf('\\');

        // A name without any separator is returned whole.
        if (iSlash >= 0)
            sName = sName.substring(iSlash + 1);

        // Returns the last path segment.
        return sName;
    }

    /**
     * The set is dropped when it becomes empty, and addPendingDownload creates it again on demand.
     */
    private static void removePendingDownload(AudioCacheService service, String sKey)
    {
        // Null means no pending downloads.
        if (service.pendingDownloads != null)
        {
            // Removing an absent key is harmless.
            service.pendingDownloads.remove(sKey);
            // Set to null so isPendingDownload fails fast.
            if (service.pendingDownloads.isEmpty())
                service.pendingDownloads = null;
        }
    }

    // Build notification
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused; callers set content text and progress on this same instance
        // before each build. It posts on the "audio_cache" channel that onCreate creates on API 26
        // and later.
        if (notificationBuilder == null)
        {
            // Ongoing and alert-once, so repeated progress updates do not sound again.
            notificationBuilder =
                    new NotificationCompat.Builder(
                            this.getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(
                                    R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(
                                    android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true).setOngoing(true)
                            .setShowWhen(false);
        }

        // Returns the shared builder.
        return notificationBuilder;
    }

    /**
     * Each call must be matched by exactly one finishDownload; the count rises before
     * startForeground, and calling startForeground again with the same id only replaces the
     * notification.
     */
    private void startDownloadForeground(Notification notification)
    {
        // The count is what finishDownload lowers.
        ++activeDownloads;

        // Same id as the progress notifications.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity argument given to each AudioCacheMap this service creates.
     */
    static int defaultMapSize()
    { return 1024; }

    /**
     * Keys whose downloads this service started and has not yet finished; null when there are
     * none.
     */
    private Set<String> pendingDownloads;

    /**
     * Created by getNotificationBuilder on first use.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate; every broadcast below goes through it, so none may be sent before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Obtained in onCreate and used for the channel and progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Turns a delete result from the map into a DELETED broadcast, or an ERROR broadcast with a
     * localized message naming the file.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String sKey, String sFilename, boolean bFilesDeleted)
        {
            // True means the map's file was removed.
            if (bFilesDeleted)
                AudioCacheService.this.broadcastDeleted(sKey, sFilename);
            else
                AudioCacheService.this.broadcastErrorFor(sKey, getString(R.string.unable_to_delete_file, sFilename));
        }
    };

    /**
     * Map in use before any selectCache; selectCache and mergeCache may replace it, and onDestroy
     * sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultMapSize(), mapDeleteListener);

    /**
     * Each status change moves lastActivityTime forward, so a later save-if-changed writes the
     * map, then broadcasts the status name with the key in FILE and forwards the change to
     * listener when one is set.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener()
    {
        @Override
        public void onStatusChanged(String sKey, CacheItem.CacheStatus status)
        {
            // save the fact there is a least 1 item active
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

            // broadcast change
            Intent intent = new Intent();
            // Receivers read STATUS as the enum name.
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            // Matches the category used by every broadcast this class sends.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // name() yields the enum constant's name.
            intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.STATUS", status.name());
            // The key goes in FILE.
            intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILE", sKey);
            // Only in-process receivers see it.
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            // listener is called after the broadcast is sent.
            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(sKey, status);
        }
    };

    /**
     * Time of the last change to the map, in milliseconds; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastActivityTime;
    /**
     * Set only when a save this service started reports SAVED.
     */
    private long lastSaveTime;
    /**
     * Name of the load in flight, or "" when none; set by loadCache and cleared when the loader
     * reports back.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or "" when none; set by startSaving and cleared by the saver
     * receiver.
     */
    private String savingFilename;
    /**
     * Name under which the current map is registered and saved; "" until selectCache runs.
     */
    String currentFilename = "";

    /**
     * Each receiver is registered once in onCreate and unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives the same status changes as the STATUS_CHANGE broadcast.
     */
    private StatusListener listener;

    /**
     * A load that was requested while the same name was being saved; it is issued once that save
     * ends in any way.
     */
    private String queuedLoadFilename = "";

    /**
     * Number of downloads holding the foreground notification.
     */
    private int activeDownloads;

    /**
     * Starts a save whether or not anything changed, unless the same name is already being saved.
     */
    final void saveCache(String filename)
    {
        // Null or empty names are ignored.
        if ((filename != null) && (filename.length() > 0))
        {
            // do not save if already saving
            if (filename.equals(this.savingFilename))
                return;

            // save right away
            startSaving(filename, this.cacheMap);
        }
    }

    /**
     * Pinning sets the map's cached flag for the key.
     */
    public final void setItemPinned(String sKey, boolean pinned)
    {
        // Ignored after onDestroy, when cacheMap is null.
        if (this.cacheMap != null)
            this.cacheMap.setCached(sKey, pinned);
    }

    /**
     * Passes the status to the map.
     */
    public final void setItemStatus(String sKey, CacheItem.CacheStatus status)
    {
        // Status changes reach statusListener through the map.
        if (this.cacheMap != null)
            this.cacheMap.setStatus(sKey, status);
    }

    /**
     * Sets progress and status in a single map call.
     */
    public final void setItemStatusWithProgress(String sKey, int progressCurrent,
                                                CacheItem.CacheStatus status)
    {
        // Ignored when cacheMap is null.
        if (this.cacheMap != null)
            this.cacheMap.setProgressAndStatus(sKey, progressCurrent, status);
    }

    /**
     * Sets only the progress value.
     */
    public final void setItemProgress(String sKey, int progressCurrent)
    {
        // Ignored when cacheMap is null.
        if (this.cacheMap != null)
            this.cacheMap.setProgress(sKey, progressCurrent);
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getItemName(String sKey)
    {
        // Default when cacheMap is null.
        String sName = "";

        // Otherwise the map supplies the name.
        if (this.cacheMap != null)
            sName = this.cacheMap.getName(sKey);

        // Returns the map's name or "".
        return sName;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String sKey)
    {
        // Assigned on both branches below.
        CacheItem item;
        // Null map means onDestroy ran.
        if (this.cacheMap != null)
            item = this.cacheMap.getItem(sKey);
        else
            item = CacheItem.empty();

        // Returns the map's item or an empty one.
        return item;
    }

    /**
     * False when there is no map.
     */
    public final boolean hasItemEntry(String sKey)
    {
        // Default when cacheMap is null.
        boolean bRet = false;
        // Otherwise the map decides.
        if (this.cacheMap != null)
            bRet = this.cacheMap.hasItem(sKey);

        // Returns the map's answer or false.
        return bRet;
    }

    /**
     * Reports the map's cached flag, not whether the file exists on disk.
     */
    public final boolean isFileCached(String sKey)
    {
        // Default when cacheMap is null.
        boolean bRet = false;
        // Reads only the flag.
        if (this.cacheMap != null)
            bRet = this.cacheMap.isCached(sKey);

        // Returns the flag or false.
        return bRet;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getFilePath(String sKey)
    {
        // Default when cacheMap is null.
        String sPath = "";

        // Otherwise the map supplies the path.
        if (this.cacheMap != null)
            sPath = this.cacheMap.getFilePath(sKey);

        // Returns the stored path or "".
        return sPath;
    }

    /**
     * Returns true once a cached item is found while NetworkChecker reports the network available;
     * the deletion itself finishes later and is announced by a DELETED or ERROR broadcast, or,
     * when the file is already gone, only by a status change.
     */
    public final boolean deleteCachedFile(String sKey)
    {
        // Stays false for a missing map, empty key, no network or an uncached item.
        boolean bRet = false;

        // A null or empty key is rejected before any lookup.
        if ((this.cacheMap != null) && (sKey != null) && (sKey.length() > 0))
        {
            // Deletion proceeds only while the network is reported available.
            if (NetworkChecker.isAvailable())
            {
                // see if file exists
                if (this.cacheMap.isCached(sKey))
                {
                    // Final so the callback below can use it.
                    final String path = this.cacheMap.getFilePath(sKey);
                    // An empty path still returns true but deletes nothing.
                    if ((path != null) && (path.length() > 0))
                    {
                        // The path comes from the map entry for the key.
                        File file = new File(path);
                        // If the file is already gone, the map is corrected at once without a
                        // broadcast.
                        if (file.exists())
                        {
                            // The delete runs in the background, and the map is updated only when
                            // the callback reports success.
                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.DeleteResultCallback()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean bFilesDeleted)
                                        {
                                            // Success resets the entry to READY and not cached
                                            // before announcing the deletion.
                                            if (bFilesDeleted)
                                            {
                                                AudioCacheService.this.cacheMap.setCached(sKey,
                                                        false);
                                                AudioCacheService.this.cacheMap.setStatus(sKey,
                                                        CacheItem.CacheStatus.READY);
                                                // broadcast deleted
                                                AudioCacheService.this.broadcastDeleted(
                                                        sKey, path);
                                            }
                                            else
                                            {
                                                // broadcast unable to delete file
                                                AudioCacheService.this.broadcastErrorFor(
                                                        sKey,
                                                        AudioCacheService.this.getString(
                                                                R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            // Runs the delete in the background.
                            task.execute(path);
                        }
                        else
                        {
                            // Missing file: the entry is marked as not cached.
                            this.cacheMap.setCached(sKey, false);
                            // READY leaves the item free to be downloaded again.
                            this.cacheMap.setStatus(sKey, CacheItem.CacheStatus.READY);
                        }
                    }

                    // True means a delete was started or the map was corrected.
                    bRet = true;
                }
            }
        }

        // Returns the flag.
        return bRet;
    }

    /**
     * Download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String filename)
    { return downloadFile(filename, false, false, null); }

    /**
     * A key already pending returns true before anything is counted. Otherwise the foreground
     * count is taken first; a cached file that still exists, or any path that starts nothing,
     * gives the count back at once, and a started download keeps it until FileDownloaderReceiver
     * or AudioCacheUpdaterReceiver calls finishDownload.
     */
    public final boolean downloadFile(String fromFilename, boolean overwrite,
                                      boolean bAutoplay, PendingIntent piAutoplay)
    {
        // A repeated request for a pending key returns true without taking a second count.
        boolean bRet = false;

        // see if download is already pending
        if (isPendingDownload(fromFilename))
            return true;

        // start a foreground notification, progress and status are shown in it
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Counted before the checks below, which is why every path that starts nothing must call
        // finishDownload.
        startDownloadForeground(notification);

        if ((this.cacheMap != null) && (fromFilename != null) &&
                (fromFilename.length() > 0))
        {
            // see if file already exists
            if (!overwrite && this.cacheMap.isCached(fromFilename))
            {
                // already stored immediately return
                String sToPath = this.cacheMap.getFilePath(fromFilename);

                // The cached flag alone is not trusted; the file must also exist.
                File file = new File(sToPath);
                // If the file is missing despite the flag, the method falls through and downloads
                // it again.
                if (file.exists())
                {
                    // Status goes back to READY for an item that is already present.
                    this.cacheMap.setStatus(fromFilename, CacheItem.CacheStatus.READY);
                    // signal that file is already in cache
                    broadcastAlreadyInCache(fromFilename, sToPath);
                    // Releases the count taken above.
                    finishDownload(this);

                    // True means the file is usable now.
                    return true;
                }
            }

            // Without network nothing starts, and bRet stays false.
            if (NetworkChecker.isAvailable())
            {
                // broadcast queued
                this.cacheMap.setStatus(fromFilename, CacheItem.CacheStatus.QUEUED);

                // create file directory
                String sDir = this.cacheMap.getDirectory();
                // The map's directory is created if needed; the result of mkdirs is not checked.
                File fileDir = new File(sDir);
                // An existing directory is left as it is.
                fileDir.mkdirs();

                // get our filename
                String sToPath = this.cacheMap.buildFilePath(fromFilename);
                // The path is stored before the request starts, so the map already knows where the
                // file will be.
                this.cacheMap.setFilePath(fromFilename, sToPath);

                // FileDownloader does the actual transfer.
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI", fromFilename);
                // Reads the path back from the map.
                intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TO_PATH", this.cacheMap.getFilePath(fromFilename));
                // Asks for audio content.
                intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.ACCEPT_HEADER",
                        "audio/*");
                // The downloader echoes AUTOPLAY in its DOWNLOADED broadcast.
                intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY", bAutoplay);
                // Echoed back in the downloader's broadcasts and compared with currentFilename to
                // set bCurrent.
                intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUDIO_CACHE_FILENAME",
                        this.currentFilename);
                // Time of the request in milliseconds.
                intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TIMESTAMP", System.currentTimeMillis());

                // Autoplay intent attached only when supplied.
                if (piAutoplay != null)
                    intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY_INTENT", piAutoplay);

                // do not replace anything already in the directory
                intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.OVERWRITE", false);

                // do not download HTML
                ArrayList<String> unacceptables = new ArrayList<String>();
                // An HTML response is rejected, so an error page is not saved as audio.
                unacceptables.add("text/html");

                // Sent as a list of MIME types.
                intent.putStringArrayListExtra(
                        "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptables);

                // A plain startService is used here, while this service itself is in the
                // foreground.
                startService(intent);
                // True means the download was started.
                bRet = true;
                // Recorded as pending right after the start, so a repeated request returns early.
                addPendingDownload(fromFilename);
            }
        }

        // Nothing was started, so the foreground count is given back.
        if (!bRet)
            finishDownload(this);

        // True when a download started or the file was already present.
        return bRet;
    }

    /**
     * Creates the set when it was dropped after its last removal.
     */
    private void addPendingDownload(String sKey)
    {
        // Null after the last removal.
        if (pendingDownloads == null)
            pendingDownloads =
                    new ArraySet<String>();

        // ArraySet keeps one entry per key.
        pendingDownloads.add(sKey);
    }

    /**
     * Null-safe: false for a null key or when no set exists.
     */
    final boolean isPendingDownload(String sKey)
    {
        return (pendingDownloads != null) && (sKey != null) &&
                pendingDownloads.contains(sKey);
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory()
    {
        // Default when cacheMap is null.
        String sDir = "";

        // Otherwise the map supplies its directory.
        if (cacheMap != null)
            sDir = cacheMap.getDirectory();

        // Returns the directory or "".
        return sDir;
    }

    /**
     * Announces a started download with its key and destination path.
     */
    final void broadcastDownloading(String from, String to)
    {
        // broadcast
        Intent intent = new Intent();
        // Action string defined in the constants above.
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        // Matches the category used by every broadcast this class sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI holds the key.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI", from);
        // TO_PATH holds the destination.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TO_PATH", to);

        // Delivered only inside this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download; to may be null when the event carried no path.
     */
    final void broadcastDownloaded(String from, String to)
    {
        // broadcast
        Intent intent = new Intent();
        // Action string defined in the constants above.
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        // Matches the category used by every broadcast this class sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI holds the key.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI", from);
        // TO_PATH holds the path.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TO_PATH", to);

        // Delivered only inside this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of any download broadcast when downloadFile finds the file already present.
     */
    private void broadcastAlreadyInCache(String from, String to)
    {
        // broadcast
        Intent intent = new Intent();
        // Action string defined in the constants above.
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        // Matches the category used by every broadcast this class sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI holds the key.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI", from);
        // TO_PATH holds the existing path.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TO_PATH", to);

        // Delivered only inside this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and saves alike, so the name is a cache file name, not an item key.
     */
    final void broadcastCancelled(String name)
    {
        // broadcast
        Intent intent = new Intent();
        // Action string defined in the constants above.
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        // Matches the category used by every broadcast this class sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME holds the cache file name.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME", name);

        // Delivered only inside this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * to is the path of the deleted file.
     */
    final void broadcastDeleted(String from, String to)
    {
        // broadcast
        Intent intent = new Intent();
        // Action string defined in the constants above.
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        // Matches the category used by every broadcast this class sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI holds the key.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI", from);
        // TO_PATH holds the deleted path.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TO_PATH", to);

        // Delivered only inside this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with an empty FILE extra, meaning no particular item.
     */
    final void broadcastError()
    {
        // broadcast
        Intent intent = new Intent();
        // Action string defined in the constants above.
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        // Matches the category used by every broadcast this class sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Empty FILE marks a general error.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILE", "");

        // Delivered only inside this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one key, with a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String sKey, String sMessage)
    {
        // broadcast
        Intent intent = new Intent();
        // Action string defined in the constants above.
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        // Matches the category used by every broadcast this class sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // ERROR_MESSAGE holds the readable text.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.ERROR_MESSAGE", sMessage);
        // FILE holds the key.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILE", sKey);

        // Delivered only inside this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save that matched savingFilename.
     */
    final void broadcastSaved(String filename)
    {
        // broadcast
        Intent intent = new Intent();
        // Action string defined in the constants above.
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        // Matches the category used by every broadcast this class sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME holds the cache file name.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME", filename);

        // Delivered only inside this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load was selected or merged.
     */
    final void broadcastLoaded(String filename)
    {
        // broadcast
        Intent intent = new Intent();
        // Action string defined in the constants above.
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        // Matches the category used by every broadcast this class sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME holds the cache file name.
        intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME", filename);

        // Delivered only inside this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under sName current. An unknown name gets a fresh empty map,
     * registered at once so the following LOADED finds it, and a load is started; the previous map
     * is not merged in that case. A known map gets this service's listeners and, when bMerge is
     * set, takes in the entries of the previous map.
     */
    final void selectCache(String sName, boolean bMerge)
    {
        // Looked up in the static registry by name.
        AudioCacheMap map;

        // see if this is a known audio cache
        map = AudioCacheService.getCache(sName);
        if (map == null)
        {
            // no, create a new cache
            this.cacheMap = new AudioCacheMap(defaultMapSize(),
                    this.mapDeleteListener);

            // The new map must report status changes before loading fills it.
            this.cacheMap.statusListener = this.statusListener;
            // Registered before the load starts, so the loaded data and any later getCache(sName)
            // use this same map.
            AudioCacheService.registerCache(sName, this.cacheMap);

            // reload the cache automatically
            loadCache(sName);
        }
        else
        {
            // yes, save a reference to it
            map.deleteListener = AudioCacheService.this.mapDeleteListener;
            // Listeners are reset even on a known map, which may still point at another service
            // instance.
            map.statusListener = this.statusListener;

            // merge the maps
            if (bMerge && (this.cacheMap != null) &&
                    (map != this.cacheMap))
                map.merge(this.cacheMap);

            // maintain a reference
            this.cacheMap = map;
        }

        // Set last; until here bCurrent checks and saves still use the previous name.
        this.currentFilename = sName;
    }

    /**
     * Used by finishDownload and onDestroy, so a save starts only after activity that came after
     * the last successful save.
     */
    private void saveCacheIfChanged()
    {
        // Compares lastActivityTime with lastSaveTime.
        if (hasUnsavedChanges())
        {
            // save now
            startSaving(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for sName unless that name is already being saved; a null or empty
     * name or a null map is ignored.
     */
    private void startSaving(String sName, AudioCacheMap map)
    {
        // All three conditions must hold.
        if ((sName != null) && (sName.length() > 0) && (map != null))
        {
            // do not save if already saving this filename
            if (sName.equals(this.savingFilename))
                return;

            // AudioCacheSaver does the writing.
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the name, so the map is first registered under it,
            // where getCache can return it.
            registerCache(sName, map);
            // FILENAME is the only extra sent.
            intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME", sName);

            // Set before starting so a second request for the same name returns early; the saver
            // receiver matches results against it.
            this.savingFilename = sName;
            // On API 26 and later the saver must call startForeground soon after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignored for null or empty names and while the same name is already loading, and deferred in
     * queuedLoadFilename while that name is being saved. Clears queuedLoadFilename when it names
     * the same file, since that deferred load is now issued.
     */
    final void loadCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            // do not load if already loading this filename
            if (filename.equals(this.loadingFilename))
                return;

            // wait for a save of this filename to end
            if (filename.equals(this.savingFilename))
            {
                this.queuedLoadFilename = filename;
                return;
            }

            // AudioCacheLoader reads the file in its own service.
            Intent intent = new Intent(this, AudioCacheLoader.class);

            // FILENAME names the cache file to read.
            intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME", filename);

            // Set before starting, because the loader receiver matches results against it and
            // later requests for the same name return early.
            this.loadingFilename = filename;
            // Started as a plain service.
            startService(intent);

            // no further need for this
            if (filename.equals(AudioCacheService.this.queuedLoadFilename))
                AudioCacheService.this.queuedLoadFilename =
                        "";
        }
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns the binder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Runs once per instance. It obtains the broadcast and notification managers, creates the
     * "audio_cache" channel on API 26 and later, makes sure a map exists with the status listener
     * attached, and registers each of the four receivers once.
     */
    @Override
    public void onCreate()
    {
        // Superclass setup runs first.
        super.onCreate();

        // Obtained before any receiver is registered or any broadcast sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Needed for the channel below and for progress updates.
        notificationManager =
                (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // notification channel to be used for this service
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // disable display on the lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // No launcher badge.
            channel.setShowBadge(false);
            // No notification light.
            channel.enableLights(false);
            // No vibration either, matching the low importance.
            channel.enableVibration(false);

            // Creating a channel that already exists does not add a second one.
            notificationManager.createNotificationChannel(channel);
        }

        // check if cache is already associated with a service
        if ((this.cacheMap == null) ||
                (this.cacheMap == AudioCacheMap.EMPTY))
            this.cacheMap = new AudioCacheMap(defaultMapSize(),
                    this.mapDeleteListener);

        // Attached whether the map is new or existing, so every status change reaches this
        // service.
        this.cacheMap.statusListener = this.statusListener;

        // Guarded so a receiver is registered at most once.
        if (this.downloaderReceiver == null)
        {
            // Listens for the FileDownloader actions; all five carry CATEGORY_DEFAULT.
            IntentFilter intentFilter =
                    new IntentFilter("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.DOWNLOADED");

            // Adds the DOWNLOADING action.
            intentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.DOWNLOADING");
            // Adds the PROGRESS action.
            intentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.PROGRESS");
            // Adds the CANCELLED action.
            intentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.CANCELLED");
            // Adds the ERROR action.
            intentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.broadcast.ERROR");
            // Only broadcasts with CATEGORY_DEFAULT match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Created once per service instance.
            this.downloaderReceiver = new FileDownloaderReceiver();
            // Registered with the local manager.
            if (this.downloaderReceiver != null)
                localBroadcastManager.registerReceiver(
                        this.downloaderReceiver, intentFilter);
        }

        // Guarded so the saver receiver is registered at most once.
        if (this.saverReceiver == null)
        {
            // Listens for the AudioCacheSaver actions.
            IntentFilter saverIntentFilter = new IntentFilter("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.SAVED");

            // Adds the CANCELLED action.
            saverIntentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.CANCELLED");
            // Adds the ERROR action.
            saverIntentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.ERROR");
            // Only broadcasts with CATEGORY_DEFAULT match.
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Created once per service instance.
            this.saverReceiver = new AudioCacheSaverReceiver();
            // Registered below.
            if (this.saverReceiver != null)
            {
                // Uses the local manager.
                localBroadcastManager.registerReceiver(this.saverReceiver,
                        saverIntentFilter);
                // Starts with no save in flight, so the first save is not skipped.
                this.savingFilename = "";
            }
        }

        // Guarded so the loader receiver is registered at most once.
        if (this.loaderReceiver == null)
        {
            // Listens for the AudioCacheLoader actions.
            IntentFilter loaderIntentFilter =
                    new IntentFilter("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheLoader.broadcast.LOADED");
            // Adds the FILE_NOT_FOUND action.
            loaderIntentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            // Adds the CANCELLED action.
            loaderIntentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheLoader.broadcast.CANCELLED");
            // Adds the ERROR action.
            loaderIntentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheLoader.broadcast.ERROR");
            // Only broadcasts with CATEGORY_DEFAULT match.
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Created once per service instance.
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            // Registered below.
            if (this.loaderReceiver != null)
            {
                // Uses the local manager.
                localBroadcastManager.registerReceiver(this.loaderReceiver,
                        loaderIntentFilter);
                // Starts with no load in flight, so the first load is not skipped.
                this.loadingFilename = "";
            }
        }

        // Guarded so the updater receiver is registered at most once.
        if (this.updaterReceiver == null)
        {
            // Listens for the AudioCacheUpdater actions.
            IntentFilter updaterIntentFilter =
                    new IntentFilter("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheUpdater.broadcast.SAVED");
            // Adds the CANCELLED action.
            updaterIntentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheUpdater.broadcast.CANCELLED");
            // Adds the ERROR action.
            updaterIntentFilter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheUpdater.broadcast.ERROR");
            // Only broadcasts with CATEGORY_DEFAULT match.
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Created once per service instance.
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            // Registered below.
            if (this.updaterReceiver != null)
            {
                // Uses the local manager.
                localBroadcastManager.registerReceiver(this.updaterReceiver,
                        updaterIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results arriving later are not handled. The map is then
     * saved if it changed, while cacheMap is still set, because startSaving needs it; only after
     * that are the listeners detached and the map dropped.
     */
    @Override
    public void onDestroy()
    {
        // Each unregister is guarded so it runs only for a registered receiver.
        if (this.downloaderReceiver != null)
        {
            // Unregistered from the local manager.
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            // Nulled so onCreate would register it again.
            this.downloaderReceiver = null;
        }

        // Saver results stop being handled from here on.
        if (this.saverReceiver != null)
        {
            // Unregistered from the local manager.
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            // Nulled so onCreate would register it again.
            this.saverReceiver = null;
            // Cleared so the save below is not skipped as a duplicate.
            this.savingFilename = "";
        }

        // Loader results stop being handled from here on.
        if (this.loaderReceiver != null)
        {
            // Unregistered from the local manager.
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            // Nulled so onCreate would register it again.
            this.loaderReceiver = null;
            // No load is tracked after this.
            this.loadingFilename = "";
        }

        // Updater results stop being handled from here on.
        if (this.updaterReceiver != null)
        {
            // Unregistered from the local manager.
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            // Nulled so onCreate would register it again.
            this.updaterReceiver = null;
        }

        // Starts AudioCacheSaver for currentFilename when activity is newer than the last save;
        // that result arrives after the saver receiver is gone.
        saveCacheIfChanged();

        // The map stays in the static registry, so its listeners are detached to stop it calling
        // into this destroyed service.
        if (this.cacheMap != null)
        {
            // Status changes no longer reach this service.
            this.cacheMap.statusListener = null;
            // Delete results no longer reach this service.
            this.cacheMap.deleteListener = null;
        }

        // Accessors now return their defaults.
        this.cacheMap = null;

        // Superclass cleanup runs last.
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Only the superclass handling runs.
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. For SAVE_CACHE and LOAD_CACHE a missing or empty FILENAME
     * falls back to currentFilename; DOWNLOAD and DELETE read the item key from FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action chooses the branch.
        String action = intent.getAction();
        String sName;

        // The start action only brings the service up.
        if (action.equals(AudioCacheService.INTENT_ACTION))
        {
            // nothing to do
        }
        else if (action.equals("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.action.SAVE_CACHE"))
        {
            // FILENAME names the cache file to save.
            sName = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
            // With no name given, the current cache is saved.
            if (((sName == null) || (sName.length() == 0)) &&
                    (this.currentFilename != null) &&
                    (this.currentFilename.length() > 0))
                sName = this.currentFilename;

            // Without ONLY_IF_CHANGED the save always starts; with it, a save starts only when,
            // say, lastActivityTime 2000 is after lastSaveTime 1500.
            if (!intent.getBooleanExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges())
                saveCache(sName);
        }
        else if (action.equals("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.action.LOAD_CACHE"))
        {
            // FILENAME names the cache file to load.
            sName = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");
            // With no name given, the current cache is reloaded.
            if (((sName == null) || (sName.length() == 0)) &&
                    (this.currentFilename != null) &&
                    (this.currentFilename.length() > 0))
                sName = this.currentFilename;

            // May be deferred if the same name is being saved.
            loadCache(sName);
        }
        else if (action.equals("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.action.DOWNLOAD"))
        {
            // Extras map directly onto downloadFile's arguments; OVERWRITE and AUTOPLAY default to
            // false.
            downloadFile(
                    intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI"),
                    intent.getBooleanExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.OVERWRITE", false),
                    intent.getBooleanExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.action.DELETE"))
        {
            // The deletion result is sent later as a broadcast, and the return value is not used
            // here.
            deleteCachedFile(intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI"));
        }

        return START_NOT_STICKY; // if the service is killed by the OS it will NOT be
        // restarted automatically
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Only the superclass handling runs.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    { return true; }
}
