package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in activity_000_classes.
 */
public class ActivityNames {

    /**
     * The label of the screen at index; the app's label when index lists none.
     */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classes.length)) {
            String name = context.getPackageName() + "." + classes[index];
            try {
                return pm.getActivityInfo(new ComponentName(context, name), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not a declared screen: the app's label stands in
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
