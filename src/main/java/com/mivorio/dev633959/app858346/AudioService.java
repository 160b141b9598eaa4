/*
 * Keeps one MediaPlayer for the current track of the Playlist it holds. Screens drive it with
 * start intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) or through its binder, and every state change
 * goes out as a local broadcast from setState. A PLAY for a list it does not hold is parked while
 * the request's PendingIntent asks a playlist manager to load that list; onPlaylistLoaded then
 * moves to the main thread and plays the parked index. Preparing is asynchronous: play sets
 * Preparing, onPrepared starts the player and sets Playing, and onCompletion moves on through the
 * playlist. While Paused or Stopped, a check every minute counts up and stops the service after
 * five.
 */
package com.mivorio.dev633959.app858346;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it, one at a time, with a MediaPlayer. Its
 * state changes go out as local broadcasts; at a track's end it moves on as the playlist's repeat
 * and shuffle modes say.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * These names travel in the STATE extra and in saved preferences.
     */
    public enum PlayState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.mivorio.dev633959.app858346.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * After this many idle checks without playing, the service stops itself.
     */
    private static final int IDLE_LIMIT = 5;
    private static final long IDLE_CHECK_MILLIS = 60000L;

    /**
     * Set in onCreate and cleared only if still this service, so static callbacks from playlist
     * managers can reach the running service or find none.
     */
    private static AudioService instance;

    /**
     * Idle checks since the last hand-over of a list; clients zero it whenever they act.
     */
    public int idleCount;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private MediaPlayer player;
    private PlayState state = PlayState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Kept from the last PLAY that carried one and sent with every STATE_CHANGED.
     */
    private int playerType;
    /**
     * A play request for a list this service does not hold waits here until a playlist manager
     * loads that list.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /**
     * With idleCount at 0 and a stop at minute 0, checks at minutes 1 to 5 raise it to 1 to 5, and
     * the service stops itself at minute 5. A check that finds Playing or Preparing does not
     * reschedule itself; setState arms the check again.
     */
    private final Runnable idleCheck = new Runnable()
    {
        @Override
        public void run()
        {
            if (state == PlayState.Playing || state == PlayState.Preparing)
            {
                return;
            }
            if (++idleCount >= IDLE_LIMIT)
            {
                stopSelf();
            } else
            {
                handler.postDelayed(this, IDLE_CHECK_MILLIS);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // Created in onCreate on the main thread, so idle checks run on the same thread as the
        // player callbacks.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is treated as an unknown action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            // Without the extra, the previous player type stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            // A request without a playlist id always uses the list already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // The list is loaded by its manager first; onPlaylistLoaded then plays the track.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent, the request stays parked until some manager happens to
                // load that list.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e)
                    {
                        Log.w(TAG, "The playlist load request was cancelled", e);
                    }
                }
            } else if (state == PlayState.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.areSame(playlist.getItem(index), currentItem))
            {
                resume();
            } else
            {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action))
        {
            pause();
        } else if (ACTION_STOP.equals(action))
        {
            stop();
        } else if (ACTION_PREVIOUS.equals(action))
        {
            // When moveToPrevious returns false, nothing changes, not even the state.
            if (playlist != null && playlist.moveToPrevious())
            {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action))
        {
            // MANUAL here and COMPLETED in onCompletion let the playlist tell a user skip from a
            // natural end.
            if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL))
            {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it; play requests must come
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Removed first so a pending idle check cannot call stopSelf after the service is
        // destroyed.
        handler.removeCallbacks(idleCheck);
        releasePlayer();
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager, on its own thread, with a list it has loaded.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // Posted to the main looper so playPending touches the player state on the thread that
        // owns it.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null)
                {
                    service.playPending(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its own thread, with the list it has expanded.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        // An expanded list goes through the same check, so it only plays when it carries the
        // parked playlist id.
        onPlaylistLoaded(expanded);
    }

    private void playPending(Playlist loaded)
    {
        // A list that does not match the parked request is ignored, and the service keeps the list
        // it holds.
        if (autoPlay && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)
                && loaded.isValidIndex(pendingTrackIndex))
        {
            // Cleared before playing, so a later load of the same list does not start the track
            // again.
            autoPlay = false;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public PlayState getState()
    {
        return state;
    }

    public boolean isPrepared()
    {
        return state == PlayState.Playing || state == PlayState.Paused;
    }

    public boolean isPlaying()
    {
        return state == PlayState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayState.Stopped;
    }

    /**
     * True while playing from the network rather than from the app's assets.
     */
    public boolean isStreaming()
    {
        // A remote FILE counts as streaming too, not only a STREAM item.
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * -1 while nothing is prepared.
     */
    public int getDuration()
    {
        // Safe to use player here because every path that releases the player also sets Stopped,
        // so Playing or Paused means it is set.
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * -1 while nothing is prepared.
     */
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public void seekTo(int position)
    {
        // Seeks are ignored while Preparing or Stopped, and no position is broadcast then.
        if (isPrepared())
        {
            player.seekTo(position);
            Intent intent = broadcast(POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * An asset is opened from the playlist's folder; any other track from its uri.
     */
    private void play(int index)
    {
        // Released first, so even an invalid index stops the old track before reporting Stopped.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index))
        {
            currentItem = null;
            setState(PlayState.Stopped);
            return;
        }
        // Storing the index lets PREVIOUS and NEXT move on from this track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; with a
                // null or empty folder it is just "a.mp3".
                String name = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                // The descriptor is closed as soon as setDataSource returns, which MediaPlayer
                // allows.
                try (AssetFileDescriptor afd = getAssets().openFd(name))
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else
            {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "Unable to open " + currentItem.uri, e);
            fail();
            return;
        }
        // Listeners get Preparing, then the new track, then its title, all before prepareAsync,
        // whose onPrepared arrives later on this thread.
        setState(PlayState.Preparing);
        broadcastManager.sendBroadcast(broadcast(TRACK_CHANGED));
        Intent text = broadcast(NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        player.prepareAsync();
    }

    private void resume()
    {
        // Reached only from a Paused state, where the player is set.
        player.start();
        setState(PlayState.Playing);
    }

    private void pause()
    {
        // Ignored unless Playing, so a pause during Preparing does not stop onPrepared from
        // starting the track.
        if (state == PlayState.Playing)
        {
            player.pause();
            setState(PlayState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlayState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void fail()
    {
        releasePlayer();
        setState(PlayState.Stopped);
        Intent intent = broadcast(ERROR);
        // Names the current item's title, or nothing when it has none.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, getNowPlayingText()));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlayState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // When the playlist has no next track to move to, playback stops and the player is
        // released.
        if (playlist != null && playlist.moveToNext(Playlist.MoveReason.COMPLETED))
        {
            play(playlist.getCurrentIndex());
        } else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would try the next track.
        return true;
    }

    private void setState(PlayState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // Copied into the playlist so the list carries the last player state along with it.
            playlist.playerState = newState;
        }
        // Every change restarts the idle timer, and only Paused or Stopped arm it again, so
        // Playing and Preparing cancel it.
        handler.removeCallbacks(idleCheck);
        if (newState == PlayState.Paused || newState == PlayState.Stopped)
        {
            handler.postDelayed(idleCheck, IDLE_CHECK_MILLIS);
        }
        Intent intent = broadcast(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action)
    {
        Intent intent = new Intent(action);
        // Every broadcast from this service carries CATEGORY_DEFAULT, so receivers' filters must
        // include it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
