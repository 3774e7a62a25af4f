/*
 * Launches Audio513552 under Robolectric with native graphics on a 411×891 dp screen and waits for
 * its playlist rows. It then prints the toolbar title, each row's texts, the visible controls and
 * the track title, and draws the window into a PNG. The audio server from AudioHost is started on
 * port 8053 first, and the finally block stops it only if this run started it. The window is
 * measured and laid out at its own size before any rows are read or drawn, so every child has
 * bounds.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the audio host stand-in, launches the screen as the launcher does, prints what
 * it shows and saves a screenshot of its window. Run by the README's start command, not by the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws IOException {
        // Stays null when another process already holds the port; that server is then used as it
        // is and left running.
        AudioHost host = null;
        try {
            host = AudioHost.start(8053);
        } catch (IOException alreadyRunning) {
            System.out.println("audio host already running on port 8053");
        }
        try {
            final Audio513552 screen = AndroidHost.launch().get();
            final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Waits up to the 15000 timeout for the first rows; the result is not checked, so the
            // output is produced either way.
            AndroidHost.waitUntil(new java.util.function.BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
                }
            }, 15000);
            View window = screen.getWindow().getDecorView();
            // Measuring with EXACTLY specs at the decor view's current width and height, then
            // laying out at the same bounds, fixes every child's position before the rows are read
            // and the bitmap is drawn.
            window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
            window.layout(0, 0, window.getWidth(), window.getHeight());
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            System.out.println("Toolbar: " + (toolbar != null ? toolbar.getTitle() : screen.getTitle()));
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
            }
            // Only controls that exist and are VISIBLE are listed, each by its resource entry
            // name, with (disabled) or (on) appended from isEnabled and isSelected.
            int[] controls = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
                    R.id.indicator_shuffle, R.id.indicator_repeat};
            StringBuilder state = new StringBuilder("Controls:");
            for (int id : controls) {
                View v = screen.findViewById(id);
                if (v != null && v.getVisibility() == View.VISIBLE) {
                    state.append(' ').append(screen.getResources().getResourceEntryName(id))
                            .append(v.isEnabled() ? "" : "(disabled)").append(v.isSelected() ? "(on)" : "");
                }
            }
            System.out.println(state);
            View title = screen.findViewById(R.id.track_title);
            System.out.println("Track title: " + (title != null ? texts(title) : ""));
            // ARGB_8888 at the window's size; drawing into it relies on the class running in
            // native graphics mode.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The path comes from the system property screenshot and defaults to
            // target/screen.png; Android ignores the quality value 100 for lossless PNG.
            String path = System.getProperty("screenshot", "target/screen.png");
            OutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + path);
        } finally {
            if (host != null) {
                host.stop();
            }
        }
    }

    /**
     * Collects the text under a view. A TextView returns its own text, a visible ViewGroup joins
     * its children's non-empty results with " | ", and anything else gives an empty string. A row
     * holding "Al-Fatihah", an empty TextView and "Reciter" prints as "Al-Fatihah | Reciter".
     */
    private static String texts(View view) {
        // TextViews return before the visibility check, so a hidden TextView's text is still
        // included.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                if (t.length() > 0) {
                    s.append(s.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return s.toString();
    }
}
