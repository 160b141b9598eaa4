/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. A load reads a named file, rejects
 * it if too old, and caches the result in a static field. An expand builds a larger playlist from
 * that cached one plus four string-array resources, and can then save it. A save writes whatever
 * is cached. Every status change is committed to SharedPreferences, so static helpers can query
 * progress without a service instance. A cancel request is caught in onStartCommand on the main
 * thread and reaches the worker through volatile fields.
 */
package com.mivorio.dev633959.app858346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448390_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the last status under the key "STATUS";
     * getPrefix derives from it as well.
     */
    private static final String PREFS_NAME = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager";

    /**
     * Actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand before it is
     * queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent by broadcaster; NOT_LOADED and ERROR carry the status
     * name in EXTRA_STATUS.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * constants rather than rebuild the strings.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev633959.app858346.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev633959.app858346.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev633959.app858346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a single service instance. Load and expand write it on success, and
     * expand and save read it, so an expand or save needs an earlier load or setCachedPlaylist.
     */
    private static Playlist cachedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread and replaces these objects.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status, read when building NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked after a load and before an expand; nothing in this class
     * clears it again.
     */
    private volatile boolean cancelled;

    public Audio448390_PlaylistManager() {
        super("Audio448390_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because it only applies when
     * maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio448390_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() { return PREFS_NAME + "."; }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * These checks read the last committed status, not whether a worker is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcaster exists for every send
        // below.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // The loader is cancelled by writing its state field directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra given, the limit is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
                // A null or empty name ends with ERROR_LOADING; a null name is left out of the
                // error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // The result is dropped if a cancel reached this service, the loader or the
                // expander while loading; CANCELLED_LOADING then replaces whatever status
                // loadPlaylist set.
                if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                    if(playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cached before the broadcast goes out, so receivers can fetch it at
                            // once through getCachedPlaylist.
                            cachedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A null result leaves its reason in status: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported itself
                        // finished.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the playlist cached by an earlier load; without one it
                // fails with ERROR_EXPANDING.
                Playlist smallPlaylist = cachedPlaylist;
                if(smallPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = smallPlaylist.id;
                // Each id defaults to 0 when absent, so callers must supply all four array
                // resource ids.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, so saving then depends only on the flag, and
                // savePlaylist reports ERROR_SAVING for the null name.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources resources;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, smallPlaylist.id);
                    return;
                }
                else if (smallPlaylist != null && (resources = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(smallPlaylist.id, smallPlaylist.folder);
                    if(expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);

                        // A local reference keeps using this expander even if the volatile field
                        // is reassigned. The small playlist's shuffle, repeat, fallback and tag
                        // settings carry over to the result.
                        Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.shuffleMode = smallPlaylist.shuffleMode;
                        currentExpander.repeatMode = smallPlaylist.repeatMode;
                        currentExpander.fallbackStrategy = smallPlaylist.fallbackStrategy;
                        currentExpander.tag = smallPlaylist.tag;

                        playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // onStartCommand or onDestroy may cancel the expander while expand runs; the built
                // playlist is then dropped and not cached.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the new playlist before the broadcast and before any
                    // save; a save then moves the status from EXPANDED on to SAVING and SAVED or
                    // ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached, whether it was loaded or expanded; with nothing
                // cached, savePlaylist reports ERROR_SAVING.
                Playlist playlist = cachedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, instead of waiting
            // behind queued work. stopSelf leads to onDestroy, and the intent is still handed to
            // super, so it later reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the loader ends cancelled or finished, when the file is stale, missing or
     * unreadable. Only the fresh path builds a playlist, sets FRESH and tells AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFinished()) {
                    return playlist;
                }
                // Age is measured from when this load began. With maxAge 86,400,000 and
                // lastModified 90,000,000 ms before loadStart, age exceeds maxAge and the result
                // is STALE. A negative age, meaning a timestamp after loadStart, is also STALE.
                long age = loadStart - loader.lastModified;
                if(maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping this playlist, and status is SAVING, so
            // onDestroy leaves this save running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty name, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is updated first, then commit writes synchronously, so getStatus sees the new
     * value when this returns; the blocking write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
