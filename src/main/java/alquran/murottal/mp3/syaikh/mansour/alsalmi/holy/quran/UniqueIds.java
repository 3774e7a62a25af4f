package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIds {
    // Seeded from the clock so a restarted process does not repeat the ids of the last one
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * A new id on every call, e.g. for request codes.
     */
    public static int next() {
        return nextId.getAndIncrement();
    }
}
