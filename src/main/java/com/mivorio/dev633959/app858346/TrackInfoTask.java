/*
 * Subclasses do the lookup in doInBackground. onPostExecute then runs on the main thread and
 * passes the result on, marking it resolved unless it is the shared empty instance. AsyncTask
 * skips onPostExecute after a cancel, so a cancelled lookup reports nothing.
 */
package com.mivorio.dev633959.app858346;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info off the main thread and hands it to its callback, unless cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ResolvedTrack>
{
    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ResolvedTrack info)
    {
        // The track argument is always null from here; only the identity test against empty()
        // decides isResolved.
        callback.onTrackInfo(null, info, info != ResolvedTrack.empty());
    }

    /**
     * The title and bitrate the file's tags give, or empty() when it has no title.
     */
    static ResolvedTrack fromMetadata(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.length() == 0)
        {
            return ResolvedTrack.empty();
        }
        ResolvedTrack track = new ResolvedTrack(title);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Status 1 marks a found file, since 0 means offline.
        track.status = 1;
        // Tags give bits per second, so "128000" gives 128; a tag that is not a number throws
        // NumberFormatException to the caller.
        track.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return track;
    }
}
