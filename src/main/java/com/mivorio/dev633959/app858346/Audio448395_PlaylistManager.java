/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in a
 * static field that other code reads and sets, and reports each outcome as a local broadcast.
 * Every step records a status both in a volatile field and in private SharedPreferences, so the
 * static status helpers can read it without the service instance. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the run and cancels the live loader or
 * expander. The worker checks those flags after the work returns. Expanding and saving act on the
 * current playlist, so a load or setCurrentPlaylist must come first.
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

public class Audio448395_PlaylistManager extends IntentService {

    /**
     * The base of every action and broadcast action name here; getActionPrefix appends
     * "PlaylistManager." to it, which matches the start of each of those names but not the extra
     * keys.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev633959.app858346.Audio448395.";

    private final static String ACTION_LOAD                  = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private final static String ACTION_CANCEL                = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private final static String ACTION_EXPAND                = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE                  = ACTION_PREFIX + "PlaylistManager.action.SAVE";

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so any successful read is
     * accepted; an intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD, null, context, Audio448395_PlaylistManager.class)
                .putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME", filename)
                .putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    }

    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a cancel intent in onStartCommand; the worker checks it after a
     * load and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio448395_PlaylistManager() {
        super("Audio448395_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through this manager, so it must exist before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day; 0 or a negative value disables the age check in
                // loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist;
                // A null or empty name ends with ERROR_LOADING; a null name also leaves the
                // FILENAME extra off the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }

                // Runs after loading returns, so a playlist read successfully is still dropped if
                // a cancel arrived meanwhile, and CANCELLED_LOADING overrides whatever status
                // loadPlaylist set. A cancelled expander left from an earlier EXPAND on this
                // instance also ends the load here.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent whatIntent;
                        whatIntent = new Intent();
                        whatIntent.setAction("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        whatIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        whatIntent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME", filename);
                        whatIntent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(whatIntent);
                    }
                } else {
                    Intent whatIntent = new Intent();
                    whatIntent.setAction("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    whatIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is what loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING, so
                    // receivers can tell why no playlist came back.
                    whatIntent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.STATUS", status.name());
                    whatIntent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(whatIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                Playlist expanded = null;
                boolean saveAfterExpanding = false;
                playlist = Audio448395_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // The caller must supply all four resource ids; a missing extra yields 0,
                    // which is not a valid resource id, and getStringArray then throws instead of
                    // returning an array.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test, so the flag is read; savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources;
                        resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel intent arriving during expand can
                            // reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] newFiles = resources.getStringArray(filesResourceId);
                                String[] newTitles = resources.getStringArray(titlesResourceId);
                                String[] newDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] newTrackTypes = resources.getStringArray(trackTypesResourceId);

                                // Copy the current playlist's properties onto the expander
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                expander.fallbackStrategy = playlist.fallbackStrategy;
                                expander.tag = playlist.tag;

                                // expand merges the four arrays into the builder, and build yields
                                // a new playlist rather than changing the current one.
                                expanded = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation during expand is only seen once expand returns, so the built
                    // result is discarded and currentPlaylist keeps the old playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced, so
                        // getCurrentPlaylist still returns the old playlist while that callback
                        // runs.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent whatIntent;
                            whatIntent = new Intent();
                            whatIntent.setAction("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            whatIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            whatIntent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            broadcaster.sendBroadcast(whatIntent);
                        }
                        // Moves status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING;
                        // savePlaylist sends its own broadcast after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    return;
                }
                // Reached only when no current playlist exists, so the error carries neither
                // filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio448395_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME");
                // With no current playlist or no usable filename this ends in ERROR_SAVING rather
                // than saving anything.
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels a loader or expander that is still
                // active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so an ongoing write is not cut short by
        // the service stopping.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns null when loading is cancelled, fails, finds no file, hits an IOException or finds
     * the data too old. Age is the time taken before loading minus loader.lastModified: with a
     * one-day limit and a file changed two hours earlier, age is 7200000 ms and the playlist is
     * FRESH. A lastModified later than now gives a negative age and STALE, unless the limit is 0
     * or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist returnValue = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancel without failure leaves status at LOADING; the caller's cancel check
                // then sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return returnValue;
                }

                long ageMillis = now - loader.lastModified;
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
                {
                    returnValue = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called only for a fresh playlist, and before the caller's cancel check, so
                    // AudioService can hear of a playlist that is then dropped.
                    AudioService.onPlaylistLoaded(returnValue);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    /**
     * Reads the value setStatus last committed, so it works from any component and returns UNKNOWN
     * only when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                statusValue = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusValue;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio448395_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio448395_PlaylistManager.currentPlaylist;
    }

    /**
     * Success returns right after PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent whatIntent;
                    whatIntent = new Intent();
                    whatIntent.setAction("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    whatIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    whatIntent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(whatIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent whatIntent;
        whatIntent = new Intent();
        whatIntent.setAction("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.ERROR");
        whatIntent.addCategory(Intent.CATEGORY_DEFAULT);
        whatIntent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            whatIntent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            whatIntent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(whatIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // status once this returns.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Receivers can use this to match every action and broadcast name this service sends or
     * accepts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }
}
