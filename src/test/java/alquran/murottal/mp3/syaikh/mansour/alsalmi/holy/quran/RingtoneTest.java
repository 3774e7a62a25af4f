/*
 * Tests the row menu's sound items and its Track info item. setUp starts the track host, registers
 * an in-memory provider under the "media" authority, grants external storage writes and launches
 * the screen. A sound item copies the track into the public folder for its type, inserts it
 * through that provider and makes it the type's default. assertSoundSet follows this from
 * RingtoneManager's URI back to the inserted row and the file on disk. Track info is read from the
 * dialog the screen shows once its showingTrackInfo flag is set: the live row's status comes from
 * the host, and the asset's title from the shadowed metadata retriever.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Set as ringtone / notification / alarm sound and Track info, through the row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AudioHost host;
    private Audio513552 screen;
    /**
     * Each test gets a new instance registered in setUp, so inserted rows never carry over between
     * tests.
     */
    private final MediaStoreHost media = new MediaStoreHost();

    /** The device's media store: keeps what is inserted; every entry is audio. */
    static final class MediaStoreHost extends ContentProvider {
        /**
         * Inserted values in order; the id returned for the n-th insert is n.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after the add, so id n maps to index n - 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Only inserts are kept; delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    @Before
    public void setUp() throws IOException {
        host = AudioHost.start(8053);
        // Resolves the "media" authority to this provider, so MediaStore inserts made by the
        // screen land in rows.
        ShadowContentResolver.registerProviderInternal("media", media);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen = AndroidHost.launch().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private int row(String path) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits until more than six rows exist, meaning the expanded list is shown; the search
        // then returns the first index whose track path matches.
        AndroidHost.waitUntil(new BooleanSupplier() {
            @Override public boolean getAsBoolean() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 6;
            }
        }, 15000);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        for (int i = 0; ; i++) {
            if (path.equals(adapter.getItem(i).path)) {
                return i;
            }
        }
    }

    /** Builds the row's context menu and picks its item of the group; false when absent. */
    private boolean select(int group, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu straight from the screen's callback for the row index, without laying
        // out a row view.
        screen.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                AndroidHost.pump();
                return true;
            }
        }
        return false;
    }

    /** Waits for the type's default sound and checks it is the file, stored in the folder. */
    private void assertSoundSet(final int type, String folder, byte[] audio) throws IOException {
        final Context app = RuntimeEnvironment.getApplication();
        assertTrue(AndroidHost.waitUntil(new BooleanSupplier() {
            @Override public boolean getAsBoolean() {
                // Polling covers the work the menu item starts, which may finish after select
                // returns.
                return RingtoneManager.getActualDefaultRingtoneUri(app, type) != null;
            }
        }, 15000));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Ids in MediaStoreHost count from 1, hence the - 1.
        ContentValues values = media.rows.get((int) ContentUris.parseId(uri) - 1);
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // The ringtone flag is set only for the ringtone type, and the alarm flag only for the
        // alarm type.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE,
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_ALARM,
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void setsDownloadedTrackAsRingtone() throws IOException {
        assertTrue(select(1, row("http://localhost:8053/surah/001.mp3")));
        // The copied bytes must match the stub file for 001.mp3.
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                Files.readAllBytes(new File("stubs/audio/001.mp3").toPath()));
    }

    @Test
    public void setsAssetAsNotificationAndAlarmButNoStream() throws IOException {
        byte[] asset = Files.readAllBytes(new File("src/main/assets/audio/114.mp3").toPath());
        // The asset row's path is the bare file name; groups 2 and 3 set it as the notification
        // sound and the alarm sound.
        assertTrue(select(2, row("114.mp3")));
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset);
        assertTrue(select(3, row("114.mp3")));
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset);

        // A live stream is refused with a toast, and no new row is inserted.
        int rows = media.rows.size();
        select(2, row("http://localhost:8053/live"));
        assertEquals("A live stream cannot be set as notification sound",
                ShadowToast.getTextOfLatestToast());
        assertEquals(rows, media.rows.size());
    }

    @Test
    public void withoutTelephonyOnlyRingtoneIsMissing() throws IOException {
        // With no phone type, group 1 is left out of the menu while group 2 still works.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        int surah = row("http://localhost:8053/surah/036.mp3");
        assertFalse(select(1, surah));
        assertTrue(select(2, surah));
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                Files.readAllBytes(new File("stubs/audio/036.mp3").toPath()));
    }

    /** Picks Track info, waits for the info dialog and returns the view's text ("" when hidden). */
    private String trackInfo(int row, int id) {
        // Cleared first so the wait sees the dialog for this request, not one from an earlier
        // request.
        screen.showingTrackInfo = false;
        select(6, row);
        assertTrue(AndroidHost.waitUntil(new BooleanSupplier() {
            @Override public boolean getAsBoolean() {
                return screen.showingTrackInfo;
            }
        }, 15000));
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view counts as empty text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void showsStreamStatusPage() throws IOException {
        // Reading one byte keeps a connection open, so the host's status page counts one listener.
        InputStream listener = new URL("http://localhost:8053/live").openStream();
        try {
            listener.read();
            int live = row("http://localhost:8053/live");
            String n = System.getProperty("line.separator");
            assertEquals("Stream is online" + n + "Listeners: 1 (1 unique)" + n + "Peak listeners: 1"
                    + n + "Max listeners: 32" + n + "Bitrate: 8 kbps", trackInfo(live, R.id.shoutcast_text));
            // The title text is the row title, a blank line, then one of five surah names.
            assertTrue(trackInfo(live, R.id.title_text)
                    .matches("Live recitation" + n + n + "(Al-Fatihah|Ya-Sin|Ar-Rahman|Al-Ikhlas|Al-Falaq)"));
        } finally {
            listener.close();
        }
    }

    @Test
    public void showsAssetTitle() {
        // The device reads the asset's tags: every asset descriptor carries this title.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            // Every file descriptor maps to the key "asset", so the metadata added under that key
            // answers for the An-Nas row.
            @Override public String toString(java.io.FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaMetadataRetriever.addMetadata("asset",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Surah An-Nas");
        String n = System.getProperty("line.separator");
        // Row title, blank line, then the title from the tags.
        assertEquals("An-Nas" + n + n + "Surah An-Nas", trackInfo(row("114.mp3"), R.id.title_text));
    }

    @Test
    public void unreachableStatusPageIsNotAskedAgain() throws IOException {
        int live = row("http://localhost:8053/live");
        // With the host down the status page fails: a toast appears and no dialog with id 3 is
        // shown.
        host.stop();
        select(6, live);
        assertTrue(AndroidHost.waitUntil(new BooleanSupplier() {
            @Override public boolean getAsBoolean() {
                return "Unable to get track info".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 15000));
        assertNull(shadowOf(screen).getDialogById(3));
        // Even with the host back, the live row's status view stays hidden, so the earlier failure
        // still stands.
        host = AudioHost.start(8053);
        assertEquals("", trackInfo(live, R.id.shoutcast_text));
    }
}
