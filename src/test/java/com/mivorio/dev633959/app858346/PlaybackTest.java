/*
 * Robolectric tests of playback as the user sees it on the Audio448395 and Audio448390 screens,
 * checking both the views and AudioService's state. Each test makes sure the shared stream server
 * is running and then builds a fresh Host. The helpers click a view or a row and then settle the
 * host, so assertions see the result after services, background tasks and looper messages have all
 * run. Time moves only through runFor or direct idleFor calls on the main looper, which is what
 * fires progress updates and track ends.
 */
package com.mivorio.dev633959.app858346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private Host host;

    @Before
    public void setUp() throws Exception
    {
        // The server must be up before any track opens, because the track data points at it; later
        // calls reuse the running server.
        Host.streamServer();
        // A new host per test resets the app statics and recreates the bound services.
        host = new Host();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tapRow(Activity activity, int row)
    {
        // Host.list lays the list out first, so the row index counts visible rows from the top.
        Host.list(activity).getChildAt(row).performClick();
        host.settle();
    }

    private void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void runFor(int seconds)
    {
        // Advancing the main looper's clock fires timed callbacks such as progress updates and
        // track ends; settle then runs what those callbacks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    @Test
    public void rowTapPlaysPausesResumesAndStopsOnEachScreen()
    {
        // Both screens are opened and closed in turn on one host, so the second screen works
        // against the service the first one used.
        for (Class<? extends Activity> type : java.util.List.of(Audio448395.class, Audio448390.class))
        {
            Activity screen = host.open(type);
            tapRow(screen, 1);
            assertEquals(1, service().getPlaylist().getCurrentIndex());
            assertFalse(shown(screen, R.id.play));
            assertTrue(shown(screen, R.id.pause));
            assertEquals(service().getCurrentItem().title, text(screen, R.id.track_title));
            // The total time comes from Host.TRACK_MILLIS, 30000 ms.
            assertEquals("0:30", text(screen, R.id.time_total));

            runFor(3);
            int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
            // After 3 s of clock time the progress, in milliseconds, is above 2000; the lower
            // bound leaves room for the update interval.
            assertTrue(progress > 2000);
            assertEquals(TimeFormat.format(progress), text(screen, R.id.time_current));

            click(screen, R.id.pause);
            assertTrue(shown(screen, R.id.play));
            // While paused, the current-time text switches visibility, so two reads half a second
            // apart must differ.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            int blink = screen.findViewById(R.id.time_current).getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNotEquals(blink, screen.findViewById(R.id.time_current).getVisibility());

            click(screen, R.id.play);
            assertEquals(AudioService.PlayState.Playing, service().getState());
            assertTrue(shown(screen, R.id.time_current));
            assertTrue(shown(screen, R.id.pause));

            // clickMenuItem does not settle, so settle is called explicitly.
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.settle();
            assertEquals("0:00", text(screen, R.id.time_current));
            assertTrue(shown(screen, R.id.play));
            host.close(screen);
        }
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated()
    {
        for (Class<? extends Activity> type : java.util.List.of(Audio448395.class, Audio448390.class))
        {
            // The screen is built directly instead of through open() so that the test keeps the
            // controller and can recreate it; the extra asks for track 2.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, new Intent(host.app, type).putExtra("AutoPlayTrack", 2)).setup();
            host.settle();
            assertEquals(2, service().getPlaylist().getCurrentIndex());
            click(controller.get(), R.id.pause);
            // Recreating delivers the same AutoPlayTrack extra again. The state staying Paused
            // shows the track is not started a second time.
            controller.recreate();
            host.settle();
            assertEquals(type.getSimpleName(), AudioService.PlayState.Paused, service().getState());
            controller.pause().stop().destroy();
            host.settle();
        }
    }

    @Test
    public void nextAndPreviousMoveThePlayedTrack()
    {
        Audio448395 screen = host.open(Audio448395.class);
        tapRow(screen, 1);
        click(screen, R.id.next);
        // From row 1, next reaches index 2, "Lighthouse"; two prevs from there reach index 0,
        // "Dusk".
        assertEquals("Lighthouse", service().getCurrentItem().title);
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals("Dusk", service().getCurrentItem().title);
        assertEquals(AudioService.PlayState.Playing, service().getState());
    }

    @Test
    public void aTrackEndMovesOnAsTheRepeatModeSays()
    {
        Audio448395 screen = host.open(Audio448395.class);
        // The first click sets repeat-current, which the toast confirms.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapRow(screen, 2);
        // 31 s is one second past the 30 s track, so the end has fired; the same track, row 2,
        // plays again.
        runFor(31);
        assertEquals("Lighthouse", service().getCurrentItem().title);
        assertEquals(AudioService.PlayState.Playing, service().getState());

        // The second click changes the mode so that the end of the last row, row 3, wraps to index
        // 0, "Dusk".
        click(screen, R.id.indicator_repeat);
        tapRow(screen, 3);
        runFor(31);
        assertEquals("Dusk", service().getCurrentItem().title);

        // The third click returns to OFF, after which a track end stops playback.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        tapRow(screen, 3);
        runFor(31);
        assertEquals(AudioService.PlayState.Stopped, service().getState());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleMakesTheOrderTheServicePlays()
    {
        Audio448395 screen = host.open(Audio448395.class);
        tapRow(screen, 0);
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Playlist playlist = service().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

        // Next walks the service through the shuffled order, which starts at the playing track.
        java.util.List<String> order = new java.util.ArrayList<>();
        // With four tracks this is three nexts. Three distinct titles, none of them the starting
        // "Dusk", means each other track comes up once.
        for (int i = 0; i < playlist.size() - 1; i++)
        {
            click(screen, R.id.next);
            order.add(service().getCurrentItem().title);
        }
        assertEquals(3, new java.util.HashSet<>(order).size());
        assertFalse(order.contains("Dusk"));

        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }

    @Test
    public void controlsActOnTheServiceOnlyWhenItPlaysThisList()
    {
        // The evening screen's list keeps playing after its screen closes, so the morning screen
        // opens showing no track and the play button.
        Audio448395 evening = host.open(Audio448395.class);
        tapRow(evening, 0);
        host.close(evening);
        Audio448390 morning = host.open(Audio448390.class);
        assertTrue(shown(morning, R.id.play));
        assertEquals(morning.getString(R.string.no_track), text(morning, R.id.track_title));

        // next moves only this screen's selection; the other list keeps playing
        click(morning, R.id.next);
        assertEquals("Dusk", service().getCurrentItem().title);
        // With no row selected, next selects the first row.
        assertTrue(Host.list(morning).getChildAt(0).isActivated());

        // a state broadcast about the other list leaves this screen alone
        LocalBroadcastManager.getInstance(morning).sendBroadcast(new Intent(AudioService.STATE_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioService.EXTRA_STATE, "Playing"));
        host.settle();
        assertTrue(shown(morning, R.id.play));

        // only the user's drag seeks, not progress set by code
        tapRow(morning, 0);
        SeekBar bar = morning.findViewById(R.id.seekbar);
        // A change set by code has fromUser false, so no seek happens and the position stays under
        // one second.
        bar.setProgress(20000);
        assertTrue(service().getPosition() < 1000);
        // Calling the listener with fromUser true mimics a drag, and the service seeks to exactly
        // 20000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        host.settle();
        assertEquals(20000, service().getPosition());
    }

    @Test
    public void aPlayRequestForAnotherListLoadsThatListFirst()
    {
        host.close(host.open(Audio448390.class));
        Intent load = Audio448390_PlaylistManager.createLoadIntent(host.app, "Audio448390_playlist.json");
        // The PLAY carries another list's id and a PendingIntent for that manager's load intent,
        // which the service must run before playing track 4.
        host.app.startService(new Intent(AudioService.ACTION_PLAY).setClass(host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 4)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio448390/playlist_858346_633959_448390")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(host.app, 1, load, 0)));
        // The started PLAY stays queued in the application, so the new host's settle runs it on a
        // newly created AudioService with no list loaded.
        host = new Host();
        host.settle();
        // Index 4 of that list is "Tide".
        assertEquals("Tide", service().getCurrentItem().title);
        assertEquals(AudioService.PlayState.Playing, service().getState());
    }

    @Test
    public void aTrackThatFailsToOpenShowsTheError()
    {
        Audio448395 screen = host.open(Audio448395.class);
        AudioItem item = ((PlaylistAdapter) Host.list(screen).getAdapter()).getItem(2);
        // Opening the URI of row 2 now throws, so that track's open fails.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(item.uri), new java.io.IOException("refused"));
        tapRow(screen, 2);
        assertEquals(AudioService.PlayState.Stopped, service().getState());
        // The error text is formatted with the title of the failed track.
        assertEquals(screen.getString(R.string.error_unable_to_play, "Lighthouse"), text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }
}
