package com.mivorio.dev633959.app858346;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache table for the current cache file and drives the downloader, saver, loader
 * and updater services. Their results come back as local broadcasts to the receivers registered in
 * onCreate. Tables for other cache files live in the static cacheMaps, keyed by file name.
 */
public class AudioCacheService extends Service implements CacheListener {
    public AudioCacheService()
    {
    }
    
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new binder wrapping this service.
        return new ServiceBinder<>(this);

    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a reference to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    
        // Create our notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    
        // Create the notification channel if needed
        NotificationChannel channel;
        // Channels exist only on API 26 and later. The id "audio_cache" must match the one given
        // to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on a secure lock screen. With low importance and no light, vibration or
            // badge, download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    
        // If we don't already have a table, create it
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP))
        {
            cacheMap = new AudioCacheMap(mapCallback);
        }
    
        // Assign the status callback
        cacheMap.statusCallback = statusCallback;
    
        // Create the downloader receiver if needed and register it
        if (downloaderReceiver == null)
        {
            // Create a filter to use for downloader broadcasts
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev633959.app858346.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev633959.app858346.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev633959.app858346.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev633959.app858346.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev633959.app858346.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
            // Create and register the receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        
        }
    
        // Create the saver receiver if needed and register it
        if (saverReceiver == null)
        {
            // Create a filter to use for saver broadcasts
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev633959.app858346.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev633959.app858346.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev633959.app858346.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
            // Create and register the receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset so a stale name cannot make startSaver skip the first save.
                savingFile = "";
            }
        }
    
        // Create the loader receiver if needed and register it
        if (loaderReceiver == null)
        {
            // Create a filter to use for loader broadcasts
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev633959.app858346.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev633959.app858346.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev633959.app858346.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev633959.app858346.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
            // Create and register the receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Reset so a stale name cannot make startLoader skip the first load.
                loadingFile = "";
            }
        }
    
        // Create the updater receiver if needed and register it
        if (updaterReceiver == null)
        {
            // Create a filter to use for updater broadcasts
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev633959.app858346.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev633959.app858346.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev633959.app858346.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action, since a null action throws here. Unknown
        // actions fall through to the return.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev633959.app858346.AudioCache.action.START"))
        {
        
        }
        else if (action.equals("com.mivorio.dev633959.app858346.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FILENAME");
            // If no filename supplied, default to the current file
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0))
                    fileName = currentFile;
            }
        
            // If we only need to save if changed, check if the table has changed
            if (intent.getBooleanExtra("com.mivorio.dev633959.app858346.extra.ONLY_IF_CHANGED", false)) {
                // If it hasn't changed, don't save
                if (!hasChangedSinceSave())
                    return(START_NOT_STICKY);
            }
        
            // Process the save
            saveCache(fileName);
        }
        else if (action.equals("com.mivorio.dev633959.app858346.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FILENAME");
            // If no filename supplied, default to the current file
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0))
                    fileName = currentFile;
            }
        
            // Process the load
            startLoader(fileName);
        }
        else if (action.equals("com.mivorio.dev633959.app858346.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev633959.app858346.AudioCache.action.DOWNLOAD"))
        {
            // Get the URI
            String fromUri = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FROM_URI");
        
            // Get whether to overwrite, default to false
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev633959.app858346.extra.OVERWRITE", false);
        
            // Get whether we want to auto-play
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY", false);
        
            // Get the pending intent
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY_INTENT");
        
            // Call the download method
            download(fromUri, overwrite, autoPlay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev633959.app858346.AudioCache.action.DELETE"))
        {
            // Get the fromUri
            String fromUri = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FROM_URI");
        
            // Call the delete method
            deleteCache(fromUri);
        }
    
        // The system will not recreate the service just to redeliver an intent after killing it.
        return(START_NOT_STICKY);
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind when clients bind again after all have unbound.
        return true;
    }
    
    @Override
    public void onDestroy() {
    
        // Unregister our broadcast receivers
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the saveIfChanged below start even if a save of the
            // same file was still running. Its result is no longer received, since the receivers
            // are gone by then.
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
    
        // In case we haven't yet saved the cache, do it now
        saveIfChanged();
    
        // Detach the callbacks from the table
        if (cacheMap != null) {
            // The table may stay in the static cacheMaps after this service is gone, so the
            // callbacks pointing back into this instance are detached.
            cacheMap.statusCallback = null;
            cacheMap.mapCallback = null;
        }
    
        // Set to null in case we get called again
        cacheMap = null;
    
        // Call super
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    
    private void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }
    
    /**
     * Requires a non-null name; an empty one is ignored, as is the name already current. On the
     * first assignment (no current file yet), the entries collected so far are merged into the new
     * file's table. On later switches, the outgoing table is stored and saved under its own name,
     * and the new one starts without merging. With no table at all it goes straight to
     * switchToFile.
     */
    public void setCurrentFile(String fileName) {
        // Sanity check the filename
        if (fileName.length() <= 0)
            return;
        
        if (cacheMap != null) {
            // Don't try to set the current file to the same thing
            if (fileName.equals(currentFile))
                return;
            
            // With no current file yet, merge the current table into the new one
            if ((currentFile == null) || (currentFile.length() <= 0)) {
                switchToFile(fileName, true);
                return;
            }
            
            // Keep the current table stored under the current file name
            putCacheMap(currentFile, cacheMap);
                
            // Save the current cache to disk so we don't lose anything
            saveCache(currentFile);
        }
        
        // Initialize for the new file
        switchToFile(fileName, false);
    }
    
    boolean isPending(@Nullable String fromUri) {
        return (pendingDownloads != null) &&
                (fromUri != null) &&
                pendingDownloads.contains(fromUri);
    }
    
    public boolean downloadFile(@Nullable String fromUri) {
        return download(fromUri, false, false, null);
    }
    
    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The current file name goes along as
     * AUDIO_CACHE_FILENAME, the extra the downloader receiver matches against currentFile.
     */
    public void cancelDownload(@Nullable String fromUri) {
        // Bail if we don't have a cacheMap or file URI
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0))
            return;

        // If the entry doesn't exist or isn't downloading do nothing
        CacheItem.Status status = cacheMap.getStatus(fromUri);
        if ((status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING))
            return;
    
        // Create an intent
        Intent downloaderIntent = new Intent("com.mivorio.dev633959.app858346.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    
        // Store the extras in the intent
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.TIMESTAMP", System.currentTimeMillis());
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.AUDIO_CACHE_FILENAME", currentFile);
    
        // Start the downloader service
        startService(downloaderIntent);
    }
    
    /**
     * Returns false when nothing was attempted: no table, no URI, offline, or not cached. True
     * means the entry was reset or a delete task was started; that task's outcome arrives later as
     * a DELETED or ERROR broadcast. An entry with no recorded path returns true without any
     * change.
     */
    public boolean deleteCache(final @Nullable String fromUri) {
        // Bail if we don't have a cacheMap
        if (cacheMap == null)
            return(false);
    
        // Bail if no URI supplied
        if ((fromUri == null) || (fromUri.length() <= 0))
            return(false);
    
        // Ensure we are on a network so we can do the delete
        if (!NetworkState.isOnline())
            return(false);
    
        // Bail if it isn't in the cache
        if (!cacheMap.isCached(fromUri))
            return(false);
    
        // Get the absolute path to the local file
        final String path = cacheMap.getPath(fromUri);
        if ((path == null) || (path.length() <= 0))
            return(true);
    
        // If the physical file doesn't exist, just update the entry
        File file = new File(path);
        // With the file already gone, the entry is reset quietly, without a DELETED broadcast.
        if (!file.exists()) {
            cacheMap.setPinned(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            return(true);
        }
    
        // Create a task to delete this item
        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // cacheMap is the field as read when the task finishes. It may be a different
                // table if the current file changed in the meantime, or none once destroyed.
                if (success) {
                    setPinned(fromUri, false);
                    setStatus(fromUri, CacheItem.Status.READY);
                    broadcastDeleted(fromUri, path);
                }
                else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
    
        // Run the task
        deleteTask.execute(path);
    
        return(true);
    }
    
    public CacheItem getItem(String fileName)
    {
        if (cacheMap != null)
            return(cacheMap.getItem(fileName));
        else
            return CacheItem.empty();
    }
    
    public boolean isTracked(String fileName)
    {
        if (cacheMap != null)
            return(cacheMap.contains(fileName));
        else
            return false;
    }
    
    public boolean isCached(String fileName)
    {
        if (cacheMap != null)
            return(cacheMap.isCached(fileName));
        else
            return false;
    }
    
    public String getCachePath(String fileName)
    {
        if (cacheMap != null)
            return(cacheMap.getPath(fileName));
        else
            return "";
    }
    
    public void setItemValue(String fromUri, int value)
    {
        if (cacheMap != null)
            cacheMap.setItemValue(fromUri, value);
    }
    
    public void setStatus(String fromUri, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }
    
    public void setPinned(String fromUri, boolean pinned)
    {
        if (cacheMap != null)
            cacheMap.setPinned(fromUri, pinned);
    }
    
    /**
     * "" means no cache file has been chosen yet. setCurrentFile treats that as the first
     * assignment and merges.
     */
    private String currentFile = "";
    private String pendingFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight, "" when none. It drops duplicate saves and filters saver
     * broadcasts for other names.
     */
    private String savingFile;
    /**
     * Name of the load in flight, "" when none. It drops duplicate loads and filters loader
     * broadcasts for other names.
     */
    private String loadingFile;
    /**
     * Set on each status change and after a load is applied; compared with lastSaveTime by
     * hasChangedSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    
    // Create a default callback to handle events from the cache map
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    
    /**
     * Created with the instance; onCreate replaces it only if it is missing or the EMPTY_MAP
     * placeholder.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingDownloads;
    /**
     * Lowered only through onDownloadFinished, which saves the table and leaves the foreground
     * when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Static, so stored tables outlive any one service instance and can be looked up by file name.
     * It is created on the first put and is not cleared in onDestroy, so a table stored here stays
     * reachable after the service stops.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * When no table is stored for fileName, a fresh one is stored and a load is started to fill it;
     * if loadNewFile is set, the fresh one starts with the current table's entries, which the
     * loaded table absorbs in turn. When one is stored, it gets this service's
     * callbacks. If loadNewFile is set, it also absorbs the entries of the current table, then
     * replaces it. currentFile is updated on both paths. A null or empty name finds no stored
     * table and is neither stored nor loaded, yet still becomes currentFile.
     */
    private void switchToFile(@Nullable String fileName, boolean loadNewFile)
    {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            // Create a fresh cacheMap to store the new state
            AudioCacheMap oldMap = cacheMap;
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusCallback = statusCallback;
            if (loadNewFile && (oldMap != null))
                cacheMap.mergeFrom(oldMap);
        
            // Place it into storage
            putCacheMap(fileName, cacheMap);
        
            // Now asynchronously load the data to populate the table
            startLoader(fileName);
        }
        else
        {
            // Assign callbacks to the old map
            newMap.mapCallback = mapCallback;
            newMap.statusCallback = statusCallback;
        
            // Merge the contents of the current cacheMap into the newMap
            // if we already have one loaded.
            if (loadNewFile && (cacheMap != null) && (newMap != cacheMap))
                newMap.mergeFrom(cacheMap);
        
            // Replace the cacheMap with the one loaded
            cacheMap = newMap;
        }
    
        // Save the file name
        currentFile = fileName;
    }
    
    /**
     * Folds the current table into the table loaded for mergeFile and makes the result the current
     * table under currentFile. It then deletes mergeFile from app-private storage and records it
     * as not found. Returns false, changing nothing, for an empty name, the current file, or a
     * name with no loaded table.
     */
    private boolean switchAndDelete(@Nullable String mergeFile) {
        // Bail if no file supplied
        if ((mergeFile == null) || (mergeFile.length() <= 0))
            return(false);
    
        // Bail if it matches the current file
        if (mergeFile.equals(currentFile))
            return(false);
    
        // Get the map for the mergeFile
        AudioCacheMap newMap = getCacheMap(mergeFile);
        if (newMap == null)
            return(false);
    
        // Swap out the cacheMap with the one loaded
        if (newMap != null) {
            // Assign callbacks to the old map
            newMap.mapCallback = mapCallback;
            newMap.statusCallback = statusCallback;
        
            // Merge the contents of the current cacheMap into the newMap
            if ((newMap != cacheMap) && (cacheMap != null))
                newMap.mergeFrom(cacheMap);
        
            // Replace the cacheMap with the one loaded
            cacheMap = newMap;
        
            // Store the new cache map under the current file name
            putCacheMap(currentFile, cacheMap);
        }
    
        // Now we can delete the file.
        final File file = getFileStreamPath(mergeFile);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            // Create a task to delete this item
            final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                }
            });
        
            // Run the task
            deleteTask.execute(path);
        }
    
        // Add it to SharedPreferences
        markNotFound(AudioCacheService.this, mergeFile);
    
        // Remove the cacheMap from our stash
        if ((mergeFile != null) && (mergeFile.length() > 0)) {
            if (cacheMaps != null) {
                cacheMaps.remove(mergeFile);
            }
        }
    
        return(true);
    }
    
    /**
     * mergeFile must not be null. A name already marked by markNotFound is skipped for good, as is
     * the current file. The result arrives as a loader broadcast with MERGE_AND_DELETE set, which
     * the loader receiver routes to switchAndDelete. These loads do not go through startLoader and
     * do not set loadingFile.
     */
    public void mergeAndDelete(String mergeFile)
    {
        // If it is empty, do nothing
        if (mergeFile.length() <= 0)
            return;
        
        // If it has been marked as not found, do nothing
        if (mergeFile.length() > 0)
        {
            // Get SharedPrefs
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            
            // Get the notFound booleans from SharedPrefs
            boolean notFound = (prefs != null) && prefs.getBoolean("notfound_" + mergeFile, false);
            
            // If it has been marked as not found, do nothing
            if (notFound)
                return;
        }
        
        // If it is the current file, do nothing
        if (mergeFile.equals(currentFile))
            return;
        
        // Start the loader for the mergefile in Loader's MergeAndDelete mode
        Intent adIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        adIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILENAME", mergeFile);
        adIntent.putExtra("com.mivorio.dev633959.app858346.extra.MERGE_AND_DELETE", true);
        
        // Start the loader
        startService(adIntent);
    }
    
    private void saveIfChanged()
    {
        // If we don't need to, don't
        if (!hasChangedSinceSave())
            return;
    
        // Call the saver
        startSaver(currentFile, cacheMap);
    }

    /**
     * Both times start at 0, so a fresh instance reports no change until some status callback
     * fires. For example, a change at t=1000 and SAVED at t=1200 give false; another change at
     * t=1300 gives true. lastSaveTime is stamped when the SAVED broadcast arrives, not when the
     * save starts.
     */
    private boolean hasChangedSinceSave()
    {
        return(lastChangeTime > lastSaveTime);
    }

    private CacheListener.Callback statusListener;
    
    /**
     * Every status change the table reports lands here, and that is what marks the table as
     * needing a save.
     */
    private CacheListener.Callback statusCallback = new CacheListener.Callback() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Update the change time
            lastChangeTime = System.currentTimeMillis();
        
            // Broadcast the status change (forwarded from AudioCacheMap)
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
            // Send the extras we were given
            statusIntent.putExtra("com.mivorio.dev633959.app858346.extra.STATUS", status.name());
            statusIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILE", fromUri);
        
            // Send it
            broadcastManager.sendBroadcast(statusIntent);
        
            // If we have a listener, send the event to them too
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    };
    
    /**
     * Stored as the boolean "notfound_" + fileName in the private "AudioCacheService" preferences,
     * the same key mergeAndDelete reads. apply() writes to disk asynchronously, but the in-memory
     * value is visible at once.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String fileName) {
        // If the file name is empty do nothing
        if ((fileName == null) || (fileName.length() <= 0))
            return;
        
        // Get SharedPreferences
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings == null)
            return;
        
        // Get the editor
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        
        // Set the not found indicator
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }
    
    /**
     * Only one load per name at a time. A request for the name in loadingFile is dropped until the
     * loader receiver clears loadingFile on a matching result.
     */
    void startLoader(@Nullable String fileName)
    {
        // Bail if None or already loading it
        if ((fileName == null) || (fileName.length() <= 0) || fileName.equals(loadingFile))
            return;
        
        // Start the loader
        Intent adIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        adIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILENAME", fileName);
        // Set before the service starts, so a repeat request for the same name in the meantime is
        // ignored.
        loadingFile = fileName;
        startService(adIntent);
        
        // If this is the pending file, clear it
        if (fileName.equals(pendingFile))
            pendingFile = "";
    }
    
    
    void broadcastLoaded(String fileName)
    {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.LOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
        // Send the extras we were given
        newIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILENAME", fileName);
    
        // Send it
        broadcastManager.sendBroadcast(newIntent);
    }
    
    void broadcastCancelled(String fileName)
    {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
        // Send the extras we were given
        newIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILENAME", fileName);
    
        // Send it
        broadcastManager.sendBroadcast(newIntent);
    }
    
    /**
     * Sends FILE as "" and no ERROR_MESSAGE, so listeners get no file name with this error.
     */
    void broadcastError()
    {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
        // Send the extras we were given
        newIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILE", "");
    
        // Send it
        broadcastManager.sendBroadcast(newIntent);
    }
    
    void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
        // Send the extras we were given
        newIntent.putExtra("com.mivorio.dev633959.app858346.extra.ERROR_MESSAGE", errorMessage);
        newIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILE", file);
    
        // Send it
        broadcastManager.sendBroadcast(newIntent);
    }
    
    /**
     * The saver intent carries only the file name; the table itself is published in cacheMaps
     * under that name first. A save for the name already in savingFile is dropped, not queued,
     * until a SAVED, CANCELLED or ERROR result for that name clears it. An empty name or a null
     * table also does nothing.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        // If we were given no filename, do nothing
        if ((fileName == null) || (fileName.length() <= 0) || (cacheMap == null) || fileName.equals(savingFile))
            return;
        
        // Create an intent
        Intent adIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        
        // Store this table into storage
        putCacheMap(fileName, cacheMap);
        
        // Place the filename argument so it knows the file to save
        adIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILENAME", fileName);
        
        // Set the saving file
        savingFile = fileName;
        
        // Start the audio cache saver
        ContextCompat.startForegroundService(AudioCacheService.this, adIntent);
    }
    
    /**
     * Built once and reused, so every build shares channel "audio_cache" and the download icon;
     * callers change only the text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
    
        return notificationBuilder;
    }
    
    private void removePending(String fromUri)
    {
        // The set goes back to null when emptied, so null and empty mean the same to isPending.
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }
    
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }
    
    // Return the file name from a URL. Returns empty string if none
    // can be found
    private static String fileNameOf(@Nullable String url)
    {
        if (url == null)
            return "";
    
        // Take the part after the last slash or backslash
        int index = url.lastIndexOf('/');
        // For example, "dir/sub/track.mp3" and "dir\\track.mp3" both give "track.mp3". A forward
        // slash is preferred when both appear, so "a\\b/c.mp3" gives "c.mp3". Input with no
        // separator comes back unchanged, and a trailing separator yields "".
        if (index < 0)
            index = url.lastIndexOf('\\');
        if (index >= 0)
            url = url.substring(index + 1);
    
        // Return it
        return url;
    }
    
    /**
     * Clamped at zero, so extra finish events cannot drive the count negative. On reaching zero,
     * the table is saved if it changed, and the service leaves the foreground, removing the
     * download notification.
     */
    private void onDownloadFinished() {
    
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
    
            // Now that downloading is finished, store the cache
            saveIfChanged();
    
            // Leave the foreground and remove the notification
            stopForeground(true);
        }
    }
    
    
    private void broadcastDownloaded(String fromUri, String file)
    {
        // Create a new intent to broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
        // Populate the extras
        broadcastIntent.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev633959.app858346.extra.TO_PATH", file);
    
        // Broadcast the intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastDeleted(String fromUri, String file)
    {
        // Create a new intent to broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
        // Populate the extras
        broadcastIntent.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev633959.app858346.extra.TO_PATH", file);
    
        // Broadcast the intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    LocalBroadcastManager broadcastManager;
    
    
    /**
     * A null table removes the entry; null or empty names are ignored.
     */
    public static void putCacheMap(@Nullable String fileName, AudioCacheMap audioCacheMap) {
        // Empty filenames are ignored
        if ((fileName == null) || (fileName.length() <= 0))
            return;
        
        // Create the hashtable if needed
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (audioCacheMap != null)
                cacheMaps.put(fileName, audioCacheMap);
            else
                cacheMaps.remove(fileName);
        }
    }
    
    /**
     * Null when the name is empty, nothing has been stored yet, or no table is kept under that
     * name.
     */
    public static AudioCacheMap getCacheMap(@Nullable String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null))
            return cacheMaps.get(fileName);
        else
            return null;
    }
    
    /**
     * Returns true when the URI is already pending, and then nothing is started again. Returns
     * true when the URI is already cached with its file present, after sending ALREADY_IN_CACHE.
     * Returns false for a missing table or URI, or while offline. Returns true once the downloader
     * has been started. The foreground notification is shown on every path past the pending check,
     * and a path that starts no downloader counts as a finished download at once.
     */
    public boolean download(
            @Nullable String fromUri,
            boolean overwrite,
            boolean autoPlay,
            PendingIntent autoplayIntent)
    {
        // If already pending, return success
        if (isPending(fromUri))
            return(true);
    
        // Prepare the normal notification
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
    
        // Add one to the number of active downloads
        activeDownloads++;
    
        // Always start as a foreground process
        startForeground(R.id.audio_download_notification, notification);
    
        // Bail if we are unable to access the audioCache
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            onDownloadFinished();
            return(false);
        }
    
        // If not overwriting, check whether the file exists
        if (!overwrite) {
            if (cacheMap.isCached(fromUri))
            {
                // It was downloaded, get the path to it
                String path = cacheMap.getPath(fromUri);
        
                // Recheck file existence in case it was deleted
                File file = new File(path);
                // A cached entry whose file has vanished falls through and is downloaded again.
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    
                    // Broadcast that it was already downloaded
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.ALREADY_IN_CACHE");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Send the extras we were given
                    newIntent.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.mivorio.dev633959.app858346.extra.TO_PATH", path);
                    
                    // Send it
                    broadcastManager.sendBroadcast(newIntent);
                    
                    // Count it finished and indicate success
                    onDownloadFinished();
                    return (true);
                }
            }
        }
    
        // Bail early if we aren't on a network yet
        if (!NetworkState.isOnline()) {
            onDownloadFinished();
            return(false);
        }
    
        // QUEUED is one of the two states cancelDownload accepts; the downloader receiver moves it
        // to DOWNLOADING.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
    
        // Ensure the cache directory exists
        new File(cacheMap.getDirectory()).mkdirs();
    
        // Compute the tempPath for the temporary file
        String tempPath = cacheMap.getTempPath(fromUri);
    
        // Store that as the destination file
        cacheMap.setPath(fromUri, tempPath);
    
        // Create an intent
        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
    
        // Store the extras in the intent
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI", fromUri);
        // This is the temp path just stored, so the downloader writes to the temporary file.
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY", autoPlay);
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY_INTENT", autoplayIntent);

        // Do not overwrite an existing file
        downloaderIntent.putExtra("com.mivorio.dev633959.app858346.extra.OVERWRITE", false);
    
        // Content types that should be rejected
        ArrayList<String> mimeTypes = new ArrayList<>();
        // A text/html response is to be rejected instead of being stored as audio.
        mimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.mivorio.dev633959.app858346.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
    
        // Start the downloader service
        startService(downloaderIntent);
    
        // Add it to the pending download hashtable
        addPending(fromUri);
    
        return(true);
    }
    

    /**
     * Loader results. A plain LOADED is applied only if its name is still currentFile, so a load
     * that finishes after a switch does not replace the table. Merge-and-delete results are
     * matched by their flag, not by loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Do different things depending on the intent action
            String intentAction = intent.getAction();
        
            // The Loaded action is when a cache file has been loaded
            if ("com.mivorio.dev633959.app858346.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                // Get the file name that was loaded
                String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FILENAME");
            
                // Must actually have a file name
                if ((fileName == null) || (fileName.length() <= 0))
                    return;
    
                // See if this was the mergeAndDelete variant
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev633959.app858346.extra.MERGE_AND_DELETE", false);
                // switchAndDelete returns false when no table was loaded for the name, and then
                // nothing is broadcast.
                if (mergeAndDelete) {
                    // See if we can merge and delete now
                    if (switchAndDelete(fileName)) {
                        // Recompute when we have created our local changes
                        lastChangeTime = System.currentTimeMillis();
        
                        // Broadcast that the load is complete
                        broadcastLoaded(fileName);
                    }
                }
                else {
                    // Only switch to the new file if it is the one we last asked for
                    if (fileName.equals(currentFile)) {
                        // Now we can combine back into the loaded table
                        switchToFile(fileName, true);
        
                        // Clear the pendingFile as it was just loaded
                        if (fileName.equals(pendingFile))
                            pendingFile = "";
        
                        // Recompute when we have created our local changes
                        lastChangeTime = System.currentTimeMillis();
        
                        // Broadcast that the load is complete
                        broadcastLoaded(fileName);
        
                        // Indicate no longer loading
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev633959.app858346.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                // Get the file name we were processing
                String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FILENAME");
            
                // If it matches the one we are waiting for, clear the loadingFile
                if (fileName != null) {
                    // Only the load this service is waiting for is reported as cancelled.
                    if (fileName.equals(loadingFile)) {
                        broadcastCancelled(fileName);
                    
                        // Clear the loadingFile
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev633959.app858346.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                // Get the file name we were processing
                String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FILENAME");
    
                // See if this was a mergeAndDelete
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev633959.app858346.extra.MERGE_AND_DELETE", false);
                // Marked so mergeAndDelete never requests this name again.
                if (mergeAndDelete) {
                    // Add it to SharedPreferences
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    // If it matches the one we are waiting for, clear the loadingFile
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        // Broadcast that an error occurred loading it
                        broadcastError();
        
                        // Indicate no longer loading
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev633959.app858346.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                // Get the file name we were processing
                String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FILENAME");
    
                // See if this was a mergeAndDelete
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev633959.app858346.extra.MERGE_AND_DELETE", false);
                // A failed merge-and-delete load is not marked not found, so mergeAndDelete may
                // request it again later.
                if (!mergeAndDelete) {
                    // If it matches the one we are waiting for, clear the loadingFile
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        // Broadcast that an error occurred loading it
                        broadcastError();
        
                        // Indicate no longer loading
                        loadingFile = "";
                    }
                }
            }
        }
    }
    
    /**
     * Results of the updater, which is started for downloads belonging to a cache file other than
     * the current one. Only keys still in pendingDownloads count toward activeDownloads. SAVED is
     * rebroadcast as DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the intent action
            String intentAction = intent.getAction();
        
            // The Saved action is when the updater has stored a downloaded file
            if ("com.mivorio.dev633959.app858346.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                // Get the key this indicates which file this was
                String key = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.KEY");
            
                // Do nothing if no key supplied
                if ((key == null) || (key.length() <= 0))
                    return;
            
                // Get the path this is the new path to the file
                String path = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.PATH");
            
                // Handle autoplay if requested
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY", false);
                // A cancelled PendingIntent is ignored, and the rest of the handling still runs.
                if (autoPlay) {
                    PendingIntent pi = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // Ignore
                        }
                    }
                }
            
                // Was this already pending? If so, it is handled one way...
                if (isPending(key)) {
                    // Remove from pending downloads
                    removePending(key);
                
                    // Broadcast that it was downloaded
                    broadcastDownloaded(key, path);
                
                    // Update the count of active downloads
                    onDownloadFinished();
                } else {
                    // Broadcast that it was downloaded
                    broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev633959.app858346.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                // Get the key this indicates which file this was
                String key = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.KEY");
            
                // Do nothing if no key supplied
                if ((key == null) || (key.length() <= 0))
                    return;
            
                // Was this already pending? If so, it is handled one way...
                if (isPending(key)) {
                    // Remove from pending downloads
                    removePending(key);
                
                    // Update the count of active downloads
                    onDownloadFinished();
                }
            } else if ("com.mivorio.dev633959.app858346.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                // Get the key this indicates which file this was
                String key = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.KEY");
            
                // Do nothing if no key supplied
                if ((key == null) || (key.length() <= 0))
                    return;
            
                // Was this already pending? If so, it is handled one way...
                if (isPending(key)) {
                    // Remove from pending downloads
                    removePending(key);
                
                    // Update the count of active downloads
                    onDownloadFinished();
                }
            }
        }
    }
    
    /**
     * Copies all extras of the downloader broadcast, AUTOPLAY and AUTOPLAY_INTENT among them. KEY
     * and PATH are set afterwards, so they take precedence over copied extras of the same name.
     * Does nothing unless the cache file name, URI and path are all non-empty.
     */
    private void startUpdater(String currentFile, String fromUri, String file, Intent intent)
    {
        // If any of the required fields are null or empty, do nothing
        if ((currentFile == null) || currentFile.isEmpty() ||
                (fromUri == null) || fromUri.isEmpty() ||
                (file == null) || file.isEmpty())
            return;
        
        // Create an intent to start the AudioCacheUpdater
        Intent newIntent = new Intent("com.mivorio.dev633959.app858346.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        
        // Pass the extras from the intent we received
        if (intent != null)
            newIntent.putExtras(intent.getExtras());
        
        // Specify the file it applies to
        newIntent.putExtra("com.mivorio.dev633959.app858346.extra.AUDIO_CACHE_FILENAME", currentFile);
        
        // Populate the fromUri and file to store
        newIntent.putExtra("com.mivorio.dev633959.app858346.extra.KEY", fromUri);
        newIntent.putExtra("com.mivorio.dev633959.app858346.extra.PATH", file);
        
        // Start the service
        ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
        
            // Check whether this is for the current table
            String cacheFileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.AUDIO_CACHE_FILENAME");
            // True when the broadcast names currentFile as its cache file. Broadcasts for another
            // file are still handled when the URI is in the current table; all others are ignored.
            // The exception is DOWNLOADED, which is also handed to the updater for its own file.
            // In each branch the pending check is taken before removePending, since removal would
            // make it false.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFile);
        
            // If we got a downloading, we want to track it
            if ("com.mivorio.dev633959.app858346.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                // Get the fromUri
                String fromUri = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FROM_URI");
            
                // Do nothing if not valid
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
            
                // If we aren't supposed to track this file, do nothing
                if (!isCurrent && !cacheMap.contains(fromUri))
                    return;
            
                // Get the file it will be downloaded to
                String file = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.TO_PATH");
            
                // Mark it as downloading
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            
                // Add it to the pending hashtable
                addPending(fromUri);
            
                // Broadcast the change
                Intent newIntent = new Intent();
                newIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.DOWNLOADING");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
                // Send the extras we were given
                newIntent.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI", fromUri);
                newIntent.putExtra("com.mivorio.dev633959.app858346.extra.TO_PATH", file);
            
                // Send it
                broadcastManager.sendBroadcast(newIntent);
            }
        
            // The Downloaded action is when we have completed downloading a file
            if ("com.mivorio.dev633959.app858346.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                // Get the fromUri this indicates which file this was
                String fromUri = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                
                    // Only process it if it is in our cacheMap
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Get the absolute path to the file
                        String file = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.TO_PATH");
                        
                        // A finished download is pinned; deleteCache clears the pin again when the
                        // file is removed.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        
                        // See whether we asked for auto-play
                        if (intent.getBooleanExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        
                        // Only count it as finished if it belongs to the current file or was pending
                        boolean decrementActiveDownloads = isCurrent || isPending(fromUri);
                        
                        // Remove from pending downloads
                        removePending(fromUri);
                        
                        // Broadcast that it was downloaded
                        broadcastDownloaded(fromUri, file);
                        
                        // Update the count of active downloads if not "extraneous"
                        if (decrementActiveDownloads)
                            onDownloadFinished();
                    }
                    
                    // If it is not the current file, we will set the downloaded state
                    if (!isCurrent) {
                        // Get the absolute path to the file
                        String file = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.TO_PATH");
                        
                        // Start an updater for this cache
                        startUpdater(cacheFileName, fromUri, file, intent);
                    }
                }
            } else if ("com.mivorio.dev633959.app858346.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                // Get the fromUri this indicates which file this was
                String fromUri = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FROM_URI");
            
                // Do nothing if not valid
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                
                // If we aren't supposed to track this file, do nothing
                if (!isCurrent && !cacheMap.contains(fromUri))
                    return;
            
                // Get the progress and total
                long progressBytes = intent.getLongExtra("com.mivorio.dev633959.app858346.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev633959.app858346.extra.TOTAL_BYTES", 0);
            
                // Post a notification
                // Show the file name of the destination path
                String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.TO_PATH");
                if (fileName != null)
                    fileName = fileNameOf(fileName);
                else
                    fileName = "";
            
                // The builder is shared, so the text and progress set here carry over to later
                // builds. Both values are in bytes.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
            
                // Same id as the foreground notification from download, so this replaces that
                // notification in place rather than adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivorio.dev633959.app858346.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                // Get the fromUri this indicates which file this was
                String fromUri = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FROM_URI");
            
                // Do nothing if not valid
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                
                // If we aren't supposed to track this file, do nothing
                if (!isCurrent && !cacheMap.contains(fromUri))
                    return;
            
                // Mark it as cancelled
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
            
                // If it was this file, remove it from "extraneous" downloads
                boolean decrementActiveDownloads = isCurrent || isPending(fromUri);
            
                // Remove from pending downloads
                removePending(fromUri);
            
                // Update the count of active downloads if not "extraneous"
                if (decrementActiveDownloads)
                    onDownloadFinished();
            } else if ("com.mivorio.dev633959.app858346.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                // Get the fromUri this indicates which file this was
                String fromUri = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FROM_URI");
            
                // Do nothing if not valid
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                
                // If we aren't supposed to track this file, do nothing
                if (!isCurrent && !cacheMap.contains(fromUri))
                    return;
            
                // Mark it as failed
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
            
                // Send the error from downloader to the listener
                String errorMessage = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.ERROR_MESSAGE");
                // Without a message, the generic ERROR with an empty FILE extra is sent instead.
                if ((errorMessage == null) || (errorMessage.length() <= 0)) {
                    broadcastError();
                }
                else
                {
                    // Broadcast the error message
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.ERROR");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Send the extras we were given
                    newIntent.putExtra("com.mivorio.dev633959.app858346.extra.ERROR_MESSAGE", errorMessage);
                    newIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILE", fromUri);
                    
                    // Send it
                    broadcastManager.sendBroadcast(newIntent);
                }
            
                // If it was this file, remove it from "extraneous" downloads
                boolean decrementActiveDownloads = isCurrent || isPending(fromUri);
            
                // Remove from pending downloads
                removePending(fromUri);
            
                // Update the count of active downloads if not "extraneous"
                if (decrementActiveDownloads)
                    onDownloadFinished();
            }
        }
    }
    
    
    /**
     * Saver results. Only the name in savingFile is acted on. Every outcome clears savingFile so
     * the next save for that name can start. Every outcome then starts the loader for pendingFile
     * if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Do different things depending on the intent action
            String intentAction = intent.getAction();
        
            // The Saved action is when the cache file has been written
            if ("com.mivorio.dev633959.app858346.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                // Get the file name that was saved
                String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FILENAME");
            
                // Must be the file we are saving
                if ((fileName == null) || !fileName.equals(savingFile))
                    return;
            
                // Record the current time as the last time a save finished
                lastSaveTime = System.currentTimeMillis();
            
                // Broadcast that the save is complete
                Intent newIntent = new Intent();
                newIntent.setAction("com.mivorio.dev633959.app858346.AudioCache.broadcast.SAVED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
                // Send the extras we were given
                newIntent.putExtra("com.mivorio.dev633959.app858346.extra.FILENAME", fileName);
            
                // Send it
                broadcastManager.sendBroadcast(newIntent);
            
                // Indicate no longer saving
                savingFile = "";
            
                // If another file is pending, load it now
                if ((pendingFile != null) && (pendingFile.length() > 0)) {
                    // Start the loader
                    startLoader(pendingFile);
                
                    // Clear the pending file as it is busy now
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev633959.app858346.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                // Get the file name we were processing
                String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FILENAME");
            
                // If it matches the one we are waiting for, clear the savingFile
                if ((fileName == null) || !fileName.equals(savingFile))
                    return;
            
                // Broadcast that saving was cancelled
                broadcastCancelled(fileName);
            
                // Indicate no longer saving
                savingFile = "";
            
                // If another file is pending, load it now
                if ((pendingFile != null) && (pendingFile.length() > 0)) {
                    // Start the loader
                    startLoader(pendingFile);
                
                    // Clear the pending file as it is busy now
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev633959.app858346.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                // Get the file name we were processing
                String fileName = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.FILENAME");
            
                // If it matches the one we are waiting for, clear the savingFile
                if ((fileName == null) || !fileName.equals(savingFile))
                    return;
            
                // Broadcast that an error occurred saving it
                broadcastError();
            
                // Indicate no longer saving
                savingFile = "";
            
                // If another file is pending, load it now
                if ((pendingFile != null) && (pendingFile.length() > 0)) {
                    // Start the loader
                    startLoader(pendingFile);
                
                    // Clear the pending file as it is busy now
                    pendingFile = "";
                }
            }
        }
    }
}
