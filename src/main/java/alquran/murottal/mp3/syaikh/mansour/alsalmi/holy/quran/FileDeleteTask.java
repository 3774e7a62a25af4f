package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultCallback
    {
        void onDeleteResult(boolean bFilesDeleted);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback)
    { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean bDeleted = true;
        for (String path : paths)
            bDeleted &= new File(path).delete();

        return bDeleted;
    }

    @Override
    protected void onPostExecute(Boolean bDeleted)
    { callback.onDeleteResult(bDeleted); }
}
