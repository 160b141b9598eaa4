/*
 * Opens the first descriptor with a MediaMetadataRetriever, builds the track with the inherited
 * fromMetadata, and frees both the retriever and the descriptor on every path, so any failure ends
 * in an empty ResolvedTrack rather than an exception.
 */
package com.mivorio.dev633959.app858346;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags through its file descriptor, which it closes.
 */
public class AssetTrackTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetTrackTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected ResolvedTrack doInBackground(AssetFileDescriptor... descriptors)
    {
        // Released by hand: MediaMetadataRetriever is AutoCloseable only from API 29 and
        // AssetFileDescriptor from API 19, and the app runs from API 16.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            try
            {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return fromMetadata(retriever);
            } finally
            {
                // This finally runs before the outer catch, so both are freed even when
                // setDataSource or fromMetadata throws; the retriever is released before the
                // descriptor it reads from is closed.
                retriever.release();
                afd.close();
            }
        } catch (IOException | RuntimeException e)
        {
            // An IOException from close also lands here, so a track that fromMetadata built is
            // replaced by an empty one when the descriptor fails to close.
            return ResolvedTrack.empty();
        }
    }
}
