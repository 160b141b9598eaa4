/*
 * Runs the audio player screen. It lists a playlist in a RecyclerView, drives play, pause, stop,
 * previous and next through AudioService, and offers a context menu per track for info, share,
 * download and setting the track as a ringtone, notification sound or alarm sound. onStart binds
 * AudioService and AudioCacheService and registers local broadcast receivers, and onStop undoes
 * all of them. The receivers refresh the seek bar, title and buttons from service broadcasts, and
 * swap in lists that Audio448395_PlaylistManager loads or expands in the background. Shuffle and
 * repeat modes are kept in SharedPreferences and read back on each use. CacheSyncTask matches
 * cache flags to the files on disk each time the cache service connects.
 */
package com.mivorio.dev633959.app858346;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own transport buttons and the row-click and
 * context-menu listener for PlaylistAdapter, so every user action arrives at one of its methods.
 */
public class Audio448395 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Sent as the PLAYER_TYPE extra on the bind intent in onStart, on the Play button intent and
	 * on the deferred play intent built for download-and-play.
	 */
	private static final int PLAYER_TYPE = 0;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the maximum age to startLoadPlaylist
	 * from onCreate and onRestart.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	private static boolean enabled = true;

	/**
	 * Group ids of the track context menu. The item id of each entry carries the track's playlist
	 * position. onCreateTrackContextMenu adds only the info, ringtone, notification, alarm and
	 * share groups, while onContextItemSelected also handles the rest.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_REPLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and then
	 * resumes the sound request that was waiting for that screen.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * These values serve both as the "what" argument of requestSetAsSound and as the runtime
	 * permission request code, so onRequestPermissionsResult can tell which RingtoneManager type
	 * to set.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog.
	 */
	private static final int DIALOG_DESCRIPTION = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * -1 means not chosen yet. onCreate replaces it with ShareSource.getDefaultId, and the share
	 * actions use its name as fallback text.
	 */
	int shareSourceId = -1;
	/**
	 * Hold the sound type and the track position while a permission dialog or the settings screen
	 * is open, because the answer comes back in a later callback. -1 in either field means nothing
	 * is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * The list shown on screen. onServiceConnected can replace it with the service's own instance
	 * of the same list, and PlaylistManagerReceiver can replace it with a freshly loaded one.
	 */
	private Playlist playlist;

	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as a bind
	 * is issued, so onStart does not bind a second time while the connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private CacheListener serviceRef;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set from the return value of bindService in onStart and again on connection. onStop uses it
	 * to decide whether to unbind.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Static, so every instance of this screen shares one helper for isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A new task is started on each cache service connection and cancelled in onStop, so at most
	 * one is held at a time.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * A refresh spinner can be requested before the options menu exists. progressWhenReady records
	 * such a request and onCreateOptionsMenu replays it. needRefreshAction decides whether the
	 * refresh item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Flipped on each blink tick, so the current-time view alternates between shown and hidden.
	 */
	private boolean blinkState = false;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created with the activity, so its posts run on the UI thread. Task callbacks use it to touch
	 * dialogs and toasts.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * autoPlayTrack is a position taken from the launching intent, where -1 means none.
	 * autoPlayPending asks for track 0. Whichever of refreshList and onServiceConnected first has
	 * both a playlist and a bound service consumes them.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	private boolean playlistIsExpandable;

	/**
	 * Mirrors the text last put in the title view. The code compares it with the "No Track" string
	 * to decide whether a blank title or a refresh is needed, and it is saved across recreation.
	 */
	private String statusText;
	private boolean retainingInstance;

	private int lastRotation = -1;

	private int toolbarColor;

	/**
	 * One Toast is reused, so quick toggles of shuffle or repeat replace the shown text instead of
	 * queuing more toasts.
	 */
	private Toast toast = null;

	/**
	 * Gate which entries the track context menu offers and whether the matching actions run. The
	 * share flag also sets the options menu share icon.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Contents of the track info dialog. showTrackInfoDialog fills them, onPrepareDialog shows
	 * them, and the instance state carries them across recreation together with the scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	View trackInfoView;
	/**
	 * showingTrackInfo is true while the info dialog should be visible. pendingTrackInfoItem is
	 * the track whose info is being fetched, and trackInfoTask is the running lookup, which the
	 * progress dialog can cancel.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * A URI equal to this value skips the online lookup in isNewHtml, and the info dialog opens
	 * without stream data. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Background pass that matches cache records to the playlist and the service state. The owner
	 * field must be set before execute(), and the Boolean result reports whether any row's cache
	 * state changed, so the UI thread redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio448395 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The owner's fields are read from the worker thread. The null checks guard against a
			// cache service that has not connected and a list that has not loaded.
			Playlist playlist = owner.playlist;
			boolean changed = false;

			if (playlist != null && owner.cacheService != null) {
				// Read once per pass. Queued downloads start only when it is true.
				boolean hasWifi = NetworkState.isWifiConnected();

				if (owner.audioService != null) {
					// When the service is on another list, AudioItem.none() is compared against
					// each row instead of the service's track.
					boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					// Get the item being played (may be empty).
					AudioItem trackToPlay = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.none();

					// The loop also checks isCancelled(), so a pass that onStop cancels ends at
					// the next row.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;

							// Compared with AudioItem.none() when the service plays another list,
							// so no row matches there.
							boolean doingThisTrack = item.isSameItem(trackToPlay);

							// Untracked URIs have no cache record, so only the playback status
							// below can touch them.
							if (owner.cacheService.isTracked(trackUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(trackUri);
								if (cacheItem.cached) {
									// A cached flag is kept only while the local file exists.
									// Otherwise the flag is cleared.
									if (!owner.isCachedFilePresent(trackUri)) {
										// Item is not present. Clear the cache flag.
										owner.cacheService.setPinned(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									// A finished download that is not yet flagged gets the flag
									// when its file exists. Otherwise its state goes back
									// to NONE so the track streams again. Both outcomes count as a
									// change.
									if (owner.isCachedFilePresent(trackUri)) {
										owner.cacheService.setPinned(trackUri, true);
									} else {
										// Cache file does not exist anymore: streamable again.
										owner.cacheService.setStatus(trackUri, CacheItem.Status.READY);
									}
									changed = true;
								}

								// A QUEUED entry starts downloading only on Wi-Fi, and only for
								// cacheable tracks that are not live streams. A PLAYING or
								// STREAMING entry whose row is no longer the service's current
								// track on this list is reset to STOPPED.
								CacheItem.Status cacheState = cacheItem.state;
								if (hasWifi && cacheState == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
										&& (!playingThisList || !doingThisTrack)) {
									// Item was playing but isn't anymore.
									owner.cacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The row the service is on takes its status from the live service
							// state, STREAMING when isStreaming() is true and PLAYING otherwise,
							// or PAUSED. This runs after the cache checks, so it can overwrite a
							// status set above.
							if (playingThisList && doingThisTrack) {
								if (owner.audioService.isPlaying()) {
									CacheItem.Status cacheState;
									if (owner.audioService.isStreaming()) {
										cacheState = CacheItem.Status.STREAMING;
									} else {
										cacheState = CacheItem.Status.PLAYING;
									}
									owner.cacheService.setStatus(trackUri, cacheState);
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Service is not active, just check the cache.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							if (owner.cacheService.isTracked(trackUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(trackUri);
								if (cacheItem.cached) {
									if (owner.isCachedFilePresent(trackUri)) {
										continue;
									}
									owner.cacheService.setPinned(trackUri, false);
								} else {
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (owner.isCachedFilePresent(trackUri)) {
										owner.cacheService.setPinned(trackUri, true);
									} else {
										owner.cacheService.setStatus(trackUri, CacheItem.Status.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// Autoboxed to Boolean. onPostExecute casts it back.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread. The whole adapter is redrawn only when the pass was not
			// cancelled, something changed and the list view exists.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev633959.app858346.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev633959.app858346.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the results of the background playlist manager: a finished load, a failed load, a
	 * finished expansion, a save and errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old list. A service with no list at all also counts as playing this list.
				boolean playingThisList = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));
				// The saved modes are read first and then put on the new list, so the user's
				// current settings win over those stored with the list.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// Load the playlist that was retrieved.
				Playlist newPlaylist = Audio448395_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// applyPlaylist must run before refreshList so the selected index reflects the
					// service's track before rows are drawn.
					applyPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Save the playlist (in case it changed when reloaded).
					savePlaylist();

					// Re-start the service with the fresh list.
					if (playingThisList) {
						// Only a service that was on this list, or on no list, gets the new
						// instance. One playing some other list is left alone.
						audioService.setPlaylist(playlist);
						// idleCount is zeroed whenever the service gets a new list.
						audioService.idleCount = 0;
					}

					updateSeekAndTitle();

					// Keep blinking, if we are.
					boolean pausing = (audioService != null
							&& isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayState.Paused);
					if (pausing && blinkHandler != null) {
						blinkHandler.start();
					}
				}
			} else if ("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the selected list.
				expandPlaylist();
			} else if ("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same swap as a finished load, but without savePlaylist here, since the expand
				// request asked the manager to save afterwards. The spinner is hidden whether or
				// not a list arrived.
				boolean playingThisList = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// Load the playlist that was retrieved.
				Playlist newPlaylist = Audio448395_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Re-start the service with the fresh list.
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.idleCount = 0;
					}
				}

				hideRefreshProgress();
			} else if (!"com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the manager must send one of its constant names.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
						// Only a failed expansion changes the UI, by stopping the spinner that
						// expandPlaylist started. Load and save errors are ignored here.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the transport controls. It acts only while the service is
	 * on this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Checked before reading any extra, so every broadcast is ignored while the service
			// has another list or is unbound.
			if (!isServicePlayingPlaylist()) {
				// Ignore messages about something else playing.
				return;
			}

			if ("com.mivorio.dev633959.app858346.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev633959.app858346.extra.STATE");
				// The STATE extra must name a PlayState constant. Enum.valueOf throws on a null or
				// unknown name.
				switch (AudioService.PlayState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideTimeCurrentBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						break;

					// onStop clears the seekBar field, so a Stopped broadcast looks the view up
					// again before resetting it.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						updatePlayPauseButtons(false);
						hideTimeCurrentBlink();

						// Blank out the status text, but leave 'No Track' if appropriate.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					case Playing:
						updateSeekAndTitle();
						updatePlayPauseButtons(true);
						hideTimeCurrentBlink();
						break;

					// Pausing starts the blink of the current time. Preparing, Stopped and Playing
					// stop it through hideTimeCurrentBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;

					default:
						break;
				}

				// Update the highlighted row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev633959.app858346.broadcast.POSITION_CHANGED".equals(action)) {
				// The position goes straight into the seek bar, whose maximum updateSeekAndTitle
				// sets from getDuration, so both must use the same unit. A missing extra resets it
				// to 0.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev633959.app858346.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setTimeCurrentText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev633959.app858346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.mivorio.dev633959.app858346.extra.NOW_PLAYING_TEXT");
				// Example: an empty or missing text shows the "No Track" string. A non-empty text
				// while the service is Stopped becomes a blank title unless "No Track" is already
				// shown.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// When stopped, blank out the status text, but leave 'No Track' if appropriate.
					if (audioService != null
							&& audioService.getState() == AudioService.PlayState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitleText(nowPlaying);
			} else if (!"com.mivorio.dev633959.app858346.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev633959.app858346.broadcast.ERROR".equals(action)) {
				String errorString = intent
						.getStringExtra("com.mivorio.dev633959.app858346.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setTrackTitleText(errorString);
				}
			}
		}
	}

	/**
	 * Connects to AudioService, which provides the player used by all transport actions.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder's service reference may yield null, so the code below checks audioService
			// before use.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			updateSeekAndTitle();
			// Keep blinking, if we are.
			if (audioService != null && isServicePlayingPlaylist()
					&& audioService.getState() == AudioService.PlayState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			// If the service already holds a non-empty list that is the same as this one, the
			// screen adopts the service's instance, so both share the current index and order. If
			// the service has no list or an empty one, it gets this screen's list. A different
			// non-empty list is left playing.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Service already has a loaded playlist. If it is the same
					// playlist, operate on the service's instance.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.idleCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service does not have a playlist yet: give it one.
					audioService.setPlaylist(playlist);
					audioService.idleCount = 0;
					audioService.setAutoPlay(false);
				}

				// A pending auto-play request is consumed here when refreshList ran before the
				// connection. An explicit track wins over the request for track 0.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Re-set the indicators from the stored values.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Connects to AudioCacheService, which keeps the cache records that the list rows and
	 * CacheSyncTask use.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;

			// The cache file is selected and the second file is merged before the sync task
			// starts, so the pass runs against the records set up here.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio448395_cache.dat");

			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio448395.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceRef = null;
		}
	};

	/**
	 * Toggles the current time display on and off while paused.
	 */
	private Blinker blinkHandler = new Blinker(
			new Runnable() {

				@Override
				public final void run() {
					if (blinkView != null) {
						if (blinkState) {
							blinkView.setVisibility(View.VISIBLE);
						} else {
							blinkView.setVisibility(View.INVISIBLE);
						}
						blinkState = !blinkState;
					}
				}
			});

	/**
	 * Tints for the transport icons and texts, replaced in applyToolbarColors. The shuffle and
	 * repeat indicators use darkIconColor and the other controls use lightIconColor.
	 */
	private int lightIconColor = 0xdfffffff;
	private int darkIconColor = 0xdfffffff;

	/**
	 * View references are looked up lazily. onStop clears seekBar and trackTitleView, so the next
	 * use finds them again in the current layout.
	 */
	private SeekBar seekBar;

	private TextView blinkView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Also fills blinkView, so the blink helpers find the view once the time has been set.
	 */
	private void setTimeCurrentText(String text) {
		if (blinkView == null) {
			blinkView = (TextView) findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(text);
		}
	}

	private void setTimeTotalText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and comparisons still
	 * see the latest title.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Does nothing until blinkView has been looked up. Otherwise it stops the blinker and leaves
	 * the time shown, so it is never left hidden after a pause ends.
	 */
	private void hideTimeCurrentBlink() {
		if (blinkHandler != null && blinkView != null) {
			blinkHandler.stop();
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the seek bar and current time, then posts itself again after 1000 ms while the
	 * service is playing. It stops once playback stops or the seek bar is gone. A position of -1
	 * shows "0:00".
	 */
	private Runnable ticker = new Runnable() {

		@Override
		public final void run() {
			// Seek bar and time display updates.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						setTimeCurrentText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(ticker, 1000L);
					}
				}
			}
		}
	};

	/**
	 * "Audio".toLowerCase() + "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * False without a connected cache service or with a null or empty path. Otherwise it checks
	 * whether the file at the service's cache path for that URI exists.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio448395_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" argument.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and indicator buttons by view id. A null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// Play hands the service this list and resets idleCount before sending the play
				// action, so the service starts on this screen's list even if it was on another.
				// The index is the list's current one, or 0 with no list.
				if (audioService != null) {
					// Play always moves the service onto this list and resets idleCount. It
					// starts at the list's current index, or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.idleCount = 0;

					final Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev633959.app858346.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYER_TYPE",
							PLAYER_TYPE);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With the service on this list, the service moves. Otherwise only the local
				// list's current index moves and the rows are redrawn, without starting playback.
				// With no list a toast shows instead.
				if (isServicePlayingPlaylist()) {
					final Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					final Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.MoveReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL, each with its own toast.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and names the new mode in a toast.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the views and restores dialog and title state, then either builds the playlist
		// at once or starts or awaits a background load.
		super.onCreate(savedInstanceState);

		// Local broadcast manager for service and PlaylistManager messages.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448395_activity_title);

		// The controls layout is inflated into the stub. If inflation returns no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated controls keep the id from their own layout instead
			// of taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageView = (ImageButton) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}

		imageView = (ImageButton) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}

		imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}

		imageView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}

		// The RecyclerView is used without a null check, so the content layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareSourceId == -1) {
			shareSourceId = ShareSource.getDefaultId(this);
		}

		// Determine if we are loading an AudioItem.
		boolean showingTrack = false;
		// Restores what onSaveInstanceState wrote. The key strings must match those used there.
		if (savedInstanceState != null) {
			showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrack;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A fetch still pending when the screen was recreated counts as showing track info.
			// This changes the load age chosen below.
			if (pendingTrackInfoItem != null) {
				showingTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Goes through setTrackTitleText so the view shows the restored text at once.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for values from the Intent. A recreated screen keeps the intent it was started
		// with, so its auto-play track is taken on the first start only.
		Intent intent = getIntent();
		// A recreated screen keeps the intent it was started with, so the auto-play track is read
		// only when there is no saved state.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// When no load or expansion is running, expandable lists are loaded in the background. The
		// age limit is one day normally and 0 when a track info dialog was showing or pending. A
		// non-expandable list is built now from the four resource arrays, using the saved shuffle
		// and repeat modes.
		if (!Audio448395_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio448395_track_types, R.array.Audio448395_track_files);

			if (playlistIsExpandable) {
				// Start the background loader.
				needRefreshAction = true;
				startLoadPlaylist((!showingTrackInfo && !showingTrack) ? ONE_DAY_MILLIS : 0L);
			} else {
				// Create the playlist from the resources right now.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.subfolder = "Audio448395/playlist_858346_633959_448395";
				Playlist.PlaylistExpander expander = builder.withAssets(this,
						R.array.Audio448395_track_files,
						R.array.Audio448395_track_titles,
						R.array.Audio448395_track_descriptions,
						R.array.Audio448395_track_types);
				expander.fallbackStrategy = Playlist.FallbackStrategy.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.tag = this.getClass().getName();
				// refreshList then attaches the adapter and may start auto-play if the service is
				// already bound.
				playlist = expander.build();

				refreshList();
			}
		} else {
			// Playlist is loading/expanding. We will be notified when it completes.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio448395_track_types, R.array.Audio448395_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio448395_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Until we get the palette colors, use the defaults.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. Both reset their state when dismissed, so a later showDialog
	 * starts fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_DESCRIPTION:

				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

				break;

			// Cancelling the progress dialog cancels the lookup task and drops the pending item.
			// removeDialog discards the managed dialog, so the next showDialog builds a new one.
			case DIALOG_PROGRESS:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the service reference. Unbinding was already done in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called on every showDialog. It fills the info dialog from the trackInfo fields, or starts
	 * the lookup behind the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_DESCRIPTION) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				int titleRes;
				View heading;
				View line;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {

					// An empty or missing title shows the "track has no title" string instead.
					titleRes = 0;
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleRes = R.string.track_has_no_title;
					}

					String displayText = titleRes == 0 ? trackInfoTitle : getString(titleRes);
					textView.setText(displayText);
				}

				// Each optional section has a heading, a divider and a text. All three are hidden
				// when the value is empty or null, and shown with the text otherwise. The same
				// pattern repeats for album, year, stream data and description.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position once laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams are looked up online unless their URI equals lastBadHtml. In that
				// case the dialog opens at once with ResolvedTrack.empty(), which leaves the
				// stream data section blank.
				if (item.type.isLiveStream()) {
					// Online.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(AudioItem track, ResolvedTrack info, boolean isResolved) {
								showTrackInfoDialog(item, info);
							}
						};
						CacheLookupTask task = new CacheLookupTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, ResolvedTrack.empty());
					}
				} else {
					// On device.
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(AudioItem track, ResolvedTrack info, boolean isResolved) {
							showTrackInfoDialog(item, info);
						}
					};
					// Asset tracks are opened through the asset manager under the list's folder.
					// Example: folder "music" and uri "t1.mp3" give "music/t1.mp3". An empty or
					// null folder leaves the uri unchanged.
					if (item.isAsset()) {
						AssetTrackTask task = new AssetTrackTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String dir = playlist.folder;
							if (dir != null && !"".equals(dir)) {
								uri = dir + "/" + uri;
							}

							AssetFileDescriptor afd = getAssets().openFd(uri);

							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);

										String text = item.title;
										Toast.makeText(Audio448395.this,
												getString(R.string.could_not_get_info, text),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamTrackTask task = new StreamTrackTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);

							String text;
							if (audioService == null || !isServicePlayingPlaylist()) {
								text = getString(R.string.idle);
							} else {
								AudioItem current = audioService.getCurrentItem();
								if (current == null) {
									text = getString(R.string.idle);
								} else {
									text = current.title;
								}
							}

							Toast.makeText(Audio448395.this,
									getString(R.string.could_not_get_info, text),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Shared result handler of the three lookup tasks. The task state is cleared first, and the
	 * dialog work is posted so it runs on the UI thread whatever thread the callback used.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ResolvedTrack track) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);

					String shoutcast = "";
					// Only the exact instance returned by ResolvedTrack.empty() counts as no data.
					// Example: item title "Radio" and stream title "Song" give "Radio", two line
					// separators, then "Song". An empty stream title keeps just "Radio".
					if (track != null && track != ResolvedTrack.empty()) {
						String eol = System.getProperty("line.separator");
						trackInfoTitle = track.getTitle().length() > 0 ?
								item.title + eol + eol + track.getTitle() :
								item.title;
						shoutcast = getString(track.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ eol
								+ getString(R.string.metadata_current_listeners,
								Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners))
								+ eol
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners))
								+ eol
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners))
								+ eol
								+ getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate));
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// The lookup supplies no artist, album or year, so those sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_DESCRIPTION);
				}
			});
		}
	}

	/**
	 * Builds the options menu. The share item is moved to the toolbar or removed, and the refresh
	 * item is kept only when needRefreshAction is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item may be created after the progress was requested,
		// so remember it and start the progress now if needed.
		if (needRefreshAction) {
			// The item is remembered so showRefreshProgress and hideRefreshProgress can expand or
			// collapse it. A spinner requested earlier starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entries that match the saved modes, so the menu agrees with the
		// indicator buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				boolean shuffleOn = (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);

				int idToChange = shuffleOn ? R.id.shuffle_mode_on
						: R.id.shuffle_mode_off;
				MenuItem item = sub.findItem(idToChange);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				int idToChange = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						idToChange = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idToChange = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = sub.findItem(idToChange);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * False for a null URI or one equal to lastBadHtml. Any other URI counts as new and gets an
	 * online lookup.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = html != null
				&& !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Handles options menu actions. Anything not marked handled falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Save the list position so it can be restored after refreshing.
				saveListPosition();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Share text comes from the service when it has a prepared track. Otherwise it comes
			// from this list's current track, and as a last resort from the share source name.
			// Example: title "Song" with a shareable uri "u" gives the listening_to text for
			// "Song", then " u".
			case R.id.share:

				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText = shareText + audioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Nothing is playing: share the current track of the list.
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ShareSource.getName(this, shareSourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;

			// The repeat items act only when a list exists. The shuffle items below leave handled
			// false, so the superclass also sees them.
			case R.id.repeat_mode_all:

				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:

				newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:

				newRepeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:

				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, null);
				break;

			case R.id.shuffle_mode_off:

				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}

				handled = true;

				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Saves the scroll position and the current track and state, which refreshList reads back.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Writes what onCreate restores. The scroll offset is taken from the live dialog only while
	 * the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Remember which track we were getting info for.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// Remember the fields we were showing in the dialog.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		// Whether to show the refresh action.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks that the activity is being recreated. onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Coming back from stopped: a list that was only expanded is expanded again, and a saved one
	 * is loaded unless it is more than a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.refresh();

			// If expanded, reload it; if saved, load it unless expired.
			PlaylistStatus status = Audio448395_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	/**
	 * Binds both services and registers the three receivers. onStop undoes each of these, so they
	 * come and go in pairs with the visible lifetime.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev633959.app858346.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns whether the bind was started. On false, cacheBound stays false
			// and the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and sets the field to null again.
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev633959.app858346.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev633959.app858346.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev633959.app858346.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev633959.app858346.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev633959.app858346.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			intentFilter = new IntentFilter(
					"com.mivorio.dev633959.app858346.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev633959.app858346.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			intentFilter = new IntentFilter(
					"com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		updateSeekAndTitle();
	}

	/**
	 * Saves the list, stops the cache pass, unbinds both services, unregisters the receivers and
	 * forgets the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable) {
			// While saving or expanding, the PlaylistManager saves the latest results itself.
			if (!Audio448395_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for its connection is undone too. Both flags are reset, so onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Unregister from the broadcast manager.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager service to rebuild the list from the resource arrays. The base list, with
	 * its folder, modes and tag, goes through the manager's static setter, and the array ids
	 * travel as intent extras. Completion arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent expandIntent = new Intent(
				"com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.action.EXPAND", null,
				context, Audio448395_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.subfolder = "Audio448395/playlist_858346_633959_448395";
		builder.fallbackStrategy = Playlist.FallbackStrategy.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.tag = this.getClass().getName();

		Audio448395_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra(
				"com.mivorio.dev633959.app858346.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio448395_track_files);
		expandIntent.putExtra(
				"com.mivorio.dev633959.app858346.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio448395_track_titles);
		expandIntent.putExtra(
				"com.mivorio.dev633959.app858346.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio448395_track_descriptions);
		expandIntent.putExtra(
				"com.mivorio.dev633959.app858346.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio448395_track_types);
		expandIntent.putExtra(
				"com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME",
				"Audio448395_playlist.json");
		expandIntent.putExtra(
				"com.mivorio.dev633959.app858346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * The manager reads the list from its static setter, so setCurrentPlaylist must run before
	 * startService. The file name matches the one used for loading and expanding.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.action.SAVE",
				null, this, Audio448395_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME",
				"Audio448395_playlist.json");
		Audio448395_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives the service a reloaded list while keeping the service's track selected in it.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.trace();
				// Index carrying runs only when the service holds another instance. If that
				// instance is not the same list, the method returns without touching the service.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new list.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the service's
					// current item. Otherwise the item is searched in the new list by identity and
					// then by URI. Example: current URI at new position 4 → index 4. Not found →
					// -1, and the index is left unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the player's state, which saveListPosition later stores.
				newPlaylist.playerState = audioService.getState();
			}
			// The service is given the new list even when it had none before. idleCount is
			// reset, as on every list handover in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.idleCount = 0;
		}
	}

	/**
	 * Without a menu item yet, the request is only recorded. onCreateOptionsMenu then calls this
	 * again with the item present.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		// Restore the refresh button.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * -1 takes the text color of the toolbar theme, if one resolves, otherwise the current color
	 * is kept. The dark color is the theme's secondary text color derived from the light one.
	 */
	private void applyToolbarColors(int paletteColor) {
		if (paletteColor != -1) {
			lightIconColor = paletteColor;
		} else {
			// Use color based on theme.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				lightIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		}

		darkIconColor = lightIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			darkIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), lightIconColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(lightIconColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(lightIconColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(lightIconColor);
		}
	}

	/**
	 * A palette color paints the controls background. The icons follow customColor, or the theme
	 * when it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int customColor) {
		if (paletteColor != -1) {
			toolbarColor = paletteColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(customColor);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the list's state
	 * and current index, in this activity's own preferences. These are separate from the mode
	 * preferences of getPrefs.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored. Any other position starts playback of that row.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id, so onContextItemSelected can find the
	 * track. Positions outside the list get no entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			int groupId;

			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				groupId = CONTEXT_MENU_GROUP_INFO;
				menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device with telephony, as checked by isPhoneCapable.
			if (ringtoneAllowed && isPhoneCapable()) {
				groupId = CONTEXT_MENU_GROUP_RINGTONE;
				menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				groupId = CONTEXT_MENU_GROUP_NOTIFICATION;
				menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				groupId = CONTEXT_MENU_GROUP_ALARM;
				menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				groupId = CONTEXT_MENU_GROUP_SHARE;
				menu.add(groupId, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the track position. An item id of -1 or
	 * an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case CONTEXT_MENU_GROUP_INFO:
				// The track info is fetched in the background while the progress dialog shows.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			// Setting a sound first needs the system write-settings right, then the storage
			// permission. Without the first, the request waits for the settings screen.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(PERMISSION_SET_RINGTONE, itemId);
					} else {
						requestWriteSettingsThen(PERMISSION_SET_RINGTONE, itemId);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettingsThen(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(PERMISSION_SET_ALARM_SOUND, itemId);
					} else {
						requestWriteSettingsThen(PERMISSION_SET_ALARM_SOUND, itemId);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ShareSource.getName(this, shareSourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Starts a download that ends by playing the track. The service play intent is wrapped
			// in a PendingIntent and carries the track index, list id and a nested PendingIntent
			// that reloads the saved list.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Two separate request codes from RequestIds.next() keep the play
						// PendingIntent and the load PendingIntent from being matched to each
						// other or to earlier ones.
						int pendingIntentId = RequestIds.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Intent to play the track once it is downloaded.
						Intent playIntent = new Intent("com.mivorio.dev633959.app858346.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev633959.app858346.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYER_TYPE", PLAYER_TYPE);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYLIST_MANAGER_PREFIX",
								Audio448395_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev633959.app858346.extra.TITLE", title);
						}
						Intent loadIntent = Audio448395_PlaylistManager.createLoadIntent(this,
								"Audio448395_playlist.json");
						playIntent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));

						PendingIntent afterDownload = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

						// With the cache service bound, the download is requested directly.
						// Otherwise a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
						// starts the service.
						if (afterDownload != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, afterDownload);
							} else {
								Intent downloadRequest = new Intent("com.mivorio.dev633959.app858346.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadRequest.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI",
										audioItem.uri);
								downloadRequest.putExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY", true);
								downloadRequest.putExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY_INTENT",
										afterDownload);
								startService(downloadRequest);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;

			// Same routing as above, but with no follow-up play: downloadFile when bound,
			// otherwise a DOWNLOAD intent with AUTOPLAY false.
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadRequest = new Intent("com.mivorio.dev633959.app858346.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadRequest.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI",
									audioItem.uri);
							downloadRequest.putExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY", false);
							startService(downloadRequest);
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_REPLAY:
				playTrackAt(itemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the service's current track of this same list. A row that
			// is not playing gets no action.
			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.idleCount = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.idleCount = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// For the playing track, playback seeks to 0 and the stored value is reset. For
			// another track only the stored value is reset, which needs the cache service. The
			// rows are redrawn when either happened.
			case CONTEXT_MENU_GROUP_RESTART:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						// Go back to the beginning of the current track.
						audioService.idleCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemValue(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemValue(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteRequest = new Intent("com.mivorio.dev633959.app858346.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteRequest.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI",
									audioItem.uri);
							startService(deleteRequest);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Before Android M no special right is needed, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the request, then asks the user. Yes opens the system settings page for this
	 * package, and the answer resumes in onActivityResult. No or cancel clears the pending
	 * request.
	 */
	private void requestWriteSettingsThen(int what, int itemId) {
		pendingPermissionRequest = what;
		pendingPermissionType = itemId;

		DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev633959.app858346"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};

		String prompt = getString(R.string.write_settings_permission_request);

		showPermissionDialog(prompt, yesAction, cancelListener);
	}

	/**
	 * Both buttons use the same listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String prompt,
									  DialogInterface.OnClickListener yesAction,
									  DialogInterface.OnCancelListener cancelAction) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.yes, yesAction)
				.setNegativeButton(android.R.string.no, yesAction)
				.setOnCancelListener(cancelAction)
				.create()
				.show();
	}

	/**
	 * The track position comes from pendingPermissionType, saved when the request was made. Both
	 * pending fields are cleared afterwards, whether or not permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE: {
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_SET_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Sets the track as the sound once storage write permission is held. Otherwise it explains,
	 * when Android says a rationale is due, then requests the permission. The result arrives in
	 * onRequestPermissionsResult with the code "what".
	 */
	private void requestSetAsSound(int what, int itemId) {
		pendingPermissionRequest = what;
		pendingPermissionType = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequest is read when the user taps yes, so it
								// must still hold the code stored above.
								ActivityCompat.requestPermissions(
										Audio448395.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), yesAction, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						what);
			}
		} else {
			// We already have permission. Do the operation.
			switch (what) {
				case PERMISSION_SET_RINGTONE:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_SET_NOTIFICATION_SOUND:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_SET_ALARM_SOUND:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Refuses without mounted external storage, without a list or valid track, for live streams,
	 * and for ringtones on devices without telephony. Otherwise SetRingtoneService receives the
	 * item, the list's folder and the sound type.
	 */
	private void setAsSound(final int id, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(id) ? playlist.getItem(id) : null);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Can't set streamed audio as a sound.
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();

					} else if (!isPhoneCapable()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev633959.app858346.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.mivorio.dev633959.app858346.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev633959.app858346.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * A missing telephony service counts as capable. Only PHONE_TYPE_NONE makes it false.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
	 * for any other.
	 */
	private String getSoundTypeName(int type) {
		int stringResource;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				stringResource = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringResource = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResource);
	}

	/**
	 * Resumes a sound request after the settings screen if the right was granted and a request is
	 * still pending. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestSetAsSound(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True only when the service is bound, a list exists and the service holds the same list.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean playingThisList = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return playingThisList;
	}

	/**
	 * Applies the mode to the service and the local list, tints the indicator, and stores the name
	 * under REPEAT_MODE. A null or empty toastText shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
		// This might be called before the service binds and creates its playlist.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIndicator(newRepeatMode);

		// Store the selection in SharedPreferences.
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: Pause only when playing is true and the service
	 * is on this list, Play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// If we are the one playing, show the Pause button.
		boolean pausePossible = playing && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pausePossible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pausePossible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev633959.app858346.AudioActivity",
				MODE_PRIVATE);
		return sharedPreferences;
	}

	/**
	 * The stored name falls back to OFF when absent. Enum.valueOf throws on an unknown stored
	 * name, so only setRepeatMode should write this key. The list and service fallbacks apply only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode newRepeatMode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			newRepeatMode = Playlist.RepeatMode
					.valueOf(sharedPreferences.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (newRepeatMode == null) {
			if (playlist != null) {
				newRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				newRepeatMode = audioService.getRepeatMode();
			} else {
				newRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return newRepeatMode;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dark tint. SHUFFLE keeps the current drawable and
	 * uses the light tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = darkIconColor;
					break;
				case SHUFFLE:
					color = lightIconColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(darkIconColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same rules as getSavedRepeatMode, but for the PLAYLIST_MODE key with a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode newShuffleMode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			newShuffleMode = Playlist.ShuffleMode
					.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (newShuffleMode == null) {
			if (playlist != null) {
				newShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				newShuffleMode = audioService.getShuffleMode();
			} else {
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return newShuffleMode;
	}

	/**
	 * Reshuffles the local list when turning shuffle on. The service's list is reshuffled only
	 * when it does not share its order with the local one, so a shared instance is not shuffled
	 * twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
		// This might be called before the service binds and creates its playlist.
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;

			// If switching to shuffle, make sure the service playlist is shuffled.
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = (playlist != null) ? !servicePlaylist.sharesOrderWith(playlist) : true;
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newShuffleMode);

		// Store the selection in SharedPreferences.
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the repeat icon in the dark tint, ONE_TRACK the repeat-one icon in the light tint,
	 * and ALL_TRACKS the repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView;
		int color;

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = darkIconColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = lightIconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = lightIconColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(darkIconColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the manager to load the saved list file, with durationMillis as its maximum age. The
	 * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startLoadPlaylist(long durationMillis) {
		Intent intent = new Intent("com.mivorio.dev633959.app858346.Audio448395.PlaylistManager.action.LOAD",
				null, this, Audio448395_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME",
				"Audio448395_playlist.json");
		intent.putExtra(
				"com.mivorio.dev633959.app858346.PlaylistManager.extra.MAX_AGE_MILLISECS",
				durationMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list. It then scrolls to the
	 * position saved by saveListPosition.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448395));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play, if requested.
		if (playlist != null && audioService != null) {
			// Auto-play does not interrupt other audio: it starts only when the service is
			// stopped, or paused on another list. Either way the request is consumed.
			if (autoPlayTrack >= 0) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Do not interrupt a different track that is playing.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisList)) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Selects the track in the list, hands the service this list and sends the play action. When
	 * not yet bound, it binds with the same intent and the connection refreshes the display, so it
	 * returns early.
	 */
	private void playTrackAt(int trackPos) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackPos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(trackPos)
				: null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.idleCount = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev633959.app858346.extra.TRACK_INDEX", trackPos);
			startService(intent);

			trackTitleView = null;

			// Bind now if we are not bound.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekAndTitle();
		}
	}

	/**
	 * Example: title "T", no album, artist "A", year "Y" give "T (A, Y)", then " uri" if the uri
	 * is shareable. Without a title the uri alone is used. The result is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// <title> (<album>, <artist>, <year>)
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				nowPlaying = title;

			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		String output = getString(R.string.listening_to, nowPlaying);
		return output;
	}

	/**
	 * Looks the seek bar up fresh and syncs the seek bar, times, title and buttons with the
	 * service. Without the service on this list everything shows the idle "No Track" state.
	 */
	private void updateSeekAndTitle() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		boolean playingThisList = isServicePlayingPlaylist();

		if (audioService == null || !playingThisList) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setTimeCurrentText("0:00");
			setTimeTotalText("0:00");
			setTrackTitleText(getString(R.string.no_track));

			hideTimeCurrentBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the shown one only when the view is not cached, no
				// title is recorded or "No Track" is shown, so an error text set by a broadcast
				// stays.
				if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);

					setTimeCurrentText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setTimeCurrentText("0:00");
				}

				position = audioService.getDuration();
				if (position != -1) {
					setTimeTotalText(TimeFormat.format(position));
				} else {
					setTimeTotalText("0:00");
				}

				// Starts the one-second ticker while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(ticker, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener is attached on each call. Only user drags seek the service, and only
			// while it is on this list.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(position);
							}

							setTimeCurrentText(TimeFormat.format(position));
						}
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
