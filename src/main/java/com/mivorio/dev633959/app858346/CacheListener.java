/*
 * Declares only the nested callback through which a follower learns an entry's new status, keyed
 * by the track's uri.
 */
package com.mivorio.dev633959.app858346;

/**
 * Something that follows the audio cache table.
 */
public interface CacheListener
{
    /**
     * Told of every status change of a table's entry.
     */
    interface Callback
    {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
