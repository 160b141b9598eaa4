/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Each step records a status, kept both in a field and
 * in private shared preferences, so the static helpers can read it from any context without the
 * service instance. The static current playlist passes data between steps: a load or expand
 * replaces it, and expand and save read it, so they need an earlier load or a setCurrentPlaylist
 * call. Cancel requests are acted on in onStartCommand on the main thread, which flips volatile
 * state that the worker checks between steps.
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

public class Audio448386_PlaylistManager extends IntentService {
    /**
     * Every action string begins with the value returned by getKeyPrefix.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.action.SAVE";

    /**
     * Receivers of these broadcasts read the extras below; errors carry the status name and, where
     * known, the filename or playlist id.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev633959.app858346.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev633959.app858346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev633959.app858346.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The status is stored in this preferences file under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager";

	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio448386_PlaylistManager() {
		super("Audio448386_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
	 * extra gets a 24-hour limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio448386_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	/**
	 * Returns the loaded playlist only when the file is readable and young enough; every other
	 * outcome returns null and leaves the reason in status, which onHandleIntent reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time the load spends does not count toward the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel returns null without setting a new status, so the stored status stays
				// whatever the caller last set. A failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						status = PlaylistStatus.ERROR_LOADING;
						setStatus(status);
					}
					return loadedPlaylist;
				}
				long loadedTimeMillis = loader.lastModified;
				// Example: with a max age of 86400000 and a file modified 3600000 ms before the
				// load began, the age is 3600000, so the playlist is FRESH; a modification time
				// later than the start gives a negative age and STALE.
				long fileAgeMillis = currentTimeMillis - loadedTimeMillis;
				// A non-positive max age accepts a file of any age
				if (maxAgeMillis <= 0 || fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis) {
					loadedPlaylist = loader.createPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					status = PlaylistStatus.STALE;
					setStatus(status);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any context. A stored name
	 * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The same string as PREFS_NAME followed by a dot.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev633959.app858346.Audio448386.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio448386_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed save reports SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set before the save starts so onDestroy sees SAVING and does not mark the loader
			// cancelled mid-write.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends whatever status is current, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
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

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast goes through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leaves a running save alone; only loads, or a loader not marked as saving, are cancelled
		// here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Fills the playlist's tracks from the string array resources; returns null if cancelled or unavailable
	private Playlist doExpandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		if (cancelled) {
			this.status = PlaylistStatus.CANCELLED_EXPANDING;
			setStatus(this.status);
			broadcastError(null, playlist.id);
			return null;
		}
		Resources resources = getResources();
		if (resources == null) {
			return null;
		}
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		if (expander == null) {
			return null;
		}
		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		// Reads the volatile field once, so every later step uses the same expander.
		Playlist.PlaylistExpander currentExpander = expander;
		currentExpander.shuffleMode = playlist.shuffleMode;
		currentExpander.repeatMode = playlist.repeatMode;
		currentExpander.fallbackStrategy = playlist.fallbackStrategy;
		currentExpander.tag = playlist.tag;
		return currentExpander.expand(files, titles, descriptions, trackTypes).build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String saveFilename;
			Playlist resultPlaylist;
			String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, files older than 86400000 ms (24 hours) are treated as
				// stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					resultPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any one of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (resultPlaylist != null) {
							if (resultPlaylist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = resultPlaylist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
								broadcaster.sendBroadcast(intent2);
							}
						} else {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intent2);
						}
					} else {
						this.status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(this.status);
						broadcastError(filename, null);
					}
				} else {
					this.status = PlaylistStatus.ERROR_LOADING;
					setStatus(this.status);
					broadcastError(filename, null);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					boolean saveAfterExpanding;
					Playlist sourcePlaylist = currentPlaylist;
					if (sourcePlaylist != null) {
						// From here filename holds the playlist id, which the error broadcasts
						// below send as the playlist id.
						filename = sourcePlaylist.id;
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						saveFilename = intent.getStringExtra(EXTRA_FILENAME);
						// Only an empty string turns this off: a null filename with the flag set
						// still tries to save, and savePlaylist then reports ERROR_SAVING.
						saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						resultPlaylist = doExpandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					} else {
						this.status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(this.status);
						broadcastError(null, null);
						return;
					}
					if (expander == null || !expander.isCancelled()) {
						if (resultPlaylist != null) {
							// Status goes EXPANDED, then SAVING and SAVED or ERROR_SAVING when a
							// save follows.
							this.status = PlaylistStatus.EXPANDED;
							setStatus(this.status);
							AudioService.onPlaylistExpanded(resultPlaylist);
							if (resultPlaylist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = resultPlaylist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
								broadcaster.sendBroadcast(intent2);
							}
							if (saveAfterExpanding) {
								savePlaylist(resultPlaylist, saveFilename);
							}
							return;
						}
						this.status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(this.status);
						broadcastError(null, filename);
						return;
					}
					this.status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(this.status);
					broadcastError(null, filename);
				} else {
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// Saves whatever the current playlist is at this moment; a null one ends
						// in ERROR_SAVING.
						filename = intent.getStringExtra(EXTRA_FILENAME);
						resultPlaylist = currentPlaylist;
						savePlaylist(resultPlaylist, filename);
					} else {
						// ACTION_CANCEL is handled in onStartCommand.
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Asks the system to stop the service, which leads to onDestroy and its own cancel
			// checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
