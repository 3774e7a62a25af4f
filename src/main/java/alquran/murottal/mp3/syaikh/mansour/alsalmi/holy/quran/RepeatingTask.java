package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the creating thread's looper. The owner starts it by
 * posting task and setting running; stop() ends it.
 */
public class RepeatingTask {
    public final Handler handler = new Handler();
    public final long intervalMillis = 500;
    public boolean running;
    public final Runnable task;

    public RepeatingTask(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
