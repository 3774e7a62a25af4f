package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * Work that can be told to stop; the worker polls isCancelled.
 */
public interface Cancellable
{
    void cancel();

    boolean isCancelled();
}
