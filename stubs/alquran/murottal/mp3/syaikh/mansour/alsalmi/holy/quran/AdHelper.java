package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is loaded and the layout
 * stays empty.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
