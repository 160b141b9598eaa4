/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is recorded in two places. One is a volatile status field, written through to
 * SharedPreferences under "STATUS" so that static helpers can read it from any ContextWrapper. The
 * other is the static currentPlaylist. A successful load stores the playlist it read there, and
 * expand and save then work on that stored playlist, so they depend on an earlier load or
 * setCurrentPlaylist. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * loader and expander the worker may be using.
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

public class Audio431461_PlaylistManager extends IntentService {

  /**
   * PACKAGE names the SharedPreferences file and is the prefix for actions and broadcasts; extras
   * use their own prefix.
   */
  private static final String PACKAGE =
      "com.mivorio.dev633959.app858346.Audio431461.PlaylistManager";
  private static final String ACTION_PREFIX = PACKAGE + '.';

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_PREFIX =
      "com.mivorio.dev633959.app858346.PlaylistManager.extra.";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age loads.
   * Without this extra, onHandleIntent would apply a one-day limit.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio431461_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * These are volatile because the worker thread writes them while onStartCommand and onDestroy
   * read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent; onHandleIntent checks it after a load and before an expand.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio431461_PlaylistManager() {
    super("Audio431461_PlaylistManager");
  }

  /**
   * Returns a playlist only on the FRESH path. Stale, missing and failed loads return null after
   * setting their status, so callers tell the cases apart by status, not by the return value.
   */
  private Playlist loadPlaylist(final String filename,
      final long maxAgeMillisecs) {
    Playlist playlist = null;
    if ((playlistLoader = new Playlist.PlaylistLoader()) != null) {
      try {
        // The time is taken before reading so that the file's age is measured from when the
        // request started.
        final long timeBasis = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A stopped load returns null without changing the status, a failed one sets
        // ERROR_LOADING. onHandleIntent then reports either a cancellation or a not-loaded result.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: with the one-day default of 86,400,000 ms, a file last modified 25 hours
        // earlier has an age of 90,000,000 ms and is STALE. A modification time later than
        // timeBasis gives a negative age and is treated as stale too.
        final long fileAgeMillisecs = timeBasis - playlistLoader.lastModified;
        if (maxAgeMillisecs > 0
            && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
          // Too old.
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = playlistLoader.createPlaylist(this);

        setStatus(PlaylistStatus.FRESH);
        // Runs before onHandleIntent sends the loaded broadcast, so AudioService receives the
        // playlist before any broadcast receiver does.
        AudioService.onPlaylistLoaded(playlist);
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so callers need no running service instance. It returns UNKNOWN
   * until setStatus has written the key at least once.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
        context.getSharedPreferences(PACKAGE,
            Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status =
          PlaylistStatus.valueOf(prefs.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Static, so it outlives each service instance. Load and expand write it, and expand and save
   * read it.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A missing playlist or an empty filename fails at once with ERROR_SAVING; the error broadcast
    // carries the filename when there is one.
    if (playlist == null
        || filename == null
        || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // The SAVING status also keeps onDestroy from marking the loader cancelled while the save is
    // under way.
    setStatus(PlaylistStatus.SAVING);
    if ((playlistLoader = new Playlist.PlaylistLoader(playlist)) == null) {
      return;
    }
    try {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, so a static getStatus call made right after sees the new value.
   * The field copy feeds the status extra of broadcasts.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs =
        getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which failure occurred, for example ERROR_SAVING or
    // CANCELLED_EXPANDING.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING);
  }

  /** {@inheritDoc} */
  @Override
  public void onCreate() {
    super.onCreate();
    // Created here so it exists before onHandleIntent sends any broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /** {@inheritDoc} */
  @Override
  public void onDestroy() {
    // Unless a save is in progress, a loader that is still reading or writing is marked cancelled.
    // A pending or running expander is also cancelled, so the worker thread sees the stop when it
    // checks afterwards.
    if (status != PlaylistStatus.SAVING
        && playlistLoader != null
        && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /** {@inheritDoc} */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Uses a one-day limit (24*60*60*1000 = 86,400,000 ms) when the extra is absent;
      // createLoadIntent always sends 0 instead.
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          24 * 60 * 60 * 1000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

      // Checked after the load returns, so a cancel that arrived during the load overrides any
      // result, even a fresh playlist.
      if (cancelled
          || (playlistLoader != null && playlistLoader.isCancelled())
          || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // The not-loaded broadcast includes the status so that receivers can tell STALE, NOT_FOUND
      // and ERROR_LOADING apart.
      if (playlist == null) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      } else {
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced before the broadcast, so a receiver that calls
          // getCurrentPlaylist gets the new playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion needs a playlist left by an earlier load or by setCurrentPlaylist; without one
      // it fails with ERROR_EXPANDING.
      final Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final String playlistId = playlist.id;
      Playlist expandedPlaylist = null;
      // The string-array resource ids come from the intent and default to 0 when absent.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A save after expanding happens only when the flag is set and the filename is not the empty
      // string.
      final boolean saveAfterExpanding = !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
          false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        final Resources resources = getResources();
        if (resources != null) {
          // The expander keeps the source id and folder, and the lines below copy shuffle, repeat,
          // fallback and tag, so the expanded playlist keeps the source's settings.
          playlistExpander = new Playlist.PlaylistExpander(
              playlist.id, playlist.folder);
          if (playlistExpander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The local copy means one volatile read for all the setup calls below.
            final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
            playlistExpander.shuffleMode = playlist.shuffleMode;
            playlistExpander.repeatMode = playlist.repeatMode;
            playlistExpander.fallbackStrategy = playlist.fallbackStrategy;
            playlistExpander.tag = playlist.tag;
            expandedPlaylist = playlistExpander.expand(files, titles,
                descriptions, trackTypes).build();
          }
        }
      }

      // A stop from onStartCommand or onDestroy during expand wins over the built result.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      // Order on success: status EXPANDED, then AudioService is notified, currentPlaylist is
      // replaced, and the expanded broadcast is sent. Only after that does the optional save run,
      // and it reports its own saved or error result.
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets its own status as well: SAVING again before writing, or ERROR_SAVING if
      // the input is invalid.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  /** {@inheritDoc} */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread as soon as the intent arrives, not queued behind the current work,
    // so it can reach an in-flight loader or expander. The cancel intent still goes to super, and
    // onHandleIntent later ignores it.
    if (intent != null
        && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
