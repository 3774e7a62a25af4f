/*
 * Checks the playlist manager service and the screen's track list. Each test starts a fresh track
 * host on port 8053 and clears the current playlist. It then launches the screen, or sends LOAD,
 * EXPAND and CANCEL intents straight to the manager, and polls the manager's status or the saved
 * JSON file. The first launch expands the playlist entry from the host into seven tracks and saves
 * them; later tests reuse, delete, age or corrupt that file to reach each status. Tear-down
 * destroys any launched screen and stops the host so that neither carries into the next test.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen's track list and the playlist manager: load, expand, save, refresh and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved list in the app's files directory.
     */
    private static final String FILE = "Audio513552_playlist.json";
    /**
     * Prefixes added before the action and extra names the manager reads; the two prefixes differ.
     */
    private static final String ACTION = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.action.";
    private static final String EXTRA = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioHost host;
    private ActivityController<Audio513552> controller;
    private Audio513552 screen;

    @Before
    public void setUp() throws IOException {
        host = AudioHost.start(8053);
        // Without this, a playlist loaded by an earlier test would stay current.
        Audio513552_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // A live screen would answer the next test's broadcasts
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        stopHost();
    }

    private void stopHost() {
        if (host != null) {
            host.stop();
            host = null;
        }
    }

    /**
     * Fails the test when the condition is not met within the 15000 bound, then pumps so the
     * screen catches up with the change.
     */
    private static void until(BooleanSupplier condition) {
        assertTrue(AndroidHost.waitUntil(condition, 15000));
        AndroidHost.pump();
    }

    private void await(final PlaylistStatus status) {
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return Audio513552_PlaylistManager.readStatus(app) == status;
            }
        });
    }

    private int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Zero until the screen has set an adapter.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private void launch() {
        controller = AndroidHost.launch();
        screen = controller.get();
    }

    private void launchSaved() {
        launch();
        await(PlaylistStatus.SAVED);
    }

    /**
     * Picks Refresh from the toolbar menu; the expanded action view is the progress shown while
     * the list is fetched again.
     */
    private MenuItem refresh() {
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(item);
        assertTrue(item.isActionViewExpanded());
        return item;
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8"));
    }

    /**
     * Sends LOAD for FILE; the status the manager then reports depends on the file's age and this
     * limit.
     */
    private void load(long maxAgeMillisecs) {
        app.startService(new Intent(ACTION + "LOAD", null, app, Audio513552_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs));
    }

    @Test
    public void firstLaunchExpandsThePlaylistEntryAndSavesTheList() throws Exception {
        launchSaved();
        assertEquals(7, rows());
        // Reading the saved file back gives the same seven tracks: item 3 is a host URL, item 5 a
        // bare asset path and item 6 a live stream.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.read(app, FILE);
        Playlist p = new Playlist(store, app);
        assertEquals(7, p.size());
        assertEquals("http://localhost:8053/surah/112.mp3", p.getItem(3).path);
        assertEquals("Al-Falaq", p.getItem(4).title);
        assertEquals("114.mp3", p.getItem(5).path);
        assertTrue(p.getItem(6).mediaType.isLiveStream());
    }

    @Test
    public void secondLaunchWithinADayReadsTheSavedList() {
        launchSaved();
        controller.pause().stop().destroy();
        // With the host gone and no current playlist, the seven rows can only come from the saved
        // file.
        stopHost();
        Audio513552_PlaylistManager.setCurrentPlaylist(null);
        launch();
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return rows() == 7;
            }
        });
        assertFalse(PlaylistStatus.ERROR_EXPANDING == Audio513552_PlaylistManager.readStatus(app));
    }

    @Test
    public void stopSavesTheListAndRestartLoadsItAgain() {
        launchSaved();
        final File file = new File(app.getFilesDir(), FILE);
        BooleanSupplier saved = new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return file.exists();
            }
        };
        // Deleting the file first means its reappearance proves that the stop wrote it.
        assertTrue(file.delete());
        controller.pause().stop();
        until(saved);
        // With the file gone, the load on restart falls back to expanding and saving
        assertTrue(file.delete());
        controller.restart().resume();
        until(saved);
        assertEquals(7, rows());
    }

    @Test
    public void refreshExpandsAgainWhileShowingProgress() throws Exception {
        launchSaved();
        // Timestamp of the first save; the 5 ms sleep keeps the refreshed save from landing in the
        // same millisecond.
        long written = saved().getLong("timestamp");
        Thread.sleep(5);
        final MenuItem item = refresh();
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The action view collapses when the progress ends.
                return !item.isActionViewExpanded();
            }
        });
        await(PlaylistStatus.SAVED);
        assertTrue(saved().getLong("timestamp") > written);
        assertEquals(7, rows());
    }

    @Test
    public void refreshWithoutTheHostEndsInErrorAndKeepsTheList() {
        launchSaved();
        stopHost();
        MenuItem item = refresh();
        // The failure ends the progress and leaves the earlier seven rows on screen.
        await(PlaylistStatus.ERROR_EXPANDING);
        assertFalse(item.isActionViewExpanded());
        assertEquals(7, rows());
    }

    @Test
    public void loadTellsFreshStaleAndMissingFiles() throws Exception {
        AndroidHost.reset();
        // A one-track list, written and then rewritten with a timestamp 25 hours old.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio513552/playlist_0", "Surahs");
        expander.setTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"audio"});
        new Playlist.PlaylistStore(expander.build()).write(app, FILE);
        JSONObject json = saved().put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();

        // 25 hours is past the 24-hour limit, so the result is STALE. With a limit of 0 the same
        // file reports FRESH and becomes the current playlist.
        load(24 * 60 * 60 * 1000L);
        await(PlaylistStatus.STALE);
        load(0);
        await(PlaylistStatus.FRESH);
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return Audio513552_PlaylistManager.getCurrentPlaylist() != null;
            }
        });
        assertEquals("A", Audio513552_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        // A missing file gives NOT_FOUND, and a lone "{", which is not JSON, gives ERROR_LOADING.
        app.deleteFile(FILE);
        load(0);
        await(PlaylistStatus.NOT_FOUND);
        out = app.openFileOutput(FILE, 0);
        out.write("{".getBytes("UTF-8"));
        out.close();
        load(0);
        await(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        AndroidHost.reset();
        stopHost();
        // A bare socket on the host's port accepts the M3U request and never answers, which holds
        // the expansion in its fetch. Address reuse lets it bind right after the host stopped, and
        // the timeout keeps accept from blocking past 15000 ms.
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("localhost", 8053));
        server.setSoTimeout(15000);
        // An empty current playlist to expand into; after the cancel it must still hold no tracks.
        Audio513552_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Audio513552/playlist_0", "Surahs").build());
        app.startService(new Intent(ACTION + "EXPAND", null, app, Audio513552_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio513552_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio513552_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio513552_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio513552_track_types));
        AndroidHost.pump();
        // The expansion now waits for the M3U
        Socket fetch = server.accept();
        // CANCEL is sent while the fetch is pending, and closing the connection afterwards
        // releases the blocked read.
        app.startService(new Intent(ACTION + "CANCEL", null, app, Audio513552_PlaylistManager.class));
        AndroidHost.pump();
        fetch.close();
        server.close();
        await(PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(0, Audio513552_PlaylistManager.getCurrentPlaylist().size());
    }
}
