package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part that Robolectric leaves out, for the start and the tests: one instance
 * of each service class, created on first use, handed every started intent and every bind; the
 * external storage mounted; every data source the app gives MediaPlayer announced as a track of
 * TRACK_MILLIS.
 */
final class AndroidHost {
    static final int TRACK_MILLIS = 10000;
    private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private static int startId;
    private static ActivityController<Audio513552> screen;

    private AndroidHost() {
    }

    /**
     * Ends the last launch's screen and services, as a new process would, and prepares the device:
     * storage, bound services, player.
     */
    @SuppressWarnings("unchecked")
    static void reset() {
        Application app = RuntimeEnvironment.getApplication();
        if (screen != null && screen.get().getApplication() == app) {
            screen.close();
            for (ServiceController<?> controller : services.values()) {
                controller.destroy();
            }
        } else {
            // An earlier test's process: its receivers go with it.
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        screen = null;
        services.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // Robolectric matches a bind by its whole intent: the app binds with the audio service's
        // START or PLAY action, or the cache service's own.
        String[] actions = {AudioService.ACTION + "START", AudioService.ACTION + "PLAY",
                AudioCacheService.INTENT_ACTION};
        for (Class<? extends Service> c : (Class<? extends Service>[]) BOUND) {
            IBinder binder = controller(c).get().onBind(new Intent(app, c));
            for (String action : actions) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, c), new ComponentName(app, c), binder);
            }
        }
    }

    /** Starts the app as the launcher does and lets it settle. */
    static ActivityController<Audio513552> launch() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(Audio513552.class, intent).setup();
        pump();
        return screen;
    }

    /** Measures and lays out the list at an exact size, as a window of that size would. */
    static RecyclerView layOut(RecyclerView list, int width, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, height);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> ServiceController<T> controller(Class<T> c) {
        ServiceController<T> controller = (ServiceController<T>) services.get(c);
        if (controller == null) {
            try {
                controller = ServiceController.of(c.getDeclaredConstructor().newInstance(),
                        new Intent(RuntimeEnvironment.getApplication(), c)).create();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            services.put(c, controller);
        }
        return controller;
    }

    /** The live instance of a service class, or null before its first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> c) {
        ServiceController<?> controller = services.get(c);
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper and hands each started intent to its service until nothing is left. */
    @SuppressWarnings("unchecked")
    static void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                try {
                    Class<? extends Service> c = (Class<? extends Service>) Class.forName(
                            intent.getComponent().getClassName());
                    controller(c).withIntent(intent).startCommand(0, ++startId);
                    lastStartIds.put(c, startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                more = true;
            }
            // A started service that stopped itself after its last start is destroyed.
            Iterator<Map.Entry<Class<?>, ServiceController<?>>> it = services.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Class<?>, ServiceController<?>> entry = it.next();
                ShadowService shadow = shadowOf(entry.getValue().get());
                if (!Arrays.asList(BOUND).contains(entry.getKey()) && shadow.isStoppedBySelf()
                        && (shadow.getStopSelfId() <= 0
                        || shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))) {
                    entry.getValue().destroy();
                    it.remove();
                    more = true;
                }
            }
        }
    }

    /** Pumps until the condition holds, letting background threads work; false on time-out. */
    static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
