/*
 * Drives the app as a device would, through AndroidHost: each test launches the screen, picks row
 * menu entries, pumps the main looper and started services, and polls conditions until they hold
 * or 15 s pass. A process restart is imitated by clearing the static cache registry and launching
 * again, so the cache map must come back from its saved file. Tracks come from AudioHost on port
 * 8053, or from a hand-made server when a test needs to control timing. The last tests call
 * AudioCacheMap, AudioCacheLoader and FileFetcher directly, without the screen.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The audio cache through the screen's row menu with the audio host stand-in, and the rules of
 * its cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Port 8053 must match AudioHost.start(8053) and the ServerSocket in
     * cancelStopsARunningDownload.
     */
    private static final String URL = "http://localhost:8053/surah/001.mp3";
    /**
     * Read relative to the working directory; served as the track and compared byte for byte with
     * the downloaded file.
     */
    private static final byte[] TRACK = read(new File("stubs/audio/001.mp3"));
    private AudioHost host;
    private ActivityController<Audio513552> controller;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Cleared before each test so no map registered by an earlier test leaks in.
        newProcess();
        host = AudioHost.start(8053);
    }

    @After
    public void tearDown() {
        // Null when the test already stopped the host itself.
        if (host != null) {
            host.stop();
        }
        end();
    }

    /** A new process: no cache map registered yet. */
    private static void newProcess() throws Exception {
        // The registry is a private static field, reachable only by reflection; null means no map
        // is registered.
        Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
        registry.setAccessible(true);
        registry.set(null, null);
    }

    /** The screen and its services go away at the next launch, as in a new process. */
    private void end() {
        // Dropping the reference is enough; the next AndroidHost.launch() or reset() closes the
        // screen and destroys its services.
        controller = null;
    }

    /**
     * A one-slot array lets the anonymous receiver hand back the last matching intent.
     * CATEGORY_DEFAULT is added because the app's broadcasts carry that category.
     */
    private Intent[] received(String action) {
        final Intent[] got = new Intent[1];
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, filter);
        return got;
    }

    /** True once the broadcast that received() listens for has come. */
    private static BooleanSupplier arrived(final Intent[] got) {
        return new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return got[0] != null;
            }
        };
    }

    /**
     * Wraps IOException so it can run in the static initializer of TRACK.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fails the test if the condition does not hold within 15 s.
     */
    private static void await(BooleanSupplier condition) {
        assertTrue(AndroidHost.waitUntil(condition, 15000));
    }

    /** Lets the app and its services work for a while. */
    private static void settle(long millis) {
        // The condition never holds, so this just pumps every 20 ms until millis pass, ignoring
        // the false result.
        AndroidHost.waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return false;
            }
        }, millis);
    }

    private Audio513552 launch() {
        controller = AndroidHost.launch();
        // Launch alone is not enough: the first row must be laid out and the cache map registered
        // before the tests can use them.
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return (row() != null) && (cache() != null);
            }
        });
        return controller.get();
    }

    /**
     * The app's process ends once the save its cache service starts on the way out is written,
     * and the launcher starts it again.
     */
    private void restart() throws Exception {
        // Registered before end() so a SAVED broadcast sent during the wait is not missed.
        final Intent[] saved = received("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.SAVED");
        end();
        // At most 2 s, result ignored: the restart goes on even if no save was seen.
        AndroidHost.waitUntil(arrived(saved), 2000);
        // Forces the relaunched app to load the map from audio_cache.dat instead of reusing the
        // registered one.
        newProcess();
        launch();
    }

    /** The list's first row, laid out. */
    private View row() {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // A RecyclerView creates no children until measured and laid out; the result is null while
        // the list is empty, which launch() treats as not ready.
        return AndroidHost.layOut(list, 1080, 1920).getChildAt(0);
    }

    private static AudioCacheMap cache() {
        // Same file name SetRingtoneService uses for the map.
        return AudioCacheService.getCache("audio_cache.dat");
    }

    private static CacheItem.CacheStatus status() {
        return cache().getStatus(URL);
    }

    /** Opens the first row's menu and picks the entry of the group. */
    private void choose(int group) {
        // Filled by createContextMenu as a long press would, then the entry is found by group id,
        // not by position.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row().createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                controller.get().onContextItemSelected(item);
                // The menu action starts services; pump runs them before the caller checks
                // anything.
                AndroidHost.pump();
                return;
            }
        }
        fail("no menu entry of group " + group);
    }

    private File downloaded() {
        // The path is computed before the download so the wait can check where the cache will put
        // the file.
        final File file = new File(cache().buildFilePath(URL));
        choose(12);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return (status() == CacheItem.CacheStatus.DOWNLOADED) && file.exists();
            }
        });
        return file;
    }

    @Test
    public void downloadStoresTheTrackAndKeepsItAfterRestart() throws Exception {
        launch();
        File file = downloaded();
        // The file must sit directly in the cache service's directory.
        assertEquals(AndroidHost.service(AudioCacheService.class).getCacheDirectory(), file.getParent());
        assertArrayEquals(TRACK, read(file));
        assertTrue(cache().isCached(URL));

        restart();
        // After the restart the status has to come back from the saved map, not from memory.
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return status() == CacheItem.CacheStatus.DOWNLOADED;
            }
        });
        assertTrue(cache().isCached(URL));
        assertEquals(file.getPath(), cache().getFilePath(URL));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        launch();
        // The screen starts playing the first track from the network; stop it.
        choose(17);
        choose(11);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                AudioService player = AndroidHost.service(AudioService.class);
                // Playing but not streaming means the player uses the local file rather than the
                // URL.
                return (status() == CacheItem.CacheStatus.DOWNLOADED) && player.isPlaying()
                        && !player.isStreaming();
            }
        });
        assertTrue(new File(cache().getFilePath(URL)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        launch();
        // Frees port 8053 for the server below.
        host.stop();
        host = null;
        // A host that sends half the track, then the rest once let go.
        final CountDownLatch letGo = new CountDownLatch(1);
        final ServerSocket server = new ServerSocket(8053);
        new Thread() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    // Reads until a '\n' followed by '\r', i.e. the blank line ending the request
                    // head.
                    while (in.read() != '\n' || in.read() != '\r') {
                        // the request's head
                    }
                    OutputStream out = socket.getOutputStream();
                    // Content-Length gives the whole track, so the download expects TRACK.length
                    // bytes and reports that as its progress maximum.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: "
                            + TRACK.length + "\r\n\r\n").getBytes("US-ASCII"));
                    out.write(TRACK, 0, 1000);
                    out.flush();
                    // Holds the rest back so the download stays in DOWNLOADING while the test
                    // cancels it.
                    letGo.await();
                    out.write(TRACK, 1000, TRACK.length - 1000);
                    out.flush();
                } catch (Exception e) {
                    // the download went away
                }
            }
        }.start();
        try {
            final File file = new File(cache().buildFilePath(URL));
            choose(12);
            final NotificationManager notifications =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Progress 1000 means exactly the first chunk has arrived.
            await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                    return (n != null) && (n.extras.getInt(Notification.EXTRA_PROGRESS) == 1000);
                }
            });
            assertEquals(CacheItem.CacheStatus.DOWNLOADING, status());
            assertEquals(TRACK.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                    .extras.getInt(Notification.EXTRA_PROGRESS_MAX));

            // Cancel while the download is blocked, then let the server go on so the reader wakes
            // up and notices the cancel.
            choose(13);
            letGo.countDown();
            await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return !file.exists();
                }
            });
            // Gives late status writes time to show before the status is checked.
            settle(300);
            assertEquals(CacheItem.CacheStatus.CANCELLED, status());
            assertFalse(cache().isCached(URL));
        } finally {
            // Closed even on failure so the port is free for the next test.
            server.close();
        }
    }

    @Test
    public void deleteRemovesTheFile() {
        launch();
        final File file = downloaded();
        choose(19);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // After deletion the entry goes back to READY rather than being removed.
                return !file.exists() && (status() == CacheItem.CacheStatus.READY);
            }
        });
        assertFalse(cache().isCached(URL));
    }

    @Test
    public void downloadWithoutTheHostEndsInError() {
        launch();
        // With nothing on port 8053 the connection is refused.
        host.stop();
        host = null;
        final Intent[] error = received(AudioCacheService.BROADCAST_ERROR);
        choose(12);
        await(arrived(error));
        assertEquals(CacheItem.CacheStatus.ERROR, status());
        // A failed download must leave no partial file at the cache path.
        assertFalse(new File(cache().buildFilePath(URL)).exists());
    }

    @Test
    public void offlineADownloadLeavesNoNotificationAndAStrayCancelNoError() {
        launch();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        choose(12);
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checked right after the menu choice and its pump: offline, no download notification is
        // posted.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A download the last process left queued is cancelled while the downloader is idle.
        cache().setStatus(URL, CacheItem.CacheStatus.QUEUED);
        choose(13);
        // Waits until the downloader has stopped itself and AndroidHost destroyed it.
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AndroidHost.service(FileDownloader.class) == null;
            }
        });
        // The cancel leaves the entry as it was, without an error status.
        assertEquals(CacheItem.CacheStatus.QUEUED, status());
    }

    @Test
    public void cancelEndsARunningSaveAsCancelled() throws Exception {
        // Reset without a launch: no screen and no cache map of the app are involved.
        AndroidHost.reset();
        final CountDownLatch saving = new CountDownLatch(1);
        final CountDownLatch letGo = new CountDownLatch(1);
        // This map's save blocks until released and signals when it has started, so the cancel
        // arrives mid-save.
        AudioCacheService.registerCache("slow.dat", new AudioCacheMap(8, null) {
            @Override
            public void save(Context context, String filename, Cancellable task) throws IOException {
                saving.countDown();
                try {
                    letGo.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.save(context, filename, task);
            }
        });
        final Intent[] cancelled = received("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.broadcast.CANCELLED");
        app.startService(new Intent(app, AudioCacheSaver.class)
                .putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME", "slow.dat"));
        AndroidHost.pump();
        // The save runs on a background thread; this waits until it is inside save().
        assertTrue(saving.await(15, TimeUnit.SECONDS));
        app.startService(new Intent("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCacheSaver.action.CANCEL",
                null, app, AudioCacheSaver.class));
        AndroidHost.pump();
        // Released only after the cancel intent is handled, so super.save sees a cancelled task.
        letGo.countDown();
        await(arrived(cancelled));
        // A cancelled save writes no file.
        assertFalse(app.getFileStreamPath("slow.dat").exists());
    }

    @Test
    public void theOldScreenCacheIsMergedOnceAndDeleted() throws Exception {
        File track = new File(app.getFilesDir(), "old.mp3");
        Files.write(track.toPath(), TRACK);
        // Written as the old screen's cache file, pointing at old.mp3.
        writeOldCache(track);
        launch();
        // Deletion of the old file marks that its entries were merged.
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !app.getFileStreamPath("Audio513552_cache.dat").exists();
            }
        });
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status());
        assertEquals(track.getPath(), cache().getFilePath(URL));

        // A file of that name found later is not merged again.
        writeOldCache(track);
        restart();
        settle(500);
        // Still there: the old file is neither merged nor deleted the second time.
        assertTrue(app.getFileStreamPath("Audio513552_cache.dat").exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
        launch();
        File track = new File(app.getFilesDir(), "other.mp3");
        Files.write(track.toPath(), TRACK);
        final Intent[] downloaded = received(AudioCacheService.BROADCAST_DOWNLOADED);
        // Imitates the downloader's completion broadcast by hand, naming other.dat as the cache
        // file to record it in.
        Intent done = new Intent(FileDownloader.BROADCAST + "." + FileDownloader.BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FileDownloader.EXTRA_FROM_URI, URL)
                .putExtra(FileDownloader.EXTRA_TO_PATH, track.getPath())
                .putExtra(FileDownloader.EXTRA + ".AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        // The cache service answers with its own DOWNLOADED broadcast carrying the same URL.
        await(arrived(downloaded));
        assertEquals(URL, downloaded[0].getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Reads other.dat from disk, so the entry must have been saved there, not just kept in
        // memory.
        AudioCacheMap other = AudioCacheLoader.read(app, "other.dat", new CancelableDownload());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(URL));
        assertTrue(other.isCached(URL));
        assertEquals(track.getPath(), other.getFilePath(URL));
    }

    private void writeOldCache(File track) throws IOException {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setFilePath(URL, track.getPath());
        old.setCached(URL, true);
        old.setStatus(URL, CacheItem.CacheStatus.DOWNLOADED);
        // Saved with a task that is not cancelled, so the file is written.
        old.save(app, "Audio513552_cache.dat", new CancelableDownload());
    }

    @Test
    public void saveAndLoadRoundTrip() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFilePath("a", "/x/a.mp3");
        map.setCached("a", true);
        map.setProgressAndStatus("a", 1234, CacheItem.CacheStatus.DOWNLOADED);
        map.setStatus("b", CacheItem.CacheStatus.QUEUED);
        map.setProgressAndStatus("c", 7, CacheItem.CacheStatus.ERROR);
        map.save(app, "t.dat", new CancelableDownload());

        AudioCacheMap back = AudioCacheLoader.read(app, "t.dat", new CancelableDownload());
        for (String key : new String[] {"a", "b", "c"}) {
            CacheItem item = map.getItem(key);
            CacheItem loaded = back.getItem(key);
            assertEquals(item.status, loaded.status);
            assertEquals(item.pinned, loaded.pinned);
            assertEquals(item.path, loaded.path);
            assertEquals(item.progress, loaded.progress);
        }
        // A key never set must not appear after loading.
        assertFalse(back.hasItem("d"));

        // A cancelled save leaves the file as it was.
        CancelableDownload cancelled = new CancelableDownload();
        cancelled.cancel();
        // An empty map saved with a cancelled task; entry "a" from the first save must still load.
        new AudioCacheMap(8, null).save(app, "t.dat", cancelled);
        assertTrue(AudioCacheLoader.read(app, "t.dat", new CancelableDownload()).isCached("a"));
    }

    @Test
    public void mergeTakesTheOtherEntriesAndDropsReplacedFiles() throws IOException {
        File oldFile = new File(app.getFilesDir(), "old.mp3");
        Files.write(oldFile.toPath(), TRACK);
        final String[] deleted = new String[1];
        AudioCacheMap map = new AudioCacheMap(8, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String key, String filename, boolean filesDeleted) {
                deleted[0] = key + " " + filename + " " + filesDeleted;
            }
        });
        map.setFilePath("a", oldFile.getPath());
        map.setStatus("b", CacheItem.CacheStatus.ERROR);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFilePath("a", "/new/a.mp3");
        other.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        // Entry "a" is in both maps with different files; "b" only in this one.
        map.merge(other);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getStatus("a"));
        assertEquals("/new/a.mp3", map.getFilePath("a"));
        assertEquals(CacheItem.CacheStatus.ERROR, map.getStatus("b"));
        // The replaced file is deleted and the listener gets key, old path and true.
        assertFalse(oldFile.exists());
        assertEquals("a " + oldFile.getPath() + " true", deleted[0]);
    }

    @Test
    public void fetchRefusesAnUnacceptableType() {
        File file = new File(app.getFilesDir(), "page");
        try {
            // Must throw IOException and leave no file at the target.
            FileFetcher.fetch("http://localhost:8053/7.html", file, "audio/*",
                    java.util.Collections.singletonList("text/html"), null);
            fail();
        } catch (IOException expected) {
            assertFalse(file.exists());
        }
    }
}
