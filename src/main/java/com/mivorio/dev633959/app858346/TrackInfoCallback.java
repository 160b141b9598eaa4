/*
 * A single callback used by every TrackInfoTask; the track argument can be null, as TrackInfoTask
 * passes it.
 */
package com.mivorio.dev633959.app858346;

/**
 * Receives a track-info lookup's answer on the main thread. isResolved is false when the lookup
 * failed; info is then ResolvedTrack.empty().
 */
public interface TrackInfoCallback
{
    void onTrackInfo(AudioItem track, ResolvedTrack info, boolean isResolved);
}
