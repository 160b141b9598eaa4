/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * through writeStatus, which keeps it in memory for broadcasts and in private shared preferences
 * so other components can poll it through readStatus, isLoading, isExpanding and isSaving. A
 * successful load or expand replaces the static currentPlaylist, and an expand builds on that
 * playlist, so it needs an earlier load or setCurrentPlaylist. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the running loader or expander that the worker
 * checks after it finishes.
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

public class Audio441432_PlaylistManager extends IntentService {
	
	/**
	 * Appends a dot to PREFERENCES_NAME, so the result is not the file name that writeStatus and
	 * readStatus open.
	 */
	public static String getPreferencesName() {
		return Audio441432_PlaylistManager.PREFERENCES_NAME + ".";
	}
	
	/**
	 * Name of the private preferences file that holds the status under the key "STATUS".
	 */
	public static final String PREFERENCES_NAME = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager";
	
	private static final String ACTION_EXPAND = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_LOAD = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager.action.LOAD";
	
	private static final String ACTION_SAVE = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager.action.SAVE";
	
	/**
	 * Acted on only in onStartCommand, before the intent is queued; onHandleIntent does nothing
	 * with it.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME";

	/**
	 * Zero or a negative value turns the age check off; a load intent without this extra gets one
	 * day, 86400000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev633959.app858346.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "com.mivorio.dev633959.app858346.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Ids of string-array resources read during expansion; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev633959.app858346.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when the expand intent also carries a filename that is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev633959.app858346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS with the failing status, plus the filename and playlist id when known.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev633959.app858346.Audio441432.PlaylistManager.broadcast.ERROR";

	public Audio441432_PlaylistManager() {
		super("Audio441432_PlaylistManager");
		// Starting at UNKNOWN keeps status.name() in broadcastError and the not-loaded broadcast
		// from hitting null before the first write.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
	 * IOException, it falls through to ERROR_SAVING and an error broadcast. Success returns early
	 * after broadcasting SAVED with the filename. The new loader replaces playlistLoader, so
	 * onDestroy and cancel act on the save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * load writes no status here and leaves the caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the file's
				// age.
				long timeBasis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A positive maximum age rejects files that are too old or dated in the future.
					long fileAgeMillisecs = timeBasis - playlistLoader.lastModified;
					// For example, with the one-day default and a file modified 90000000 ms before
					// timeBasis, the age exceeds 86400000, so the status is STALE and null is
					// returned.
					if (maxAgeMillisecs > 0L && (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs)) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException filenotfoundexception) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The in-memory field feeds broadcasts from this instance. commit() writes synchronously, so a
	 * readStatus call elsewhere sees the new value once this returns.
	 */
	private void writeStatus(PlaylistStatus playliststatus) {
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever writeStatus set last, so callers write the failure status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Builds a load request with a maximum age of 0, which skips the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio441432_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS")) {
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playliststatus;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextwrapper) {
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile Playlist.PlaylistLoader playlistLoader;

	private LocalBroadcastManager localBroadcastManager;

	private volatile PlaylistStatus status;
	
	/**
	 * Set only in onStartCommand and not cleared here, so once set, every later intent this
	 * instance handles takes the cancelled branch.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only while it is loading or saving and the status is not
		// SAVING, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so an empty name briefly
				// shows LOADING before ERROR_LOADING.
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns; a cancelled expander left from an earlier
					// expand also turns this load into CANCELLED_LOADING.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent1 = new Intent();
								intent1.setAction(BROADCAST_PLAYLIST_LOADED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load, never on a
								// stale, missing or failed one.
								currentPlaylist = playlist;
								intent1.putExtra(EXTRA_FILENAME, filename);
								intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(intent1);
							}
						} else {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist wrote, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing loaded.
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(intent2);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since it does not equal "", and the later
					// savePlaylist call rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts ends the request at once with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (playlistExpander != null) {
									String files[] = resources.getStringArray(filesResId);
									String titles[] = resources.getStringArray(titlesResId);
									String descriptions[] = resources.getStringArray(descriptionsResId);
									String trackTypes[] = resources.getStringArray(trackTypesResId);
									// The expanded playlist takes the modes, fallback and tag
									// from the current playlist.
									Playlist.PlaylistExpander playlistexpander = playlistExpander;
									playlistexpander.shuffleMode = playlist.shuffleMode;
									playlistexpander.repeatMode = playlist.repeatMode;
									playlistexpander.fallbackStrategy = playlist.fallbackStrategy;
									playlistexpander.tag = playlist.tag;
									expandedPlaylist = playlistexpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during expansion takes precedence, even when build() already
					// produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intent5 = new Intent();
							intent5.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent5.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later save or
							// expand works on the expanded version.
							currentPlaylist = expandedPlaylist;
							intent5.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(intent5);
						}

						if (saveAfterExpanding) {
							// Saving overwrites the EXPANDED status with SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again when its arguments are valid, or ERROR_SAVING
				// when they are not.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
