/*
 * Runs on the AsyncTask worker and reads only the first uri, whose tags fromMetadata parses. Any
 * failure, such as an unreadable source or a bad bitrate tag, gives ResolvedTrack.empty(), so
 * onPostExecute reports the lookup as unresolved.
 */
package com.mivorio.dev633959.app858346;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or a remote file, by its uri.
 */
public class StreamTrackTask extends TrackInfoTask<String>
{
    public StreamTrackTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected ResolvedTrack doInBackground(String... uris)
    {
        // Released by hand: MediaMetadataRetriever is AutoCloseable only from API 29, and the app
        // runs from API 16.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            try
            {
                // Web addresses use the headers overload, which treats the string as a URL; any
                // other string is opened as a local file path.
                if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
                {
                    retriever.setDataSource(uris[0], new HashMap<String, String>());
                } else
                {
                    retriever.setDataSource(uris[0]);
                }
                return fromMetadata(retriever);
            } finally
            {
                // Runs after fromMetadata has read the tags, so the result is already built when
                // the retriever is freed.
                retriever.release();
            }
        } catch (IOException | RuntimeException e)
        {
            return ResolvedTrack.empty();
        }
    }
}
