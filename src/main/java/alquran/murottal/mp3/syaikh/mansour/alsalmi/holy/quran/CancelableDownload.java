package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * A cancel flag set on one thread and polled on another.
 */
public class CancelableDownload implements Cancellable
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    { cancelled = true; }

    @Override
    public boolean isCancelled()
    { return cancelled; }
}
