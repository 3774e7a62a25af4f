package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public class FileFetcher
{
    public interface ProgressListener
    {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Called after each read with the bytes written so far; true stops the fetch.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * A response whose MIME type is one of unacceptableMimeTypes fails with an IOException before
     * anything is written. A fetch that fails or is stopped deletes the part it wrote.
     */
    public static void fetch(String url, File file, String accept,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        OutputStream out = null;
        boolean bDone = false;
        try
        {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            String type = connection.getContentType();
            if ((type != null) && (unacceptableMimeTypes != null) && unacceptableMimeTypes
                    .contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type + ": " + url);

            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            InputStream in = connection.getInputStream();
            try
            {
                out = new FileOutputStream(file);
                long total = 0;
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                    total += n;
                    if (listener.onProgress(total))
                        return;
                }
                bDone = true;
            }
            finally
            {
                in.close();
                if (out != null)
                    out.close();
            }
        }
        finally
        {
            connection.disconnect();
            if (!bDone && (out != null))
                file.delete();
        }
    }
}
