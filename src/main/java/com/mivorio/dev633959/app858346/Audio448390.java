/*
 * Shows an audio playlist in a RecyclerView, binds to AudioService for playback and to
 * AudioCacheService for download state, and reflects playback in the buttons, seek bar, time
 * labels and shuffle/repeat indicators. The playlist is either built from resource arrays directly
 * or, when expandable, loaded, expanded and saved by Audio448390_PlaylistManager: intents start
 * the work, the playlist itself passes through that manager's static cache, and results return as
 * local broadcasts. onStart binds both services and registers the receivers; onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds and unregisters, so service references
 * may be null. Playback broadcasts apply only while the service plays this same playlist.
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

public class Audio448390 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean flagEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Last swatch colour from onToolbarSwatchReady; it is painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Index of the share source named in the fallback share text; -1 means none chosen yet, and
     * onCreate replaces it with ShareSource.getDefaultId.
     */
    int shareSourceId = -1;

    /**
     * Final step before setting a sound: makes sure WRITE_EXTERNAL_STORAGE is granted, asking for
     * it if needed, then calls setAsSound. Callers pass the track position in soundType, and
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm. When the permission has to be
     * requested, the work resumes in onRequestPermissionsResult, which gets the request code back
     * and reads the track position from pendingSoundType.
     */
    private void requestSoundWithPermission(int requestCode, final int soundType)
    {
        // Stored before any branch so the rationale dialog and the permission result can pick the
        // request up again after this method has returned.
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Android asks for an explanation when the user has declined before, so the
            // explanation is shown first and the permission is requested only on a positive
            // answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored pending code, so the result reaches
                                // onRequestPermissionsResult with the same 1, 2 or 3 that started
                                // the request.
                                ActivityCompat.requestPermissions(Audio448390.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // A negative answer or any other button ends the request; -1 in
                                // both pending fields means nothing is waiting, which
                                // onActivityResult checks before resuming.
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog with back or a touch outside counts as a refusal,
                        // so the pending request is dropped just as on the negative button.
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            // No explanation needed: the permission is requested directly and the outcome is
            // handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // If the permission was already given, continue with the selected operation
        switch (requestCode)
        {
            // Permission already held: the request code is mapped to a RingtoneManager type and
            // the sound is set at once. Any other code does nothing here, but the pending state is
            // still cleared below.
            case 1:
            {
                setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }

        // The request has completed, so both fields return to -1, the no-request value.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Returns the localised name of a RingtoneManager type for the messages shown when a sound
     * can't be set. Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other
     * value throws IllegalArgumentException, and setAsSound only ever passes those three.
     */
    private String getSoundTypeName(int type)
    {
        int resId = R.string.ringtone;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that trackPos
     * names an item, that the item isn't a live stream and, for ringtones, that the device has
     * telephony; the first failing check shows a long toast and stops. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the type; its
     * RINGTONE_SET or ERROR broadcast is received by SetRingtoneReceiver.
     */
    private void setAsSound(int trackPos, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audio = null;
                // isValidIndex guards getItem, so a position outside the playlist ends in the
                // 'could not get selected item' toast instead of a lookup.
                if (playlist.isValidIndex(trackPos))
                {
                    audio = playlist.getItem(trackPos);
                }
                if (audio != null)
                {
                    // Live streams are refused with a message that names the requested sound type
                    // through getSoundTypeName.
                    if (audio.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Ringtones are refused on devices without a phone radio; notification and
                        // alarm sounds are still allowed there. hasTelephony treats a missing
                        // TelephonyManager as telephony present.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(Audio448390.this, SetRingtoneService.class);
                        // The extras carry the item, its playlist folder and the RingtoneManager
                        // type, under keys namespaced to SetRingtoneService.
                        intent.putExtra("com.mivorio.dev633959.app858346.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.mivorio.dev633959.app858346.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev633959.app858346.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Bound AudioService, set in audioConnection.onServiceConnected and cleared only in onDestroy;
     * serviceBound tracks whether the binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound;

    private CacheListener mirror;
    /**
     * Holds the result of bindService from onStart, so it is true as soon as the binding is
     * requested, even before cacheService arrives; onStop unbinds whenever it is set.
     */
    private boolean cacheBound;

    /**
     * Rebuilds the playlist from the resource arrays through Audio448390_PlaylistManager. A seed
     * playlist with the stored shuffle and repeat modes goes into the manager's static cache, then
     * an EXPAND intent names the file, title, description and track-type arrays and the JSON file,
     * and asks for a save afterwards. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast in PlaylistManagerReceiver, which stops the refresh spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448390_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.subfolder = "Audio448390/playlist_858346_633959_448390";
        builder.fallbackStrategy = Playlist.FallbackStrategy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = getClass().getName();
        // The seed is cached before the intent goes out, because the playlist reaches the manager
        // through this static slot and not through the intent.
        Audio448390_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448390_track_files);
        intent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448390_track_titles);
        intent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448390_track_descriptions);
        intent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448390_track_types);
        intent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME", "Audio448390_playlist.json");
        intent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress in the refresh action, or remembers to do so once the options menu
        // exists.
        startRefreshAnimation();
    }

    /**
     * Saves the current playlist to Audio448390_playlist.json, the same file loading and expanding
     * use. As with expanding, the playlist goes through the manager's static cache and only the
     * file name rides on the intent; completion arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.action.SAVE", null, Audio448390.this, Audio448390_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME", "Audio448390_playlist.json");
        Audio448390_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist with a MAX_AGE_MILLISECS limit of maxAge.
     * onCreate passes 86400000 (24 × 60 × 60 × 1000, one day) or 0 while track info is being
     * restored, and onRestart passes one day. Success arrives as PLAYLIST_LOADED;
     * PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i = new Intent("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.action.LOAD", null, this, Audio448390_PlaylistManager.class);
        i.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.FILENAME", "Audio448390_playlist.json");
        i.putExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Accent colour for the transport controls, title and time labels, used until
     * applyToolbarTheme replaces it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat indicators while their mode is inactive.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Colours the controls from the toolbar theme. A newAccent of -1 means take the theme's text
     * colour; if the toolbar_theme attribute doesn't resolve, the previous accentColor is kept.
     * Any other value becomes the accent directly. The tint is computed by
     * ThemeUtils.getSecondaryTextColor from the theme and the accent, or equals the accent without
     * a theme. Transport buttons, title and time labels get the accent; shuffle and repeat get the
     * tint until updateShuffleIndicator or updateRepeatIndicator switch an active mode to the
     * accent.
     */
    private void applyToolbarTheme(int newAccent)
    {
        if (newAccent == -1) // take the accent color from the toolbar theme
        {
            int savedStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (savedStyle != 0)
            {
                newAccent = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, savedStyle));
                accentColor = newAccent;
            }
        } else
        {
            accentColor = newAccent;
        }

        // Reset to the accent first, so without a resolvable theme the indicators simply match the
        // accent.
        tintColor = accentColor;
        int savedStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (savedStyle != 0)
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, savedStyle), accentColor);
        }

        // Each view is looked up and null-checked because the controls come from an inflated stub
        // that may not be present.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(accentColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null)
        {
            current.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(accentColor);
        }
    }

    /**
     * refreshItem is null until onCreateOptionsMenu keeps the refresh action, so a request made
     * earlier is parked in progressPending and replayed there; the flag also survives recreation
     * through the saved instance state.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a finished operation can't start
     * the spinner later when the menu is built.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track position carried across the
     * permission dialog and the system settings screen; -1 in either field means no request is
     * waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * First step on Android M and later when WRITE_SETTINGS is missing: explains the need, then
     * opens the system screen for modifying system settings with request code 50. onActivityResult
     * re-checks the permission on return and, if granted, continues with
     * requestSoundWithPermission using the stored request. Refusing or cancelling the explanation
     * drops the pending request.
     */
    private void requestWriteSettings(int requestCode, final int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev633959.app858346"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * With a bound service playing this playlist, the bar is enabled, scaled to the duration and
     * positioned, and progressUpdater is posted while playback runs; otherwise everything is reset
     * to zero with the 'no track' title. The seek bar is looked up on each call because onStop
     * clears the cached reference.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status text exists or it still reads 'no track', so a title set from a
                    // broadcast, such as an error message, is not overwritten. playTrackAt clears
                    // titleView to force this refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText = "0:00";
                    // -1 from getPosition is treated as no position: the bar goes to 0 and the
                    // label stays 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    // A duration of -1 likewise leaves 0:00 as the total.
                    if (duration != -1)
                    {
                        durationText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second refresh; progressUpdater keeps re-posting
                        // itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                // Re-attached on each call. Only drags by the user seek, and only while this
                // playlist is active in the service; the elapsed label follows the drag whenever a
                // service is bound. setProgress calls from code arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Without the service or an active playlist everything is disabled
            seekBar.setEnabled(false);
            // The list is notified as well, so its rows are rebound against the changed playback
            // state.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when a service is bound, this screen has a playlist and the service's playlist is
     * the same one according to isSamePlaylist. Seeking, the playback receiver and the play/pause
     * buttons gate on this, so playback of another playlist doesn't drive this screen.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Switches for the per-track context menu: entries are added, and selections act, only while
     * the matching flag is set. shareOptionEnabled controls the share action in the options menu
     * instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * One-shot auto-play requests. autoPlayTrack comes from the launching intent's AutoPlayTrack
     * extra on first creation, -1 meaning none; it is consumed by refreshTrackList or
     * audioConnection, whichever first has both a playlist and a service.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    protected LinearLayoutManager listLayoutManager;
    protected RecyclerView trackList;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio448390_activity_title);
    }

    /**
     * Binds the playlist to the list, restores the scroll position and then serves a pending
     * auto-play. The adapter is created on the first call and afterwards only given the new
     * playlist. Auto-play starts a track only if the service is stopped, or paused on another
     * playlist, so running playback and a pause on this list are left alone. autoPlayTrack is
     * cleared whether or not it played; autoPlayFirst is cleared once playlist and service both
     * exist.
     */
    private void refreshTrackList()
    {
        if (trackList == null)
        {
            return;
        }
        if (trackList.getAdapter() == null)
        {
            // The activity serves as context, item-click listener and context-menu listener, and
            // each row uses the audio_list_row_audio448390 layout.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448390));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll back to last viewed position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by saveListState; the default 0 scrolls to the top on the first
        // run.
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null)
            {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Example: service paused on another playlist, so the requested track starts;
                // service paused on this playlist, so it stays paused and the request is still
                // dropped.
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst)
            {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    private boolean playlistExpandable;
    /**
     * Persists, in the activity's own preferences, the first fully visible row, plus the
     * playlist's player state name and current index. The layout manager reports -1 when no row is
     * fully visible, which is stored as 0. commit writes synchronously, so the values are stored
     * before onPause returns or before a refresh rebuilds the list.
     */
    private void saveListState()
    {
        if (listLayoutManager != null)
        {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, the activity's own file, which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences result = getSharedPreferences("com.mivorio.dev633959.app858346.AudioActivity", MODE_PRIVATE);
        return result;
    }

    /**
     * Set when the framework asks for a non-configuration instance and cleared on the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh action; true for an expandable playlist and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh action while it is in the menu, null otherwise; the refresh animation methods act on
     * it.
     */
    private MenuItem refreshItem;

    /**
     * Builds the options menu. Share is pinned to the toolbar with its icon when enabled, else
     * removed. The refresh item is kept and remembered only when needRefreshAction is set, and a
     * progress request parked in progressPending is replayed now that the item exists; otherwise
     * it is removed and refreshItem cleared. The result comes from the base class's three-argument
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens. Shuffle maps
     * SEQUENTIAL to 'off' and any other mode to 'on'; repeat maps OFF, ONE_TRACK and ALL_TRACKS to
     * their entries, defaulting to 'off'.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Pre-select the currently active modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. Refresh saves the scroll position and re-expands the playlist; share
     * sends plain text with ACTION_SEND; stop sends the service's stop action. Repeat entries act
     * only with a playlist. The shuffle entries change the mode but leave handled false, so the
     * item is then also offered to the base class, as is anything not matched here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId)
        {
            case R.id.goto_current_track:
            {
                // This item only tells the user there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                handled = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
            {
                // Share text priority: with a prepared service, the now-playing title formatted
                // through listening_to, then a space and the current item's URI when it is
                // shareable; otherwise the playlist's current track via describeTrack; if the text
                // is still empty, listening_to with the share source's name. Example: title 'Song'
                // with shareable URI u gives the formatted title followed by ' u'.
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    // The 'no track' placeholder is not a real title, so it is left out of the
                    // text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ShareSource.getName(this, shareSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop is sent as an intent to the service's own class carrying its stop
                    // action.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }
        if (handled)
        {
            return true;
        }
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * indicator, persists the mode name under PLAYLIST_MODE and shows the optional toast. The
     * service list is reshuffled only when sharesOrderWith reports it doesn't already share an
     * order with the local list; without a local playlist it is always reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean mustReshuffle = true;
                if (playlist != null)
                {
                    mustReshuffle = !serviceList.sharesOrderWith(playlist);
                }
                if (mustReshuffle)
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu entries pass null, so only the indicator button confirms the change with a toast.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored. valueOf
     * never yields null and throws for an unknown name, so the playlist, service and SEQUENTIAL
     * fallbacks below apply only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String stringValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(stringValue);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            } else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            } else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same sequence as setShuffleMode for repeat: service first, then the local playlist, the
     * indicator, REPEAT_MODE in preferences and an optional toast. Nothing is reordered here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Mirror of getShuffleMode: the stored REPEAT_MODE with OFF as default, and the later
     * fallbacks reached only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(stringValue);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            } else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            } else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The menu item's id carries the track position and its group id the action;
     * onCreateTrackContextMenu builds groups 1 to 6 that way. Groups: 1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info, 11 download then play, 12 download, 13 cancel download, 14
     * and 15 play, 16 pause, 17 stop, 18 back to the start, 19 delete cache. Other groups go to
     * super. Cases that break reach the final return true, so they count as handled even when
     * nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackPos = item.getItemId();
        // -1 is not a track position, so such items go straight to the base class.
        if (trackPos == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    // Example on Android M or later without WRITE_SETTINGS, group 2 at position 5:
                    // requestWriteSettings(2, 5) opens the settings screen with code 50,
                    // onActivityResult re-checks and calls requestSoundWithPermission(2, 5), which
                    // ends in setAsSound(5, TYPE_NOTIFICATION) once storage permission is held.
                    if (canWriteSettings())
                    {
                        requestSoundWithPermission(1, trackPos);
                        return true;
                    } else
                    {
                        requestWriteSettings(1, trackPos);
                        return true;
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundWithPermission(2, trackPos);
                        return true;
                    } else
                    {
                        requestWriteSettings(2, trackPos);
                        return true;
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundWithPermission(3, trackPos);
                        return true;
                    } else
                    {
                        requestWriteSettings(3, trackPos);
                        return true;
                    }
                }
                break;
            }
            case 4:
            {
                if (shareMenuEnabled)
                {
                    // The intent stays null when the playlist or item is missing; a toast is shown
                    // and the case falls through to the final return true.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(trackPos);
                        if (audio != null)
                        {
                            String text = describeTrack(audio);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ShareSource.getName(this, shareSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(trackPos);
                    if (audio != null)
                    {
                        audio.type.isLiveStream();
                        // pendingItem is set before showDialog(3) because onPrepareDialog reads it
                        // to start the lookup.
                        pendingItem = audio;
                        showDialog(3);
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(trackPos);
                    // Only cacheable, non-live items are downloaded. A connected cache service is
                    // called directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts
                    // AudioCacheService.
                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audio.uri);
                        } else
                        {
                            Intent intent = new Intent("com.mivorio.dev633959.app858346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(trackPos);
                    if (audio != null)
                    {
                        // Deleting the cached copy follows the same pattern: a direct call when
                        // connected, a DELETE intent otherwise.
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audio.uri);
                        } else
                        {
                            Intent intent = new Intent("com.mivorio.dev633959.app858346.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI", audio.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the connected service; without it the case falls through.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audio = playlist.getItem(trackPos);
                    if (audio != null)
                    {
                        cacheService.cancelDownload(audio.uri);
                        return true;
                    }
                }
                break;
            }
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    // For the track the service currently holds from this playlist, playback is
                    // seeked to 0 with auto-play off; for any track, its cache-service value is
                    // set to 0 when that service is connected. The rows are redrawn only when one
                    // of these happened.
                    boolean doBeginning = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos))
                    {
                        audioService.idleCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemValue(playlist.getUri(trackPos), 0);
                        }
                        doBeginning = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setItemValue(playlist.getUri(trackPos), 0);
                        doBeginning = true;
                    }
                    if (doBeginning)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrackAt(trackPos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only on the track the service currently holds from this
                    // playlist; other rows fall through without effect.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos))
                    {
                        audioService.idleCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos))
                    {
                        audioService.idleCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(trackPos);
                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream())
                    {
                        // Download then play. The PLAY intent for AudioService carries the track
                        // index, player type 0, playlist id, the manager's prefix, the title when
                        // present and a PendingIntent that reloads the playlist file; it is
                        // wrapped in a PendingIntent and handed to the cache service as its
                        // auto-play intent.
                        int requestId = RequestIds.next();
                        Playlist trackPlaylist = playlist;
                        String title = audio.title;
                        Intent playIntent = new Intent("com.mivorio.dev633959.app858346.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev633959.app858346.extra.TRACK_INDEX", trackPos);
                        playIntent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYLIST_MANAGER_PREFIX", Audio448390_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev633959.app858346.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio448390_PlaylistManager.createLoadIntent(this, "Audio448390_playlist.json");
                        // Extras don't count when Android matches PendingIntents, so fresh request
                        // codes from RequestIds.next() keep these from being matched to earlier
                        // ones with other extras.
                        playIntent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent sender = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (sender != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audio.uri, false, true, sender);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev633959.app858346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev633959.app858346.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev633959.app858346.extra.AUTOPLAY_INTENT", sender);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Resumes a sound request after the permission dialog. Codes 1 to 3 call setAsSound with the
     * stored track position when the first result is a grant; an empty result array, which Android
     * delivers when the request is interrupted, counts as a denial. Pending state is cleared for
     * every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Code 50 is the return from the WRITE_SETTINGS screen. Its resultCode isn't used: the
     * permission is re-checked directly and, if granted with a request still pending, the flow
     * moves on to the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                {
                    requestSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * WRITE_SETTINGS became a special permission in Android M; earlier versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE, as on devices without a
     * phone radio; a missing manager counts as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager)Audio448390.this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * Reuses one Toast so quick repeated taps on shuffle or repeat replace the text rather than
     * queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the progress shown while info
     * is fetched. The inflated info layout is kept in infoView so onPrepareDialog and
     * onSaveInstanceState can reach its views. Closing dialog 2 by OK or cancel clears
     * showingTrackInfo; cancelling dialog 3 cancels the running lookup and removes the dialog so
     * the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
            }
            case 3:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a lookup task exists; clearing pendingItem also keeps it
                        // out of the saved instance state.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default:
            {
                break;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills a managed dialog each time it is shown. For 2, the title falls back to a 'no title'
     * text, and each of the artist, album, year, stream-status and description sections is shown
     * with its heading and divider only when its text is non-empty, otherwise all three are
     * hidden. For 3, the info lookup for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && infoView != null)
            {
                TextView titleView = (TextView)infoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    } else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View sheading = infoView.findViewById(R.id.shoutcast_heading);
                View sline = infoView.findViewById(R.id.shoutcast_line);
                TextView stext = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (sheading != null)
                    {
                        sheading.setVisibility(View.VISIBLE);
                    }
                    if (sline != null)
                    {
                        sline.setVisibility(View.VISIBLE);
                    }
                    if (stext != null)
                    {
                        stext.setText(trackInfoShoutcast);
                        stext.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (sheading != null)
                    {
                        sheading.setVisibility(View.GONE);
                    }
                    if (sline != null)
                    {
                        sline.setVisibility(View.GONE);
                    }
                    if (stext != null)
                    {
                        stext.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved offset is applied after the dialog has laid out
                            // the new description text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3)
        {
            // Live streams are looked up only when their URI differs from lastBadHtml; otherwise
            // empty info is shown at once. Other items use AssetTrackTask on an
            // AssetFileDescriptor for assets or StreamTrackTask on the URI. Each task is stored in
            // infoTask so the progress dialog and onDestroy can cancel it, and every result goes
            // through showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    boolean allowCache = isNewHtml(item.uri);
                    if (allowCache)
                    {
                        pendingItem = item;
                        CacheLookupTask task = new CacheLookupTask(new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(AudioItem track, ResolvedTrack info, boolean isResolved)
                            {
                                // A failed or empty result marks this URI as bad. Example: stream
                                // A fails, so lastBadHtml becomes A; the next info request for A
                                // skips the lookup and shows empty info, while stream B is still
                                // looked up.
                                if (!isResolved || info == null || info == ResolvedTrack.empty())
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else
                    {
                        ResolvedTrack info = ResolvedTrack.empty();
                        showTrackInfo(item, info);
                    }
                } else
                {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(AudioItem track, ResolvedTrack info, boolean isResolved)
                        {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetTrackTask task = new AssetTrackTask(callback);
                        infoTask = task;
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set, e.g. folder
                        // 'audio' and uri 'a.mp3' open 'audio/a.mp3'.
                        if (folder != null && !"".equals(folder))
                        {
                            filename = folder + "/" + filename;
                        }

                        AssetFileDescriptor afd = null;
                        try
                        {
                            afd = getAssets().openFd(filename);
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                        task.execute(new AssetFileDescriptor[]{afd});
                    } else
                    {
                        StreamTrackTask task = new StreamTrackTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else
            {
                // With no pending item there is nothing to fetch, and the progress dialog is
                // removed on the next handler turn.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds share text for an item: the title followed by whichever of album, artist and year are
     * present in parentheses, then a space and the URI when shareable. Without a title the URI
     * alone is used; a null item gives empty text. The result is wrapped in the listening_to
     * format. Examples: title T with album L, artist A and year Y gives 'T (L, A, Y)'; T with
     * artist A and year Y gives 'T (A, Y)'; T with only year Y gives 'T (Y)'.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String trackTitle = item.title;
            boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
            if (hasTitle)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    } else if (!hasArtist)
                    {
                        if (hasYear)
                        {
                            trackTitle += year;
                        }
                    } else
                    {
                        trackTitle += artist;
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                text = trackTitle;
            } else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Publishes lookup results to the info dialog. Task state is cleared at once, and the dialog
     * work is posted to the handler, created with the activity on its thread, so it runs there
     * whichever thread calls back. Null or empty info leaves the item title alone with no stream
     * section; otherwise the stream title is appended after a blank line and the stream section
     * lists status, listeners, peak, maximum and bitrate. Artist, album and year are reset to
     * empty, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    if (info == null || info == ResolvedTrack.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        String newline = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder b = new StringBuilder();
                        // A status of 0 reads as offline, any other value as online.
                        b.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                               .append(newline)
                               .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                               .append(newline)
                               .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                               .append(newline)
                               .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                               .append(newline)
                               .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = b.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A null URI never qualifies, so it takes the empty-info path.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Item whose info is being fetched; saved as a parcelable under GettingTrackInfo and restored
     * in onCreate.
     */
    AudioItem pendingItem;

    /**
     * Builds the per-track context menu for a valid position: each entry's group id is the action
     * and its item id the position, which onContextItemSelected decodes. The header is the track
     * title plus a track-info entry when the item exists; the ringtone entry also needs telephony.
     * An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackPos)
    {
        if (playlist != null && playlist.isValidIndex(trackPos))
        {
            AudioItem item = playlist.getItem(trackPos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackPos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, trackPos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, trackPos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, trackPos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, trackPos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Bound cache service, null until cacheConnection connects; the actions fall back to
     * AudioCacheService intents while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Handles the control bar. Play hands this playlist to the service and sends PLAY for its
     * current index. Previous and next go to the service while this playlist is active; otherwise
     * they only move the local cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF
     * → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.idleCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the index defaults to 0.
                        intent.putExtra("com.mivorio.dev633959.app858346.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYER_TYPE", 0);

                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    if (isPlaylistActive())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isPlaylistActive())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Scroll offset of the info dialog's text, read on save and applied when the dialog is
     * prepared; reset to 0 for new info.
     */
    int infoScrollY;

    /**
     * The same listener serves both buttons and tells them apart by its which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.yes, yesListener).setNegativeButton(android.R.string.no, yesListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Makes trackPos current locally, then starts it in the service: hands over the playlist,
     * turns auto-play off and sends PLAY with the index. The item is read through the adapter, so
     * nothing plays before refreshTrackList has set one or when the position has no item.
     * titleView is cleared so updatePlaybackUi re-reads the title. Without a live binding,
     * bindService is called with the same intent and the UI update waits for onServiceConnected.
     */
    private void playTrackAt(int trackPos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackPos);
        }
        AudioItem audio = null;
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null)
        {
            audio = adapter.getItem(trackPos);
        }
        if (audio != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.idleCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev633959.app858346.extra.TRACK_INDEX", trackPos);

                startService(intent);
                titleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The blinker may have left the elapsed time INVISIBLE, so stopping it also makes the label
     * visible again; nothing happens until the label has been looked up.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A swatch colour of -1 means none, so the controls keep their background; the title colour
     * goes to applyToolbarTheme, where -1 also means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleColor);
    }

    private CacheSyncTask cacheTask;

    /**
     * Background reconciliation started on each cache-service connection. For every track it
     * checks the cache record against the file on disk and the service's playback state, adjusting
     * pin and status, and returns whether anything changed; onPostExecute then redraws the rows
     * unless cancelled. The activity field must be set before execute. onStop cancels the task,
     * and the loop tests isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio448390 activity;

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed)
            {
                if (activity.trackList != null)
                {
                    RecyclerView.Adapter a = activity.trackList.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Queued downloads are started only while Wi-Fi is connected.
                final boolean queuingAllowed = NetworkState.isWifiConnected();
                if (activity.audioService != null)
                {
                    final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() is compared instead of
                    // the service's item; isCurrent is only ever used together with isPlaying.
                    final AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String mediaUri = item.uri;
                            final boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.cacheService.isTracked(mediaUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUri);
                                // A record marked cached whose file no longer exists is unpinned.
                                // A DOWNLOADED record is pinned when its file exists and reset to
                                // READY when it doesn't.
                                if (cacheItem.cached)
                                {
                                    boolean hasCacheFile = false;
                                    if (activity.cacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFileName = activity.cacheService.getCachePath(mediaUri);
                                            if (new File(cacheFileName).exists())
                                            {
                                                hasCacheFile = true;
                                            }
                                        }
                                    }
                                    if (!hasCacheFile)
                                    {
                                        activity.cacheService.setPinned(mediaUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean hasCacheFile = false;
                                    if (activity.cacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFileName = activity.cacheService.getCachePath(mediaUri);
                                            if (new File(cacheFileName).exists())
                                            {
                                                hasCacheFile = true;
                                            }
                                        }
                                    }
                                    if (hasCacheFile)
                                    {
                                        activity.cacheService.setPinned(mediaUri, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(mediaUri, CacheItem.Status.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status cacheState = cacheItem.state;
                                // Status repair: a QUEUED track starts downloading on Wi-Fi if it
                                // is cacheable and not live; a PLAYING or STREAMING mark on a
                                // track the service isn't currently playing from this list becomes
                                // STOPPED.
                                if (queuingAllowed && cacheState == CacheItem.Status.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
                                {
                                    if (!isPlaying || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(mediaUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track from this list is marked STREAMING or
                            // PLAYING while playing and PAUSED while paused; this runs for
                            // untracked URIs too.
                            if (isPlaying && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.Status s = CacheItem.Status.PLAYING;
                                    if (activity.audioService.isStreaming())
                                    {
                                        s = CacheItem.Status.STREAMING;
                                    }
                                    activity.cacheService.setStatus(mediaUri, s);
                                    changed = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(mediaUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the file checks run; playback-related
                    // statuses are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String mediaUri = item.uri;
                            if (activity.cacheService.isTracked(mediaUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUri);
                                if (cacheItem.cached)
                                {
                                    boolean hasCacheFile = false;
                                    if (activity.cacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFileName = activity.cacheService.getCachePath(mediaUri);
                                            if (new File(cacheFileName).exists())
                                            {
                                                hasCacheFile = true;
                                            }
                                        }
                                    }
                                    if (!hasCacheFile)
                                    {
                                        activity.cacheService.setPinned(mediaUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean hasCacheFile = false;
                                    if (activity.cacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFileName = activity.cacheService.getCachePath(mediaUri);
                                            if (new File(cacheFileName).exists())
                                            {
                                                hasCacheFile = true;
                                            }
                                        }
                                    }
                                    if (hasCacheFile)
                                    {
                                        activity.cacheService.setPinned(mediaUri, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(mediaUri, CacheItem.Status.READY);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }
    }

    @Override
    public void onItemClick(final int pos)
    {
        // Negative positions are ignored; any other row starts playing.
        if (pos < 0)
        {
            return;
        }
        playTrackAt(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName()
    {
        return "audio_event";
    }

    /**
     * Last text put in the title, kept even when the view isn't found; compared with the 'no
     * track' string to decide whether the title may be replaced, and saved across recreation.
     */
    private String statusText;

    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Cached title view; playTrackAt and onStop clear it so it is looked up again.
     */
    private TextView titleView;

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shuffle on paints the indicator in the accent colour; any other mode restores the plain icon
     * in the tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat one swaps in the repeat-one icon; repeat one and repeat all use the accent, while off
     * uses the plain icon in the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is requested and this playlist
     * is active, so a service playing another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isPlaylistActive())
        {
            playing = true;
        } else
        {
            playing = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Main load method
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Controls and list are set up before any title or playlist update, instance state is
        // restored before the playlist source is chosen, and the first auto-play request is read
        // before refreshTrackList may serve it.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448390_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID lets the inflated controls keep the id from their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            // The stub inflates the music controls layout; if inflation yields nothing, the stub
            // is hidden.
            View stubResult = stub.inflate();
            if (stubResult == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size means adapter changes don't resize the RecyclerView itself.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (shareSourceId == -1)
        {
            shareSourceId = ShareSource.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // An open info dialog or an unfinished lookup counts as restoring track info, which
            // passes a max age of 0 to loadPlaylist below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Read under the key LastBad7Html, the same key onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restored so a spinner requested before recreation restarts when the menu is rebuilt.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }

        // A recreated screen keeps the intent it was started with, so its auto-play track is taken
        // on the first start only.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is sent; its result
        // arrives as a broadcast to the receiver registered in onStart.
        if (!Audio448390_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448390_track_types, R.array.Audio448390_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist up to a day old is reused unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // Not expandable: the playlist is built synchronously from the asset arrays with
                // the stored modes and shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.subfolder = "Audio448390/playlist_858346_633959_448390";
                Playlist.PlaylistExpander assetBuilder = builder.withAssets(this, R.array.Audio448390_track_files, R.array.Audio448390_track_titles,
                        R.array.Audio448390_track_descriptions, R.array.Audio448390_track_types);
                assetBuilder.fallbackStrategy = Playlist.FallbackStrategy.AUTOMATIC;
                assetBuilder.shuffleMode = getShuffleMode();
                assetBuilder.repeatMode = getRepeatMode();
                assetBuilder.tag = getClass().getName();
                playlist = assetBuilder.build();
                refreshTrackList();
            }
        } else
        {
            // On recreation the restored flags are kept; on a first start they are recomputed.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448390_track_types, R.array.Audio448390_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress if an earlier expansion is still running.
            if (Audio448390_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1: take the accent from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Receivers are non-null exactly while registered, from onStart to onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Applies AudioService broadcasts to the UI and ignores all of them unless this playlist is
     * active in the service. State changes update title, buttons, seek bar and blinking, then
     * redraw the rows; position changes move the bar and label; now-playing text sets the title;
     * errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlaylistActive())
            {
                return;
            }
            if ("com.mivorio.dev633959.app858346.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.STATE");
                // valueOf throws if the state extra is missing or not a PlayState name.
                switch (AudioService.PlayState.valueOf(state))
                {
                    // Preparing already shows pause and resets progress, so the UI reacts before
                    // audio starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped track clears the title unless it already reads 'no track'.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused:
                    {
                        // Pausing shows play and makes the elapsed time blink.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev633959.app858346.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev633959.app858346.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev633959.app858346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                final String nowPlaying = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.NOW_PLAYING_TEXT");
                String status = nowPlaying;
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                } else
                {
                    // Text arriving while the service is stopped blanks the title if something
                    // other than 'no track' is shown. Example: a track name sent after stop leaves
                    // an empty title instead.
                    if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev633959.app858346.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.mivorio.dev633959.app858346.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev633959.app858346.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the bound AudioService. It refreshes the UI, starts blinking when this playlist is
     * paused, then reconciles playlists, serves a pending auto-play request and refreshes the
     * indicators from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0)
                {
                    if (playlist.isSamePlaylist(newList))
                    {
                        // A non-empty service list that is the same playlist replaces the local
                        // one, so both share one instance with the service's current index and
                        // order; the adapter is switched to it too.
                        playlist = newList;
                        audioService.idleCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newList);
                        }
                    }
                } else
                {
                    // An empty or missing service playlist is replaced by the local one.
                    audioService.setPlaylist(playlist);
                    audioService.idleCount = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at audio_cache.dat, merges the screen's own
     * Audio448390_cache.dat into it with mergeAndDelete, then starts a new CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;

            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDelete("Audio448390_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio448390.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            mirror = null;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Toggled on each blinker tick to alternate the elapsed label's visibility.
     */
    private boolean blinkHidden = false;
    /**
     * Created with the activity on its thread; dialog work from lookups is posted to it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Blinks the elapsed time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Alternates between VISIBLE and INVISIBLE; INVISIBLE keeps the label's space, so the
            // layout doesn't shift while blinking.
            if (currentTimeView != null)
            {
                if (blinkHidden)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkHidden = !blinkHidden;
            }
        }
    });

    /**
     * Runs once a second while the service plays: copies the position to the bar and label,
     * showing 0:00 for -1, and re-posts itself only while playback continues and the bar is still
     * cached, so it stops after pause, stop or onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Playlist shown by this screen; null until built, loaded or expanded, and replaced by the
     * manager's results or by the service's instance.
     */
    private Playlist playlist;
    /**
     * True from a bindService call until onStop, so onStart doesn't bind twice while the
     * connection is pending.
     */
    private boolean serviceBinding = false;

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores, under the same keys: the pending lookup item, the last bad
     * stream URI, the info dialog's state, texts and scroll offset, the spinner and refresh flags,
     * expandability and the title text. The scroll offset is read from the dialog only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A refresh spinner requested before the menu item existed; replayed by onCreateOptionsMenu
     * and saved across recreation.
     */
    private boolean progressPending;

    /**
     * On returning from the stopped state an expandable playlist is refreshed: an EXPANDED manager
     * status triggers a new expansion, a SAVED one a load with a one-day limit, and any other
     * status leaves it alone. Ads are refreshed first in each case.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio448390_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds and registers everything onStop releases. AudioService is bound with a START intent
     * unless a binding exists or is pending. cacheBound keeps bindService's return value, so a
     * failed bind is retried on the next start. Each receiver is created and registered with the
     * local broadcast manager only when not already present. Finally the UI is brought up to date.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev633959.app858346.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev633959.app858346.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app858346.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev633959.app858346.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev633959.app858346.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev633959.app858346.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev633959.app858346.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app858346.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev633959.app858346.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Releases what onStart took. An expandable playlist is saved unless the manager is already
     * saving or expanding; the sync task is cancelled; both services are unbound, including an
     * audio binding still pending; receivers are unregistered; cached views are dropped so they
     * are looked up afresh; the spinner is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio448390_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cache record file the cache service is pointed at on connection; the screen's own file is
     * merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Remembers the scroll position whenever the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an unfinished info lookup and drops references before the activity goes away.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True while the info dialog should show its data; saved so a recreated dialog is filled
     * again.
     */
    boolean showingTrackInfo;
    /**
     * Running info lookup, cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup failed; isNewHtml compares against it. Marked
     * volatile, so writes are visible to other threads.
     */
    volatile String lastBadHtml;
    private View infoView;
    int unusedPlaceholder;
    /**
     * Texts for the info dialog sections, filled by showTrackInfo and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev633959.app858346.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.mivorio.dev633959.app858346.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist newList)
    {
        // Hands newList to the service, carrying the service's current track over. Callers assign
        // playlist = newList first, so equality below means the service already holds that list.
        // If the service's list is neither equal to it nor the same playlist, the service is left
        // alone. Otherwise the service's current index is kept when its item matches the service's
        // current item, else that item is found in newList by indexOf, then by indexOfUri; a valid
        // index becomes current.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.trace();
                if (!serviceList.equals(playlist))
                {
                    if (!serviceList.isSamePlaylist(newList))
                    {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // Example: the service's list is at index 2 and item 2 is the service's
                    // current item, so newList gets index 2; if item 2 differs, the current item
                    // is searched for in newList instead, and a found position such as 4 is used.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null)
                        {
                            trackIndex = newList.indexOf(newItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newList.indexOfUri(newItem.uri);
                            }
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex))
                    {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when no index could be carried over.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.idleCount = 0;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED take the playlist from the manager's
     * static cache, apply the stored modes, sync it into the service, rebind the list and refresh
     * the indicators; LOADED also saves it again, refreshes the playback UI and resumes blinking
     * when paused. NOT_LOADED falls back to expanding; ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: false without a
                // service, true when the service has no playlist or plays this one, false when it
                // plays another.
                boolean isPlaying = !(audioService == null ||
                                    (audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio448390_PlaylistManager.getCachedPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.idleCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlayState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else if ("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = !(audioService == null ||
                                    (audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio448390_PlaylistManager.getCachedPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.idleCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev633959.app858346.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a name outside PlaylistStatus.
                    PlaylistStatus err = PlaylistStatus.valueOf(status);
                    switch (err)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isParentReachable(this, "material");
    }
}
