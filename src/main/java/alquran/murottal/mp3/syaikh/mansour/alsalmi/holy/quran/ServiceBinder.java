package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it holds the service weakly so a binder kept by a client does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
