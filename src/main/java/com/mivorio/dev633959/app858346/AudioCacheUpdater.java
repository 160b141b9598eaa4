/*
 * Handles only SET_DOWNLOADED on the IntentService worker thread. It takes the table from
 * AudioCacheService if that table is still in memory, or else from disk, or else starts a new one.
 * It records the key's downloaded path, pins the item, marks it DOWNLOADED, and saves the table.
 * Like AudioCacheSaver it runs in the foreground from each start. The outcome goes out as a local
 * broadcast ending in SAVED, CANCELLED or ERROR, echoing the key, the path, the autoplay flag and
 * any autoplay PendingIntent so the receiver can start playback.
 */
package com.mivorio.dev633959.app858346;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache table other than the current one, and saves that table,
 * in the foreground, as it is started.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev633959.app858346.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Uses the same notification as AudioCacheSaver, but under id 3 so the two never replace
        // each other's notification.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns without a broadcast, so no reply is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try
        {
            // A table still held in memory is updated in place, so its next save keeps the change.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
            {
                try
                {
                    // An unreadable table throws an IOException here, which skips the update and
                    // reports ERROR.
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e)
                {
                    // A missing file starts an empty table, and the write below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // The path and pin are set before the status, so a status callback on an in-memory
            // table already sees them when DOWNLOADED is reported.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Checked after the update, so an in-memory table keeps the change even when
            // cancelling skips the save.
            if (cancelled)
            {
                result = "CANCELLED";
            } else
            {
                map.write(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // Copied only when present, so the receiver can test the extra for null to see whether one
        // was sent.
        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null)
        {
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
