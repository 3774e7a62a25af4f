/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the item, folder and
 * type extras, picks the target folder, copies the audio into a file there, replaces the media
 * store row for that path and sets the new row as the default. Any IOException or
 * SecurityException along the way swaps the success intent for the error one, so exactly one local
 * broadcast goes out per intent.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stores an item's audio in the public folder of its sound type (1 ringtone, 2 notification, 4
 * alarm), registers it with the media store and makes it that type's default sound. A track the
 * audio cache holds is copied from its file, an asset from the playlist's audio folder, anything
 * else downloaded. The outcome is broadcast as
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra keys read below and the actions broadcast at the end.
     */
    private static final String PREFIX =
            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is 1, a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Only 1 and 2 get their own folder; 4, or any other value, ends in the alarms folder.
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
                    (type == RingtoneManager.TYPE_NOTIFICATION ?
                    Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS));
            // The result is not checked; if the folder is still missing, the FileOutputStream
            // below throws and the error broadcast is sent.
            dir.mkdirs();
            // The file is named after the last segment of item.path, so two items ending in the
            // same name share one file and the later one overwrites it.
            File file = new File(dir, Uri.parse(item.path).getLastPathSegment());
            String path = file.getAbsolutePath();
            // The map may not be registered yet; then the cache is skipped rather than
            // dereferenced.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // Sources are tried in order: cached file, then asset, then network. With a null or
            // empty folder the asset is opened by item.path alone, e.g. "x.mp3" rather than
            // "quran/x.mp3".
            InputStream in = (cache != null) && cache.isCached(item.path) ?
                    new FileInputStream(cache.getFilePath(item.path)) : item.isAsset() ?
                    getAssets().open((folder != null) && (folder.length() > 0) ?
                    folder + "/" + item.path : item.path) : new URL(item.path).openStream();
            try {
                // Opened inside the outer try so the input is closed even when the output file
                // cannot be created.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at end of stream, which ends the copy.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                    type == RingtoneManager.TYPE_ALARM);
            // A file stored before keeps one entry.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Deleting by DATA first makes the insert below the only row for this path.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {path});
            Uri uri = getContentResolver().insert(table, values);
            // A null row would leave nothing to set as default, so it is reported as an error.
            if (uri == null) {
                throw new IOException("Media store refused " + path);
            }
            // A SecurityException thrown here is caught below like an I/O failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            broadcast = new Intent(PREFIX + "ERROR").putExtra(
                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.ERROR_MESSAGE",
                    e.toString());
        }
        // Receivers match only if their filter lists CATEGORY_DEFAULT, as CacheTest's received()
        // does.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
