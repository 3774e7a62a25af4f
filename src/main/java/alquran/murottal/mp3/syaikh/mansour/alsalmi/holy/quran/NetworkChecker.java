package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read from ConnectivityManager's active network.
 */
public final class NetworkChecker
{
    /**
     * The running application; the callers hand in no context, so it is asked of the process.
     */
    static Context context()
    {
        try
        {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static NetworkInfo activeNetwork()
    {
        return ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }

    /**
     * True while a network is connected or connecting.
     */
    public static boolean isAvailable()
    {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnectedOrConnecting();
    }

    /**
     * True while a network is connected.
     */
    public static boolean isOnline()
    {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }
}
