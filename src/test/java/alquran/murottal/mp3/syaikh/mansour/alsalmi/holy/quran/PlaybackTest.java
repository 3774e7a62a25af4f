/*
 * Drives the playback screen under Robolectric. Each test launches the activity and waits until
 * the service plays the first track of "Audio513552/playlist_0". It then acts through views, menus
 * or intents and checks both the service state and what the screen shows. The action helpers share
 * the launched activity and its list, and each one pumps AndroidHost afterwards so the service and
 * screen settle before the asserts. The host that serves the tracks is held in a static field: the
 * first test that binds port 8053 starts it, and it is stopped once after the class.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback through the screen: rows, controls, modes, share and the row menu. The list is
 * Al-Fatihah, Ya-Sin, Ar-Rahman, Al-Ikhlas, Al-Falaq (from the M3U), An-Nas (asset), live.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Shared by every test of the class; stays null while no start has bound the port.
     */
    private static AudioHost host;
    private Audio513552 activity;
    private RecyclerView list;

    @AfterClass
    public static void stopHost() {
        // Null when every start attempt failed, so there is no host of this class to stop.
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Starts the tracks' host unless one is running (a host another run started serves the same
     * files); the launch expands the list and starts its first track.
     */
    @Before
    public void launch() {
        // A null host means no start has succeeded yet, so each test tries again until one does.
        if (host == null) {
            try {
                host = AudioHost.start(8053);
            } catch (IOException e) {
                // The port is taken: that host serves.
            }
        }
        activity = AndroidHost.launch().get();
        list = activity.findViewById(R.id.recycler);
        assertTrue(waitUntil("Audio513552/playlist_0", 0));
    }

    private static AudioService service() {
        return AndroidHost.service(AudioService.class);
    }

    /**
     * Polls until the service is playing the named playlist at the given index, within the 20000
     * bound passed to AndroidHost.waitUntil; it returns false on timeout so callers assert on the
     * result.
     */
    private static boolean waitUntil(final String playlistId, final int index) {
        return AndroidHost.waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return service().isPlaying() && playlistId.equals(service().getPlaylist().id)
                        && (service().getPlaylist().getCurrentIndex() == index);
            }
        }, 20000);
    }

    private int index() {
        return service().getPlaylist().getCurrentIndex();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AndroidHost.pump();
    }

    /**
     * Lays the list out 480 wide and 4000 tall so every row is bound, because
     * findViewHolderForAdapterPosition returns null for rows that are not laid out.
     */
    private TextView row(int position) {
        return (TextView) AndroidHost.layOut(list, 480, 4000)
                .findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        AndroidHost.pump();
    }

    /** The row's menu as a long press builds it; the item of the group, or null. */
    private MenuItem rowItem(int position, int group) {
        // Only the first item of the group is returned; a group the menu leaves out for this row
        // yields null, which the tests use to check what a row offers.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int group) {
        assertTrue(activity.onContextItemSelected(rowItem(position, group)));
        AndroidHost.pump();
    }

    private void idle(long millis) {
        // Advances the main looper's clock, so delayed work such as the paused blink and the track
        // end runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AndroidHost.pump();
    }

    @Test
    public void tapPlaysRowAndControlsFollowTheState() {
        // Row 2 is Ar-Rahman; the playing row's text gains a marker prefix while the other rows
        // show the bare title.
        tap(2);
        assertEquals(2, index());
        assertEquals("Ar-Rahman", text(R.id.track_title));
        assertEquals("\u25B6 Ar-Rahman", row(2).getText().toString());
        assertEquals("Al-Fatihah", row(0).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The seek bar's max is the track length in milliseconds, and the total time shows that
        // length as minutes:seconds.
        assertEquals(AndroidHost.TRACK_MILLIS,
                ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:10", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: after 500 ms it is hidden, and after another 500
        // ms it is shown again.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(2, index());
        click(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // Closed while paused, the screen blinks no more.
        click(R.id.play);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        AndroidHost.reset();
        int shown = time.getVisibility();
        idle(500);
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        click(R.id.next);
        assertEquals(1, index());
        click(R.id.prev);
        // A second prev at index 0 leaves the index at 0.
        click(R.id.prev);
        assertEquals(0, index());

        // Shuffle is saved in the activity's preferences under PLAYLIST_MODE, and next then
        // follows the playlist's shuffleOrder, whose entry 1 is read before the click.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", activity.getSharedPreferences(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        int second = service().getPlaylist().shuffleOrder.get(1);
        click(R.id.next);
        assertEquals(second, index());
        assertTrue(service().isPlaying());
        click(R.id.prev);
        assertEquals(0, index());
    }

    @Test
    public void trackEndAdvancesAsRepeatSays() {
        // Idling one track length lets the track end, and under the starting repeat mode playback
        // moves on to index 1.
        idle(AndroidHost.TRACK_MILLIS);
        assertEquals(1, index());
        assertTrue(service().isPlaying());

        // Each click on the repeat indicator moves to the next mode. ONE_TRACK restarts the same
        // track, the mode after it wraps from the last row (6) to 0, and the one after that is
        // OFF, where the end of the last row stops playback.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        idle(AndroidHost.TRACK_MILLIS);
        assertEquals(1, index());
        // A position under 1000 ms shows that the track started over instead of staying at its
        // end.
        assertTrue(service().isPlaying() && (service().getCurrentPosition() < 1000));

        click(R.id.indicator_repeat);
        tap(6);
        idle(AndroidHost.TRACK_MILLIS);
        assertEquals(0, index());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        tap(6);
        idle(AndroidHost.TRACK_MILLIS);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void seekBarAndResetMoveThePlayer() {
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. Positions are compared
        // in whole seconds, so the milliseconds that play between the seek and the read do not
        // matter.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        AndroidHost.pump();
        assertEquals(5, service().getCurrentPosition() / 1000);
        assertEquals(5, bar.getProgress() / 1000);
        assertEquals("0:05", text(R.id.time_current));

        // Menu group 18 on row 0 puts the player back to the start.
        select(0, 18);
        assertEquals(0, service().getCurrentPosition() / 1000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareTellsWhatPlaysOrTheRow() {
        // Share in the options menu builds its text from the playing track: "Listening to", then
        // the title and URL. Group 4 of a row's menu shares that row's track instead, even while
        // Al-Fatihah plays.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Al-Fatihah http://localhost:8053/surah/001.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(2, 4);
        assertEquals("Listening to Ar-Rahman http://localhost:8053/surah/055.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuOffersAndRunsPlayback() {
        // With row 0 playing, groups 11 and 12 are offered on it, the live row 6 lacks 11, and the
        // playing row lacks 14.
        assertTrue((rowItem(0, 11) != null) && (rowItem(0, 12) != null));
        assertTrue((rowItem(6, 11) == null) && (rowItem(0, 14) == null));
        // Group 16 pauses and then drops out of the menu; 15 resumes and 17 stops, and once
        // stopped neither 17 nor 16 is offered.
        select(0, 16);
        assertTrue(service().isPaused());
        assertTrue(rowItem(0, 16) == null);
        select(0, 15);
        assertTrue(service().isPlaying());
        select(0, 17);
        assertTrue(service().isStopped());
        assertTrue((rowItem(0, 17) == null) && (rowItem(0, 16) == null));

        // Group 14 plays the chosen row, here Al-Ikhlas at index 3.
        select(3, 14);
        assertEquals(3, index());
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        shadowOf(activity).clickMenuItem(R.id.stop);
        AndroidHost.pump();
        assertTrue(service().isStopped());
    }

    @Test
    public void assetPlaysAndAFailingTrackShowsTheError() {
        tap(5);
        assertTrue(service().isPlaying());
        assertEquals("An-Nas", text(R.id.track_title));

        // ShadowMediaPlayer throws this IOException when a player's data source is set to this
        // URL, so tapping Ya-Sin fails: the service ends stopped and the title shows the error
        // with the track name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                "http://localhost:8053/surah/036.mp3"), new IOException("refused"));
        tap(1);
        assertTrue(service().isStopped());
        assertEquals("Unable to play Ya-Sin", text(R.id.track_title));
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        click(R.id.stop);
        // Swaps in an empty playlist with another id, so the play intent names a playlist the
        // service does not hold.
        service().setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        // The intent carries the track index, the wanted playlist id and a PendingIntent that
        // loads the saved file; the service has to load through it before it can play index 4,
        // Al-Falaq.
        Intent play = new Intent(service().getPlayAction(), null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA + "TRACK_INDEX", 4)
                .putExtra(AudioService.EXTRA + "PLAYLIST_ID", "Audio513552/playlist_0")
                .putExtra(AudioService.EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                        activity, 1, Audio513552_PlaylistManager.createLoadIntent(activity,
                                "Audio513552_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        activity.startService(play);
        assertTrue(waitUntil("Audio513552/playlist_0", 4));
        assertEquals("Al-Falaq", service().getNowPlayingText());
    }
}
