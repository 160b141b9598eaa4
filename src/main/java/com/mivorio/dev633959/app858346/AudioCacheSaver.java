/*
 * Runs on the IntentService worker thread and saves the table that AudioCacheService holds under
 * the FILENAME extra, using AudioCacheMap.write. Every start first puts the service in the
 * foreground with the notification that AudioCacheUpdater shares, so the save can finish with no
 * screen open. The outcome goes out as a local broadcast ending in SAVED, CANCELLED or ERROR,
 * carrying the file name.
 */
package com.mivorio.dev633959.app858346;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache table that AudioCacheService published under the file name, in the
 * foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev633959.app858346.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id 3, so the two services each own their own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache's helper services show while they run in the foreground.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called for each start before super queues the intent, so the service is in the
        // foreground before onHandleIntent runs.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        // true also removes the notification, not just the foreground status.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR covers both a table that is no longer published and a write that failed.
        String result = "ERROR";
        // Checked before writing, so no file is touched once the service is being destroyed.
        if (cancelled)
        {
            result = "CANCELLED";
        } else if (map != null)
        {
            try
            {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
