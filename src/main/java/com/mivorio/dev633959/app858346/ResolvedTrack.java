/*
 * Holds a lookup's result: a title that is never null, plus public stat fields left at 0 unless
 * the lookup sets them.
 */
package com.mivorio.dev633959.app858346;

/**
 * What a track-info lookup found: for a live stream, its server's stats and current song.
 */
public class ResolvedTrack
{
    /**
     * A single shared instance, so "nothing found" is tested with ==; its public fields are seen
     * by every holder.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack("");

    /**
     * 0 when the server is offline.
     */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String title;

    public ResolvedTrack(String title)
    {
        this.title = title != null ? title : "";
    }

    /**
     * Nothing found; compared by identity.
     */
    public static ResolvedTrack empty()
    {
        return EMPTY;
    }

    public String getTitle()
    {
        return title;
    }
}
