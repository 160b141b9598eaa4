/*
 * Holds the changeable state of one cache table entry: whether its download is kept, the file's
 * path, the download or playback status and the position to resume from. empty() gives a fresh
 * entry in READY with no file and position 0.
 */
package com.mivorio.dev633959.app858346;

/**
 * One entry of the audio cache table, kept under its track's uri.
 */
public class CacheItem
{
    /**
     * READY: nothing under way, the track streams. QUEUED to ERROR follow a download; PLAYING to
     * STOPPED mirror the audio service for the track.
     */
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean cached;
    /**
     * The absolute path of the downloaded file, or null.
     */
    public String fileName;
    public Status state = Status.READY;
    /**
     * The position, in milliseconds, that the next play of the track starts from.
     */
    public int value;

    /**
     * Does the same as the constructor, so every call returns a new, unshared entry.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
