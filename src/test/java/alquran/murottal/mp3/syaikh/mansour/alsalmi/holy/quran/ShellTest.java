/*
 * Robolectric tests of the Audio513552 screen and its helpers, run against the local audio HTTP
 * server from AudioHost. The class-wide setup starts that server once on port 8053. The teardown
 * stops it only if this class started it. Screen tests launch through AndroidHost, and rows()
 * blocks until the recycler's adapter has items, so any test that touches rows, the menu or
 * recreation calls it first. Each test builds its own activity, and the Glide and
 * AspectRatioImageView tests work straight on the application context.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen's shell: toolbar, options menu, track info dialog, list view, Glide module and the
 * aspect ratio image view.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Shared by all tests in the class; it stays null when port 8053 was already bound, so
     * teardown leaves that other server running.
     */
    private static AudioHost host;

    @BeforeClass
    public static void startHost() {
        try {
            // AudioHost binds localhost:8053 in its constructor, so a port already in use surfaces
            // here as IOException.
            host = AudioHost.start(8053);
        } catch (IOException alreadyRunning) {
            host = null;
        }
    }

    @AfterClass
    public static void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /** Waits for the screen's list to show the playlist. */
    private static ActivityController<Audio513552> rows(final ActivityController<Audio513552> controller) {
        // Polls until an adapter with at least one row exists, and fails the test if that has not
        // happened within the 15000 timeout. The check reads the activity through the controller,
        // so it also works on the controller returned by recreate().
        assertTrue(AndroidHost.waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                RecyclerView list = controller.get().findViewById(R.id.recycler);
                return (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0);
            }
        }, 15000));
        return controller;
    }

    @Test
    public void screenShowsTitleInToolbarWithoutUpAsTaskRoot() {
        Audio513552 screen = AndroidHost.launch().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio513552_activity_title), toolbar.getTitle().toString());
        assertEquals(screen.getTitle().toString(), toolbar.getTitle().toString());
        // Masking with DISPLAY_HOME_AS_UP gives 0 only when the up arrow is off, which is what a
        // screen launched as the task's root should show.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void optionsMenuItemsAct() {
        Audio513552 screen = rows(AndroidHost.launch()).get();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();

        RecyclerView list = screen.findViewById(R.id.recycler);
        // A 4000-pixel-tall layout binds row 6, so there is a view holder to click;
        // AndroidHost.pump() is called before any state is checked.
        AndroidHost.layOut(list, 480, 4000).findViewHolderForAdapterPosition(6).itemView.performClick();
        AndroidHost.pump();
        list.scrollToPosition(0);
        // At 100 pixels tall and scrolled to the top, row 6 has no view holder. After
        // goto_current_track it has one, which shows that the item scrolled to the clicked track.
        assertNull(AndroidHost.layOut(list, 480, 100).findViewHolderForAdapterPosition(6));
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertNotNull(AndroidHost.layOut(list, 480, 100).findViewHolderForAdapterPosition(6));

        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        // The check marks are read only after onPrepareOptionsMenu, since that is where the screen
        // reflects the chosen shuffle and repeat modes; each pair asserts one choice on and its
        // sibling off.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_all).isChecked());

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        AndroidHost.pump();
        // With playback stopped there is no current track, so the same goto item now gives the
        // no_current_track toast instead of scrolling.
        assertTrue(AndroidHost.service(AudioService.class).isStopped());
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Share is checked through the next activity start the shadow recorded, not through any
        // UI.
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

        MenuItem refresh = menu.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Refresh shows its progress by expanding its action view into a ProgressBar.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
    }

    @Test
    public void trackInfoAndListSurviveRecreation() {
        ActivityController<Audio513552> controller = rows(AndroidHost.launch());
        Audio513552 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        // Two hundred lines make the description taller than the dialog's scroll view, so the
        // scroll to 120 below is not clamped to 0.
        StringBuilder description = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            description.append("line ").append(i).append('\n');
        }
        screen.trackInfoTitle = "Al-Fatihah";
        screen.trackInfoArtist = "Reciter";
        screen.trackInfoDescription = description.toString();
        screen.showingTrackInfo = true;
        // showingTrackInfo is set along with the fields, since the assertions after recreation
        // expect the dialog to be open again with this content.
        screen.showDialog(2);
        AndroidHost.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 120);

        Audio513552 again = rows(controller.recreate()).get();
        // The old list, a DetachingRecyclerView, has dropped its adapter once its activity was
        // recreated. The new screen's list has its own adapter and laid-out rows.
        assertNull(list.getAdapter());
        RecyclerView newList = again.findViewById(R.id.recycler);
        assertTrue(newList.getAdapter().getItemCount() > 0);
        assertTrue(newList.getChildCount() > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Al-Fatihah", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Reciter", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // No album was set, so its heading is hidden, and the scroll offset of 120 carries over to
        // the new dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(120, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // decodeFormat is a private field of Glide, so it is read by reflection from the singleton
        // that Glide.get builds for the application.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void aspectRatioImageViewSizesHeightFromWidth() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitAxes, "width").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        view.setPadding(4, 5, 6, 7);
        // fitAxes=width keeps the exact width and derives the height: the content width is 310 − 4
        // − 6 = 300, then 300 × 400 / 600 = 200, plus vertical padding 5 + 7 gives 212.
        view.measure(View.MeasureSpec.makeMeasureSpec(310, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(310, view.getMeasuredWidth());
        assertEquals(212, view.getMeasuredHeight());

        // An ancestor id that no ancestor has leaves the spec sizes, up to the window's root.
        view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitAxes, "width")
                        .addAttribute(R.attr.parentId, "@id/recycler")
                        .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(image);
        // Setting the view as an activity's content gives it a parent chain to search for
        // @id/recycler, which that chain lacks.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(310, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(310, view.getMeasuredWidth());
        // With no padding the height is 310 × 400 / 600 ≈ 206.7, asserted as 207, so widthRatio
        // 0.5 did not shrink the width.
        assertEquals(207, view.getMeasuredHeight());
    }
}
