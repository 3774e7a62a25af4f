package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public class ThemeUtils {

    /**
     * The theme's colour for attr, 0 when the theme has none.
     */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource the theme's attr refers to, 0 when the theme has none.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
