/*
 * Saves a cached audio file on the service's worker thread and reports the result to the rest of
 * the app through local broadcasts. onStartCommand first puts the service in the foreground on
 * Android O and later. It then either handles a cancel action at once or passes the intent on to
 * be queued for onHandleIntent. onHandleIntent looks up the cache for the requested filename,
 * saves it with a cancellable task, and broadcasts CANCELLED, SAVED or ERROR, carrying the
 * request's extras. The foreground flag and cacheTask are shared between the main-thread callbacks
 * and the worker, which lets a cancel request or onDestroy stop a running save.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    private static String channelId = "audio_cache";
    /**
     * One notification id serves every request, so each new save replaces the previous saving
     * notification instead of adding another.
     */
    private static int saveNotificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * Records whether startForeground was called, so stopForeground is only called when needed.
     */
    private boolean foreground;

    /**
     * The save currently running, kept so a cancel intent or onDestroy can stop it; null before
     * the first save and after destroy.
     */
    private Cancellable cacheTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and only there does the service go
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops a save that is still running when the service is torn down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME");

        boolean error = false;
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // A missing cache or a null or empty filename skips the save and leads to the ERROR
        // broadcast below.
        if (cache != null && filename != null && filename.length() > 0) {
            // The local copy lets the worker check its own task even if onDestroy clears the field
            // meanwhile.
            Cancellable task = cacheTask = new CancelableDownload();
            try {
                cache.save(this, filename, task);

                Intent broadcastIntent;
                // A save that returns after the task was cancelled is reported as CANCELLED, not
                // SAVED.
                if (task.isCancelled()) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } catch (IOException e) {
                // An IOException from the save falls through to the ERROR broadcast.
                e.printStackTrace();

                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        // The notification is dropped after each request, and the next onStartCommand raises it
        // again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(saveNotificationId, notification);
            }

            // A cancel request stops the running save and the service itself
            String action = intent.getAction();
            // Handled here rather than queued, because onHandleIntent would only see it after the
            // current save had finished.
            if (action != null && action.equals("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }

                stopForeground(true);
                foreground = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Intents other than cancel go to IntentService, which queues them for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
