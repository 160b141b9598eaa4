/*
 * Streams one HTTP GET response into a file in chunks whose size the callback picks. Along the way
 * it reports the total length and the running byte count, and it lets the callback stop the
 * download after any chunk. The status and MIME checks run before the file is opened. The inner
 * finally deletes the file unless the loop ran to the end of the stream, and the outer finally
 * always disconnects.
 */
package com.mivorio.dev633959.app858346;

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
 * Fetches one URL into a file with an HTTP GET.
 */
public final class Downloader
{
    /**
     * Called on the thread that runs download, in this order: getBufferSize once, setTotalBytes
     * once, then onProgress after every chunk written.
     */
    public interface DownloadCallback
    {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader()
    {
    }

    /**
     * A response whose MIME type is unacceptable is refused before anything is written. A
     * refused, failed or stopped download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            DownloadCallback callback) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            // The header has to be set before getResponseCode, because that call sends the
            // request.
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Parameters are dropped and the type is lowercased, so "Audio/MPEG; charset=x" is
                // tested as "audio/mpeg". The unacceptable set must therefore hold lowercase
                // types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType))
                {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // Receives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
            {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                int count;
                boolean stopped = false;
                // onProgress gets the total so far, not the size of the chunk. With a 4096-byte
                // buffer, the reports for a 10000-byte body are 4096, 8192 and 10000.
                while (!stopped && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    progress += count;
                    stopped = callback.onProgress(progress);
                }
                // A stopped download returns normally instead of throwing, so only the callback's
                // own answer tells the caller that the file was deleted.
                complete = !stopped;
            } finally
            {
                if (!complete)
                {
                    toFile.delete();
                }
            }
        } finally
        {
            connection.disconnect();
        }
    }
}
