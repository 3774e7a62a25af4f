package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content view, installs its toolbar as the action
 * bar and offers Up when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to return to.
     */
    public static class ParentChecker {

        /**
         * A parent is reachable when another screen lies below the activity in its task. The
         * style names the app's navigation style; every style returns Up to that screen.
         */
        public boolean isReachable(Activity activity, String style) {
            return !activity.isTaskRoot();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /*
     * Up returns to the screen below.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Sets the screen's title, which the toolbar shows.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the screen's menu creation; the screen has inflated its items with the inflater. The
     * flag asks for the base's own items, of which this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an ad service that starts late is ready; the app's ad service has nothing to
     * add here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout, which holds the toolbar (R.id.toolbar).
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names, relative to the package, of the app's screens.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the screen colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Receives the toolbar's palette colour (-1 when none) and vibrant colour.
     */
    protected abstract void onToolbarSwatchReady(int paletteColor, int vibrantColor);
}
