/*
 * Runs on the IntentService worker thread, one request at a time. It reads the cache table named
 * by the FILENAME extra, publishes it through AudioCacheService.putCacheMap unless the service is
 * being destroyed, and reports the outcome as a local broadcast. The broadcast action ends in
 * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The file name and the merge-and-delete flag are sent
 * back so the receiver can match the reply to its request.
 */
package com.mivorio.dev633959.app858346;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved audio cache table and publishes it with AudioCacheService.putCacheMap before
 * telling the cache service it is loaded.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev633959.app858346.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try
        {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);
            // Checked after the read, so a table read while the service was being destroyed is
            // dropped instead of published.
            if (cancelled)
            {
                result = "CANCELLED";
            } else
            {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        } catch (IOException e)
        {
            result = "ERROR";
        }
        // Any other IOException, including an unreadable table, gives ERROR and no table is
        // published.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Passed through unread: this class neither merges nor deletes, and the flag only travels
        // back to the requester.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
